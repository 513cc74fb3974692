// Stand-in for the BluFi library's Wi-Fi configuration parameters.
package blufi.espressif.params;

/**
 * Keeps only the mode and the station SSID and password; the library's class also holds soft-AP
 * settings.
 */
public class BlufiConfigureParams {
    private int opMode;
    private byte[] staSSIDBytes;
    private String staPassword;

    public void setOpMode(int opMode) {
        this.opMode = opMode;
    }

    public int getOpMode() {
        return opMode;
    }

    public void setStaSSIDBytes(byte[] ssid) {
        staSSIDBytes = ssid;
    }

    public byte[] getStaSSIDBytes() {
        return staSSIDBytes;
    }

    public void setStaPassword(String password) {
        staPassword = password;
    }

    public String getStaPassword() {
        return staPassword;
    }
}
