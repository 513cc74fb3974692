// Stand-in for the BluFi library's device Wi-Fi status report.
package blufi.espressif.response;

import blufi.espressif.params.BlufiParameter;

public class BlufiStatusResponse {
    private final int opMode;
    private final boolean staConnected;
    private final String staSSID;

    public BlufiStatusResponse(int opMode, boolean staConnected, String staSSID) {
        this.opMode = opMode;
        this.staConnected = staConnected;
        this.staSSID = staSSID;
    }

    public int getOpMode() {
        return opMode;
    }

    public String getStaSSID() {
        return staSSID;
    }

    public String generateValidInfo() {
        StringBuilder sb = new StringBuilder();
        sb.append("OpMode: ").append(opMode == BlufiParameter.OP_MODE_STA ? "STA" : String.valueOf(opMode)).append('\n');
        sb.append("Station connect Wi-Fi: ").append(staConnected ? "yes" : "no").append('\n');
        if (staSSID != null) {
            sb.append("Station SSID: ").append(staSSID).append('\n');
        }
        return sb.toString();
    }
}
