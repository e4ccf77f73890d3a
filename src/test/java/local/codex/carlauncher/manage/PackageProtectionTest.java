/*
 * Checks which package names PackageProtection.protectedName treats as protected, and the order in
 * which reason() chooses a message from the name, the uid and two boolean flags.
 */
package local.codex.carlauncher.manage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PackageProtectionTest {
    private static final String OWN = "local.codex.carassist";

    @Test
    public void protectedNames() {
        // A null name counts as protected.
        assertTrue(PackageProtection.protectedName(null, OWN));
        assertTrue(PackageProtection.protectedName(OWN, OWN));
        // Protection reaches past the own package to another local.codex package and to platform
        // and provider packages.
        assertTrue(PackageProtection.protectedName("local.codex.carhome.portable", OWN));
        assertTrue(PackageProtection.protectedName("com.android.settings", OWN));
        assertTrue(PackageProtection.protectedName("com.android.providers.media", OWN));
        // These vendor packages are protected, while an ordinary app name is not.
        assertTrue(PackageProtection.protectedName("com.vendor.Camera2", OWN));
        assertTrue(PackageProtection.protectedName("com.vendor.canbus.service", OWN));
        assertFalse(PackageProtection.protectedName("com.example.music", OWN));
    }

    @Test
    public void reasonsInOrder() {
        // A protected name decides the message first, whatever the uid is.
        assertEquals("系统、车机关键功能或授权组件，已保护",
                PackageProtection.reason("com.vendor.audio", OWN, true, 1000, false));
        // An unprotected name with uid 9999 gets the shared-permission message, but uid 10000 does
        // not.
        assertEquals("与系统共享权限的组件，已保护",
                PackageProtection.reason("com.example.music", OWN, true, 9999, false));
        // At uid 10000, the third argument true with the last false gives the unknown-component
        // message; the last one true, or the third false, gives an empty reason.
        assertEquals("未知用途的后台系统组件，暂不开放移除",
                PackageProtection.reason("com.example.music", OWN, true, 10000, false));
        assertEquals("", PackageProtection.reason("com.example.music", OWN, true, 10000, true));
        assertEquals("", PackageProtection.reason("com.example.music", OWN, false, 10000, false));
    }
}
