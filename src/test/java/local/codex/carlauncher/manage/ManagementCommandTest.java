/*
 * Checks how ManagementCommand validates its operation code, package name and user, which
 * command-line arguments each of the operation codes 0 to 7 builds for the system binaries, and
 * how shell() single-quotes each argument and joins them with spaces.
 */
package local.codex.carlauncher.manage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Arrays;

import org.junit.Test;

public class ManagementCommandTest {
    @Test
    public void refusesOperationsUsersAndPackageNamesOutsideTheProtocol() {
        // 8 and -1 fall just outside the operation codes 0 to 7 that argumentsPerOperation covers.
        assertThrows(IllegalArgumentException.class, () -> new ManagementCommand(8, null, 0));
        assertThrows(IllegalArgumentException.class, () -> new ManagementCommand(-1, null, 0));
        // PROBE takes no package yet still rejects user 1000, while LOGS accepts user 999 at the
        // end of this test.
        assertThrows(IllegalArgumentException.class, () -> new ManagementCommand(ManagementCommand.PROBE, null, 1000));
        // For DISABLE, null, a name without a dot, and names holding a space, quote, slash or
        // hyphen must all be rejected.
        for (String name : new String[]{null, "single", "com.example app", "com.ex'ample", "com/example.app", "com.ex-ample"}) {
            assertThrows(IllegalArgumentException.class, () -> new ManagementCommand(ManagementCommand.DISABLE, name, 0));
        }
        // The assertion here is that the constructor returns without throwing.
        new ManagementCommand(ManagementCommand.LOGS, null, 999);
    }

    @Test
    public void argumentsPerOperation() {
        assertEquals(Arrays.asList("/system/bin/id"), new ManagementCommand(0, null, 0).arguments());
        // The user number is its own argument after --user, and the package comes last.
        assertEquals(Arrays.asList("/system/bin/pm", "disable-user", "--user", "10", "com.example.app"),
                new ManagementCommand(1, "com.example.app", 10).arguments());
        assertEquals(Arrays.asList("/system/bin/pm", "enable", "--user", "0", "com.example.app"),
                new ManagementCommand(2, "com.example.app", 0).arguments());
        assertEquals(Arrays.asList("/system/bin/pm", "uninstall", "-k", "--user", "0", "com.example.app"),
                new ManagementCommand(3, "com.example.app", 0).arguments());
        // install-existing goes through cmd package rather than pm.
        assertEquals(Arrays.asList("/system/bin/cmd", "package", "install-existing", "--user", "0", "com.example.app"),
                new ManagementCommand(4, "com.example.app", 0).arguments());
        assertEquals(Arrays.asList("/system/bin/pm", "list", "packages", "--user", "0"),
                new ManagementCommand(5, null, 0).arguments());
        assertEquals(Arrays.asList("/system/bin/cmd", "package", "help"), new ManagementCommand(6, null, 0).arguments());
        // Only the program is pinned for logcat, so its later arguments may change without failing
        // this test.
        assertEquals("/system/bin/logcat", new ManagementCommand(7, null, 0).arguments().get(0));
    }

    @Test
    public void shellQuotesEachArgument() {
        // Every argument is single-quoted, even a fixed path, and the quoted words are joined by
        // single spaces.
        assertEquals("'/system/bin/id'", new ManagementCommand(0, null, 0).shell());
        assertEquals("'/system/bin/pm' 'enable' '--user' '0' 'com.example.app'",
                new ManagementCommand(2, "com.example.app", 0).shell());
    }
}
