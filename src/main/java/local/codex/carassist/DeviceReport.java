/*
 * Builds the JSON the assist server receives about this head unit. report combines build, screen,
 * memory, storage, system certificate and USB-debugging facts with a capabilities block taken from
 * the ManagementAccess passed in and from the helper, root and Shizuku probes. apps lists
 * installed or preloaded packages, and each entry carries a protection label from protection,
 * which checks a home entry first, then a shared runtime identity, and otherwise falls back to
 * PackageProtection.
 */
package local.codex.carassist;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.StatFs;
import android.provider.Settings;
import android.util.DisplayMetrics;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import local.codex.carlauncher.manage.CompatHelper;
import local.codex.carlauncher.manage.ManagementAccess;
import local.codex.carlauncher.manage.PackageProtection;
import local.codex.carlauncher.manage.RootBackend;
import local.codex.carlauncher.manage.ShizukuBackend;

import org.json.JSONArray;
import org.json.JSONObject;

final class DeviceReport {
    static JSONObject report(Context context, ManagementAccess access) throws Exception {
        DisplayMetrics display = context.getResources().getDisplayMetrics();
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memory);
        StatFs storage = new StatFs(context.getFilesDir().getPath());
        // backend is filled only when access is ready, while detail always carries the
        // description, so the server can still see why management is unavailable.
        JSONObject management = new JSONObject()
                .put("management", access.ready())
                .put("restore", access.canRestore())
                .put("backend", access.ready() ? access.description() : "")
                .put("detail", access.description())
                .put("compatibleHelper", CompatHelper.eligible(context))
                .put("rootPresent", RootBackend.installed())
                .put("shizukuRunning", ShizukuBackend.running());
        // Memory and storage are divided by 2^30, so totalMem 4294967296 with availMem 1610612736
        // gives "4.0 GB / 可用 1.5 GB". Locale.ROOT keeps the decimal point fixed whatever the
        // device language.
        return new JSONObject()
                .put("model", Build.MODEL).put("manufacturer", Build.MANUFACTURER)
                .put("device", Build.DEVICE).put("android", Build.VERSION.RELEASE)
                .put("sdk", Build.VERSION.SDK_INT)
                .put("abis", new JSONArray(Arrays.asList(Build.SUPPORTED_ABIS)))
                .put("screen", display.widthPixels + " × " + display.heightPixels)
                .put("memory", String.format(Locale.ROOT, "%.1f GB / 可用 %.1f GB",
                        memory.totalMem / 1_073_741_824.0, memory.availMem / 1_073_741_824.0))
                .put("storage", String.format(Locale.ROOT, "%.1f GB",
                        storage.getAvailableBytes() / 1_073_741_824.0))
                .put("systemCertificate", CompatHelper.certificate(
                        context.getPackageManager(), "android"))
                .put("usbDebugging", Settings.Global.getInt(
                        context.getContentResolver(), Settings.Global.ADB_ENABLED, 0) == 1)
                .put("assistantVersion", BuildConfig.VERSION_NAME)
                .put("capabilities", management);
    }

    /**
     * The query includes uninstalled packages and disabled components, so the loop below decides
     * which entries to keep.
     */
    static JSONArray apps(Context context) throws Exception {
        List<ApplicationInfo> all = context.getPackageManager().getInstalledApplications(
                PackageManager.MATCH_UNINSTALLED_PACKAGES | PackageManager.MATCH_DISABLED_COMPONENTS);
        JSONArray applications = new JSONArray();
        for (ApplicationInfo application : all) {
            boolean installed = (application.flags
                    & ApplicationInfo.FLAG_INSTALLED) != 0;
            boolean preloaded = (application.flags
                    & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
            // A package is kept if it is installed for this user or comes from the system image. A
            // system app removed for the user still appears, with installed false and system true.
            if (!installed && !preloaded) continue;
            applications.put(new JSONObject()
                    .put("package", application.packageName)
                    .put("label", application.loadLabel(context.getPackageManager()).toString())
                    .put("installed", installed)
                    .put("enabled", application.enabled)
                    .put("system", preloaded)
                    .put("protection", protection(context, application)));
            // The check runs after each put, so the list holds at most 800 entries and later
            // packages in the package manager's order are dropped.
            if (applications.length() >= 800) break;
        }
        return applications;
    }

    /**
     * The label is chosen by priority. A package with a HOME activity gets the desktop label, then
     * a UID shared with more than one package gets the shared-identity label, and otherwise
     * PackageProtection's reason is returned.
     */
    static String protection(Context context, ApplicationInfo application) {
        PackageManager manager = context.getPackageManager();
        Intent entry = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(application.packageName);
        // The uid modulo 100000 is the per-user app id, so uid 1010123 passes 10123. The last
        // argument is true when the package has any launcher activity.
        String reason = PackageProtection.reason(
                application.packageName, context.getPackageName(),
                (application.flags & ApplicationInfo.FLAG_SYSTEM) != 0,
                application.uid % 100000,
                !manager.queryIntentActivities(entry,
                        PackageManager.MATCH_UNINSTALLED_PACKAGES | PackageManager.MATCH_DISABLED_COMPONENTS)
                        .isEmpty());
        // A null result means no packages were found for the UID, which is treated as not shared.
        String[] members = manager.getPackagesForUid(application.uid);
        String shared = members != null && members.length > 1 ? "共享运行身份，已保护" : reason;
        // The HOME check is evaluated last but overrides both earlier results.
        return !manager.queryIntentActivities(new Intent(Intent.ACTION_MAIN)
                        .addCategory(Intent.CATEGORY_HOME).setPackage(application.packageName),
                PackageManager.MATCH_UNINSTALLED_PACKAGES | PackageManager.MATCH_DISABLED_COMPONENTS)
                .isEmpty() ? "桌面与启动入口，已保护" : shared;
    }
}
