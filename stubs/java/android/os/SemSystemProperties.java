/*
 * Stand-in for the device platform's android.os.SemSystemProperties, which AOSP does not have. It
 * hands on to android.os.SystemProperties.
 */
package android.os;

public class SemSystemProperties {

    /**
     * Returns an empty string when the property is not set.
     */
    public static String get(String key) {
        return SystemProperties.get(key);
    }
}
