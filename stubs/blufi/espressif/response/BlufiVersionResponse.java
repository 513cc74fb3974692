// Stand-in for the BluFi library's device version answer (the app only logs it).
package blufi.espressif.response;

public class BlufiVersionResponse {
    private final String version;

    public BlufiVersionResponse(String version) {
        this.version = version;
    }

    public String getVersionString() {
        return version;
    }
}
