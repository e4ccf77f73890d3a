package local.codex.carassist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends Harness {
    @Test
    public void confirmInstallOpensTheInstallerForThePendingFile() throws Exception {
        begin();
        TaskJournal journal = new TaskJournal(activity);
        journal.receive(prefs.getString("id", ""), new JSONObject().put("id", "t1")
                .put("deadline", System.currentTimeMillis() / 1000 + 600));
        journal.result("t1", "needs_user", new JSONObject());
        File file = new File(new File(activity.getFilesDir(), "install"), "t1.apk");
        file.getParentFile().mkdirs();
        file.createNewFile();
        prefs.edit().putString("pending", "t1").apply();
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        run();
        tap("确认安装桌面");
        ShadowActivity.IntentForResult install = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.intent.getAction());
        assertTrue(install.intent.getData().toString().startsWith("content://local.codex.carassist.files/"));
        // The installer returns; the desktop package is absent, so the task fails.
        shadowOf(activity).receiveResult(install.intent, Activity.RESULT_OK, null);
        await(() -> TaskTest.state(journal, "t1").equals("failed"));

        prefs.edit().putString("pending", "t2").apply();
        run();
        tap("确认安装桌面");
        assertEquals("安装任务已失效，请维护人员重新下发", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void homeSettingsOpensOrToasts() {
        tap("打开默认桌面设置");
        assertEquals(Settings.ACTION_HOME_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        shadowOf(activity.getApplication()).checkActivities(true);
        tap("打开默认桌面设置");
        assertEquals("此系统没有提供默认桌面入口", ShadowToast.getTextOfLatestToast());
    }
}
