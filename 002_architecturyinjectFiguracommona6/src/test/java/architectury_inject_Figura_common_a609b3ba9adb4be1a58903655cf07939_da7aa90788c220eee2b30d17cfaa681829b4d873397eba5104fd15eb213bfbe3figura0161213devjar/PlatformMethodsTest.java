/*
 * Checks that PlatformMethods in this package reports "fabric" as its current target.
 */
package architectury_inject_Figura_common_a609b3ba9adb4be1a58903655cf07939_da7aa90788c220eee2b30d17cfaa681829b4d873397eba5104fd15eb213bfbe3figura0161213devjar;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PlatformMethodsTest {
    @Test
    void targetIsFabric() {
        assertEquals("fabric", PlatformMethods.getCurrentTarget());
    }
}
