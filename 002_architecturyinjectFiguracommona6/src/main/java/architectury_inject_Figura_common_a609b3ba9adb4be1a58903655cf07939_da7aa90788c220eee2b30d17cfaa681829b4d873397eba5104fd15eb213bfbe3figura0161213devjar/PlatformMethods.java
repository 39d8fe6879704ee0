/*
 * Reports the current platform target as a fixed name, "fabric", with no runtime detection.
 */
package architectury_inject_Figura_common_a609b3ba9adb4be1a58903655cf07939_da7aa90788c220eee2b30d17cfaa681829b4d873397eba5104fd15eb213bfbe3figura0161213devjar;

@SuppressWarnings("unused")
public final class PlatformMethods {
    public static String getCurrentTarget() {
        return "fabric";
    }
}
