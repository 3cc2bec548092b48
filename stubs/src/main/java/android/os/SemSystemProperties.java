package android.os;

/**
 * Stand-in for the phone maker's android.os.SemSystemProperties, which the public framework lacks:
 * reads system properties through android.os.SystemProperties.
 */
public class SemSystemProperties {

    public static String get(String key) {
        return SystemProperties.get(key);
    }

    public static String get(String key, String def) {
        return SystemProperties.get(key, def);
    }
}
