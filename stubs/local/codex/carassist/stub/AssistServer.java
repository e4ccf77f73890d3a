/*
 * Stand-in for the assist server, which can't be had here: a small working replacement, the
 * dispatcher of an okhttp MockWebServer on loopback. It serves the agent API the app calls, the agent WebSocket and
 * /download/{file} from a folder, and gives the maintainer's side as method calls.
 */
package local.codex.carassist.stub;

import java.io.File;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AssistServer extends Dispatcher {
    private static final List<String> FINAL = Arrays.asList("succeeded", "failed", "cancelled", "uncertain");
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    private final File downloads;
    private Session current;

    static final class Session {
        final String id, token, code;
        final long expires = System.currentTimeMillis() / 1000 + 7200;
        final Map<String, JSONObject> tasks = new LinkedHashMap<>();
        boolean claimed, ended;
        WebSocket socket;

        Session(String id, String token, String code) {
            this.id = id;
            this.token = token;
            this.code = code;
        }
    }

    public AssistServer(File downloads) {
        this.downloads = downloads;
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        String path = request.getPath();
        String body = request.getBody().clone().readUtf8();
        System.out.println("app → " + request.getMethod() + " " + path + (body.isEmpty() ? "" : " " + body));
        try {
            if (path.equals("/api/agent/register")) {
                new JSONObject(body).getJSONObject("report");
                String letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
                StringBuilder code = new StringBuilder();
                for (int i = 0; i < 8; i++) code.append(letters.charAt(random.nextInt(letters.length())));
                current = new Session(hex(24), hex(32), code.toString());
                sessions.put(current.token, current);
                return json(200, new JSONObject().put("id", current.id).put("token", current.token)
                        .put("code", current.code).put("expires", current.expires));
            }
            if (path.startsWith("/download/")) {
                File file = new File(downloads, path.substring("/download/".length()));
                if (!file.getName().matches("[A-Za-z0-9._-]+") || !file.isFile()) return new MockResponse().setResponseCode(404);
                return new MockResponse().setBody(new Buffer().write(Files.readAllBytes(file.toPath())));
            }
            String authorization = request.getHeader("Authorization");
            Session session = authorization == null ? null : sessions.get(authorization.replace("Bearer ", ""));
            if (session == null || session.ended) return json(401, new JSONObject());
            if (path.equals("/api/agent/ws")) return new MockResponse().withWebSocketUpgrade(listener(session));
            if (path.equals("/api/agent/end")) {
                session.ended = true;
                return json(200, new JSONObject());
            }
            if (path.startsWith("/api/agent/tasks/")) {
                JSONObject task = session.tasks.get(path.substring("/api/agent/tasks/".length()));
                if (task == null) return json(404, new JSONObject());
                if (FINAL.contains(task.getString("state"))) return json(409, new JSONObject());
                JSONObject update = new JSONObject(body);
                task.put("state", update.getString("state")).put("result", update.getJSONObject("result"));
                return json(200, new JSONObject());
            }
            return json(404, new JSONObject());
        } catch (Exception invalid) {
            System.out.println("stand-in refuses it: " + invalid);
            return json(400, new JSONObject());
        }
    }

    private WebSocketListener listener(Session session) {
        return new WebSocketListener() {
            @Override public void onOpen(WebSocket socket, Response response) {
                synchronized (AssistServer.this) {
                    session.socket = socket;
                    try {
                        reconcile(session);
                    } catch (Exception ignored) {
                    }
                }
            }

            @Override public void onMessage(WebSocket socket, String text) {
                System.out.println("app → socket " + text.substring(0, Math.min(text.length(), 160)) + "…");
            }
        };
    }

    private void reconcile(Session session) throws Exception {
        JSONArray tasks = new JSONArray();
        for (JSONObject task : session.tasks.values()) tasks.put(new JSONObject().put("id", task.getString("id")));
        send(session, new JSONObject().put("type", "reconcile").put("claimed", session.claimed).put("tasks", tasks));
    }

    private static void send(Session session, JSONObject message) throws Exception {
        if (session.socket != null) session.socket.send(message.toString());
    }

    /** The maintainer claims the newest session. */
    public synchronized void claim() throws Exception {
        current.claimed = true;
        send(current, new JSONObject().put("type", "claimed"));
    }

    /** Sends a task with a fresh id and a deadline ten minutes ahead; returns its id. */
    public synchronized String task(String kind, JSONObject payload) throws Exception {
        String id = hex(24);
        JSONObject task = new JSONObject().put("type", "task").put("id", id).put("kind", kind)
                .put("payload", payload)
                .put("deadline", System.currentTimeMillis() / 1000 + TimeUnit.MINUTES.toSeconds(10));
        current.tasks.put(id, new JSONObject(task.toString()).put("state", "sent"));
        send(current, task);
        return id;
    }

    /** Each task of the newest session with its state and result. */
    public synchronized String list() throws Exception {
        StringBuilder text = new StringBuilder();
        for (JSONObject task : current.tasks.values()) {
            text.append(task.getString("id")).append(' ').append(task.getString("kind")).append(' ')
                    .append(task.getString("state")).append(' ').append(task.optJSONObject("result")).append('\n');
        }
        return text.toString();
    }

    public synchronized void reconcile() throws Exception {
        reconcile(current);
    }

    /** Ends the newest session from the maintainer's side. */
    public synchronized void end() throws Exception {
        current.ended = true;
        send(current, new JSONObject().put("type", "end"));
    }

    private String hex(int length) {
        StringBuilder value = new StringBuilder();
        for (int i = 0; i < length; i++) value.append(Character.forDigit(random.nextInt(16), 16));
        return value.toString();
    }

    private static MockResponse json(int code, JSONObject body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString());
    }
}
