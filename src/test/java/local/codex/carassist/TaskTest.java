package local.codex.carassist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import local.codex.carassist.stub.Host;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaskTest extends Harness {
    @Test
    public void claimedReportPostsRunningThenSucceeded() throws Exception {
        begin();
        claim();
        String id = assist.task("report", new JSONObject());
        assertEquals("running", posted("/api/agent/tasks/" + id).getString("state"));
        JSONObject outcome = posted("/api/agent/tasks/" + id);
        assertEquals("succeeded", outcome.getString("state"));
        assertTrue(outcome.getJSONObject("result").has("report"));
    }

    @Test
    public void taskWithABadIdIsIgnored() throws Exception {
        begin();
        claim();
        drain();
        socket.send(new JSONObject().put("type", "task").put("id", "ABCDEF0123456789ABCDEF01")
                .put("kind", "report").toString());
        String id = assist.task("report", new JSONObject());
        assertEquals("/api/agent/tasks/" + id, server.takeRequest().getPath());
    }

    @Test
    public void refusedRunningIsJournaledUncertainAndNeverRun() throws Exception {
        begin();
        claim();
        serve(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                return request.getPath().startsWith("/api/agent/tasks/")
                        ? new MockResponse().setResponseCode(409) : assist.dispatch(request);
            }
        });
        String id = assist.task("report", new JSONObject());
        TaskJournal journal = new TaskJournal(activity);
        await(() -> state(journal, id).equals("uncertain"));
        assertEquals("running", posted("/api/agent/tasks/" + id).getString("state"));
        assertNull(server.takeRequest(0, TimeUnit.SECONDS));
    }

    @Test
    public void installRejectsADigestMismatch() throws Exception {
        Files.write(new File(downloads, "desktop.apk").toPath(), new byte[100]);
        begin();
        claim();
        String id = assist.task("install", new JSONObject().put("artifact", new JSONObject()
                .put("package", "local.codex.carhome.portable").put("certificate", BuildConfig.PUBLISHER)
                .put("file", "desktop.apk").put("sha256", "00").put("bytes", 100).put("version", "1")));
        await(() -> listed(id, "install failed"));
        assertTrue(assist.list().contains("安装包校验失败，未打开安装"));
    }

    @Test
    public void managementTasksCheckProtectionThenTheGrant() throws Exception {
        Host.install("com.android.settings", "设置", 10100, true, true);
        Host.install("com.example.music", "音乐", 10101, false, true);
        begin();
        claim();
        String settings = assist.task("disable", new JSONObject().put("package", "com.android.settings"));
        String music = assist.task("disable", new JSONObject().put("package", "com.example.music"));
        await(() -> listed(music, "disable failed"));
        assertTrue(assist.list().contains(settings + " disable failed {\"message\":\"未完成：系统、车机关键功能或授权组件，已保护\"}"));
        assertTrue(assist.list().contains(music + " disable failed {\"message\":\"未完成：尚未获得应用管理授权，请车主点击启用管理\"}"));
    }

    static String state(TaskJournal journal, String id) {
        try {
            JSONObject record = journal.get(id);
            return record == null ? "" : record.getString("state");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
