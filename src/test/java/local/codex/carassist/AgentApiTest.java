package local.codex.carassist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AgentApiTest extends Harness {
    @Test
    public void statusCodesAndBearer() throws Exception {
        // Answers with the status code that the path names.
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setResponseCode(Integer.parseInt(request.getPath().substring(1)))
                        .setBody("{\"ok\":1}");
            }
        });
        AgentApi api = new AgentApi();
        assertEquals(1, api.post("/200", new JSONObject()).getInt("ok"));
        assertNull(server.takeRequest(5, TimeUnit.SECONDS).getHeader("Authorization"));
        api.token = "t";
        assertThrows(AgentApi.Ended.class, () -> api.post("/401", new JSONObject()));
        assertEquals("Bearer t", server.takeRequest(5, TimeUnit.SECONDS).getHeader("Authorization"));
        assertTrue(api.post("/409", new JSONObject()).getBoolean("already_final"));
        IOException failure = assertThrows(IOException.class, () -> api.post("/503", new JSONObject()));
        assertEquals("服务器暂未响应，请检查网络后重试（503）", failure.getMessage());
    }
}
