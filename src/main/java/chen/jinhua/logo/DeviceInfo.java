/*
 * Holds one process-wide device identifier string in a static field, beside a lazily created
 * singleton.
 */
package chen.jinhua.logo;

public class DeviceInfo {
    private static DeviceInfo instance;
    public static String imei = "";

    public static synchronized DeviceInfo getInstance() {
        if (instance == null) {
            instance = new DeviceInfo();
        }
        return instance;
    }
}
