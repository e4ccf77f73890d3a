package local.codex.carassist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import local.codex.carassist.stub.Adbd;
import local.codex.carassist.stub.Host;
import local.codex.carlauncher.manage.ManagementAccess;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ManagementTest extends Harness {
    private final List<String> statuses = new ArrayList<>();

    @Test
    public void activateWithoutAnyBackendEndsWithNone() throws Exception {
        ManagementAccess access = new ManagementAccess(activity, statuses::add);
        access.activate(activity);
        await(() -> !access.busy());
        assertEquals("此系统暂无可用无线授权方式，只开放普通应用卸载", statuses.get(statuses.size() - 1));
        assertFalse(access.ready());
        access.close();
    }

    @Test
    public void localAdbWithTheKeyAllowedRunsDisableAndLogs() throws Exception {
        Adbd adbd = new Adbd();
        try {
            Host.install("com.example.navi", "导航", 10100, false, true);
            begin();
            claim();
            ManagementAccess access = service.get().management;
            await(() -> !access.busy());
            tap("启用应用管理");
            await(adbd::allow);
            await(access::ready);
            assertEquals("高级管理已启用 · 本机调试授权", access.description());

            String disable = assist.task("disable", new JSONObject().put("package", "com.example.navi"));
            await(() -> listed(disable, "disable succeeded"));
            assertFalse(activity.getPackageManager().getApplicationInfo("com.example.navi", 0).enabled);

            socket.send("not json");
            String logs = assist.task("logs", new JSONObject());
            await(() -> listed(logs, "logs succeeded"));
            assertTrue(assist.list().contains("CarAssist: Invalid server message"));
        } finally {
            adbd.close();
        }
    }

    @Test
    public void helperFlowStartsEachStep() throws Exception {
        File apk = new File(new File(activity.getFilesDir(), "helper"), "helper.apk");
        apk.getParentFile().mkdirs();
        apk.createNewFile();
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        ManagementAccess access = new ManagementAccess(activity, statuses::add);
        access.activate(activity);
        await(() -> !access.busy());
        ShadowActivity.IntentForResult step = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(752, step.requestCode);
        assertEquals("按系统提示安装或启用授权组件，然后允许调试连接", statuses.get(statuses.size() - 1));

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(activity).receiveResult(step.intent, Activity.RESULT_OK, null);
        step = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(751, step.requestCode);
        assertTrue(step.intent.getData().toString().startsWith("content://local.codex.carassist.files/"));

        Host.install("local.codex.carassist.helper", "授权组件", 10102, false, true);
        shadowOf(activity).receiveResult(step.intent, Activity.RESULT_OK, null);
        assertEquals(753, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        PackageInfo system = new PackageInfo();
        system.packageName = "android";
        system.signatures = new Signature[]{new Signature(new byte[]{1, 2})};
        shadowOf(activity.getPackageManager()).installPackage(system);
        JSONObject report = DeviceReport.report(activity, access);
        assertTrue(report.getJSONObject("capabilities").getBoolean("compatibleHelper"));
        // SHA-256 of the signer's bytes 01 02.
        assertEquals("a12871fee210fb8619291eaea194581cbd2531e4b23759d225f6806923f63222",
                report.getString("systemCertificate"));
        access.close();
    }

    @Test
    public void protectionPrecedence() throws Exception {
        Host.install("com.example.home", "桌面", 10100, false, false);
        ComponentName home = new ComponentName("com.example.home", "com.example.home.Home");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(home);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(home, filter);
        Host.install("com.example.shared", "共享", 10101, false, true);
        shadowOf(activity.getPackageManager()).setPackagesForUid(10101, "com.example.shared", "com.example.other");
        Host.install("com.example.service", "服务", 10102, true, false);
        Host.install("com.example.music", "音乐", 10103, false, true);
        assertEquals("桌面与启动入口，已保护", protection("com.example.home"));
        assertEquals("共享运行身份，已保护", protection("com.example.shared"));
        assertEquals("未知用途的后台系统组件，暂不开放移除", protection("com.example.service"));
        assertEquals("", protection("com.example.music"));
    }

    private String protection(String name) throws Exception {
        return DeviceReport.protection(activity, activity.getPackageManager().getApplicationInfo(name,
                PackageManager.MATCH_UNINSTALLED_PACKAGES));
    }
}
