/*
 * Sends JSON POST requests to the assist server and turns each HTTP status into a result. A stored
 * token is sent as a bearer header, 401 throws Ended, 409 returns an object with already_final
 * set, and any other non-success code throws an IOException that carries the status code.
 */
package local.codex.carassist;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

final class AgentApi {
    final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(25, TimeUnit.SECONDS)
            .writeTimeout(25, TimeUnit.SECONDS)
            .retryOnConnectionFailure(false)
            .build();
    /**
     * Empty until a token is stored, and no Authorization header is sent while empty. It is
     * volatile so a value written on one thread is seen by requests made on another.
     */
    volatile String token = "";

    JSONObject post(String path, JSONObject body) throws Exception {
        Request.Builder builder = new Request.Builder()
                .url(BuildConfig.SERVER + path)
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                        body.toString()));
        if (!token.isEmpty()) builder.header("Authorization", "Bearer " + token);
        try (Response response = client.newCall(builder.build()).execute()) {
            // A missing body is treated as an empty JSON object, so a bodiless 2xx reply parses to
            // {}.
            String text = response.body() == null ? "{}" : response.body().string();
            if (response.code() == 401) throw new Ended();
            // A conflict is reported as a normal result rather than an error, so callers must
            // check already_final.
            if (response.code() == 409) return new JSONObject().put("already_final", true);
            if (!response.isSuccessful()) {
                throw new IOException("服务器暂未响应，请检查网络后重试（" + response.code() + "）");
            }
            return new JSONObject(text);
        }
    }

    static final class Ended extends IOException {}
}
