/*
 * Decides which packages the management screens may touch, using exact names, fixed prefixes and
 * lowercased name fragments. It turns that, plus uid and system flags, into a reason shown to the
 * user.
 */
package local.codex.carlauncher.manage;

import android.os.Process;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public final class PackageProtection {
    private static final Set<String> CRITICAL = new HashSet<>(Arrays.asList(
            "android", "com.android.systemui", "com.android.settings", "com.android.shell",
            "com.android.packageinstaller", "com.google.android.packageinstaller",
            "com.android.permissioncontroller", "com.android.bluetooth", "com.hcn.bluetoothservice",
            "com.autochips.bluetooth", "moe.shizuku.privileged.api", "com.android.launcher3"));

    public static boolean protectedName(String name, String ownPackage) {
        // A missing name counts as protected, so callers fail closed.
        if (name == null) {
            return true;
        }
        // These checks are case-sensitive, but the fragment checks below use the lowercased name,
        // so com.vendor.CameraApp is protected through .camera.
        if (name.equals(ownPackage) || name.startsWith("local.codex.carhome")
                || name.startsWith("local.codex.carassist") || CRITICAL.contains(name)) {
            return true;
        }
        String lower = name.toLowerCase(Locale.ROOT);
        return lower.startsWith("com.android.providers.")
                || lower.contains(".mcu") || lower.contains(".canbus")
                || lower.contains(".autocan") || lower.contains(".revers")
                || lower.contains(".camera") || lower.contains(".autosetting")
                || lower.contains(".audio") || lower.contains(".inputmethod");
    }

    /**
     * Returns an empty string when nothing blocks the package. The checks run in order: protected
     * name, uid below 10000, then system non-launcher.
     */
    public static String reason(String name, String ownPackage, boolean system,
                                int uid, boolean launcher) {
        // For example, a package that is not protected but has uid 1000 gets the
        // shared-permissions reason. A system app with a launcher entry and an app uid gets the
        // empty string.
        if (protectedName(name, ownPackage)) {
            return "系统、车机关键功能或授权组件，已保护";
        }
        if (uid < Process.FIRST_APPLICATION_UID) {
            return "与系统共享权限的组件，已保护";
        }
        if (system && !launcher) {
            return "未知用途的后台系统组件，暂不开放移除";
        }
        return "";
    }
}
