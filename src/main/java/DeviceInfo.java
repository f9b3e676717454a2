/**
 * Device id and model written into the login request (RoleSelectPacketHandler). Neither getter
 * returns null, since ByteStream.encodeUTF cannot encode null.
 */
public class DeviceInfo {

    private static final String[] idProperties = { "com.nokia.mid.imei", "com.nokia.IMEI", "com.sonyericsson.imei", "IMEI", "phone.imei", "com.siemens.IMEI", "com.motorola.IMEI", "com.samsung.imei" };

    public static String getDeviceId() {
        for (int i = 0; i < idProperties.length; i++) {
            String value = System.getProperty(idProperties[i]);
            if (value != null) {
                return value;
            }
        }
        return "";
    }

    public static String getDeviceModel() {
        String value = System.getProperty("microedition.platform");
        return value == null ? "" : value;
    }
}
