package local.codex.carassist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionTest extends Harness {
    @Test
    public void startRegistersWithTheReportAndShowsTheCode() throws Exception {
        begin();
        JSONObject report = posted("/api/agent/register").getJSONObject("report");
        assertTrue(report.getJSONObject("capabilities").has("management"));
        String code = prefs.getString("code", "");
        run();
        assertTrue(shows(code.substring(0, 4) + " " + code.substring(4)));
        assertTrue(shows("本次协助码"));
    }

    @Test
    public void failedRegisterReturnsToIdle() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setResponseCode(500);
            }
        });
        tap("同意并开始协助");
        await(() -> service == null && shows("连接失败，请检查车机网络和系统时间后重试"));
        run();
        assertEquals(View.VISIBLE, button("同意并开始协助").getVisibility());
        assertTrue(button("同意并开始协助").isEnabled());
        assertFalse(prefs.getBoolean("active", true));
    }

    @Test
    public void storedTokenIsReusedWithoutRegistering() throws Exception {
        prefs.edit().putString("token", "saved").putString("id", "old").putString("code", "ABCD1234")
                .putLong("expires", System.currentTimeMillis() / 1000 + 600).apply();
        run();
        tap("继续本次协助");
        RecordedRequest first = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("/api/agent/ws", first.getPath());
        assertEquals("Bearer saved", first.getHeader("Authorization"));
    }

    @Test
    public void endButtonPostsEndAndClearsTheSession() throws Exception {
        begin();
        tap("结束本次协助");
        assertNotNull(next("/api/agent/end"));
        await(() -> service == null);
        assertEquals("", prefs.getString("token", ""));
        assertFalse(prefs.getBoolean("active", true));
    }

    @Test
    public void serverEndFinishesWithoutCallingBack() throws Exception {
        begin();
        assist.end();
        await(() -> service == null);
        assertFalse(prefs.getBoolean("active", true));
        assertNull(next("/api/agent/end"));
    }

    @Test
    public void claimedAndReconcile() throws Exception {
        begin();
        // Sent before the claim: ignored, so reconcile reports it uncertain.
        String early = assist.task("report", new JSONObject());
        assist.reconcile();
        assertEquals("uncertain", posted("/api/agent/tasks/" + early).getString("state"));
        claim();
        run();
        assertTrue(shows("维护人员已接入"));
        String done = assist.task("apps", new JSONObject());
        await(() -> listed(done, "apps succeeded"));
        drain();
        assist.reconcile();
        assertEquals("succeeded", posted("/api/agent/tasks/" + done).getString("state"));
    }

    @Test
    public void renderFollowsTheSession() throws Exception {
        assertEquals(View.VISIBLE, button("同意并开始协助").getVisibility());
        assertEquals(View.GONE, button("结束本次协助").getVisibility());
        assertEquals(View.GONE, button("启用应用管理").getVisibility());
        prefs.edit().putBoolean("active", true).putString("pending", "x").apply();
        run();
        assertEquals(View.GONE, button("同意并开始协助").getVisibility());
        assertEquals(View.VISIBLE, button("结束本次协助").getVisibility());
        assertEquals(View.VISIBLE, button("启用应用管理").getVisibility());
        assertFalse(button("启用应用管理").isEnabled());
        assertEquals(View.VISIBLE, button("确认安装桌面").getVisibility());
    }
}
