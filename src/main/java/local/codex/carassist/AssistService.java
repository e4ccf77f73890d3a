/*
 * Runs one remote-assistance session as a foreground service. It either reuses a saved, unexpired
 * token or registers with the agent server, then keeps a WebSocket open and runs the maintenance
 * tasks the server pushes over it. Socket callbacks hand work to a single-thread worker, while
 * timers, reconnects and management calls go through the main-thread handler; the worker blocks on
 * a latch whenever it needs a management result. A task is recorded in TaskJournal before it runs,
 * and its outcome is saved there before being posted, so after a reconnect outcomes are
 * re-reported instead of tasks being re-run.
 */
package local.codex.carassist;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import local.codex.carlauncher.manage.CommandResult;
import local.codex.carlauncher.manage.ManagementAccess;
import local.codex.carlauncher.manage.ManagementCommand;
import local.codex.carlauncher.manage.ProcessCommands;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AssistService extends Service {
    static final String START = "local.codex.carassist.START";
    static final String STOP = "local.codex.carassist.STOP";
    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this instance, so
     * other components can reach the running service without keeping it alive.
     */
    static WeakReference<AssistService> live = new WeakReference<>(null);
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Registration, reconciliation, task execution and install checks all queue here, so tasks are
     * handled one at a time in the order they arrive.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final AgentApi api = new AgentApi();
    private TaskJournal journal;
    ManagementAccess management;
    private SharedPreferences prefs;
    /**
     * The volatile flags below are read from OkHttp callback threads, the worker and the main
     * thread, so writes made on one thread must be seen by the others.
     */
    private volatile WebSocket socket;
    private volatile boolean active;
    private volatile boolean destroyed;
    private volatile boolean connecting;
    /**
     * Session end time in epoch seconds; every comparison divides System.currentTimeMillis() by
     * 1000 to match.
     */
    private volatile long expires;
    /**
     * Empty until begin() loads or registers a session; journal records are matched against it.
     */
    private String session = "";

    @Override
    public void onCreate() {
        super.onCreate();
        live = new WeakReference<>(this);
        prefs = getSharedPreferences("session", MODE_PRIVATE);
        journal = new TaskJournal(this);
        // Runs before any task can arrive, so the journal is ready before execute() or reconcile()
        // query it.
        journal.recover();
        // Each value the management helper reports is persisted and pushed to the server at once
        // in a status report.
        management = new ManagementAccess(this, value -> {
            prefs.edit().putString("management", value).apply();
            sendStatus();
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The notification's stop action arrives here; it ends the session and asks finishSession
        // to tell the server.
        if (intent != null && STOP.equals(intent.getAction())) {
            finishSession(true);
            return START_NOT_STICKY;
        }
        // Runs on every start, even when a session is already active, so the service is always
        // back in the foreground before it returns.
        foreground();
        // A repeated start while active only refreshes the notification; it does not register or
        // connect a second time.
        if (!active) {
            active = true;
            management.probe();
            prefs.edit().putBoolean("active", true).putString("status", "正在连接协助服务…").apply();
            worker.execute(this::begin);
        }
        return START_NOT_STICKY;
    }

    private void foreground() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(
                    "assist", "本次远程协助", NotificationManager.IMPORTANCE_LOW));
        }
        // Request codes 0 and 1 keep the open and stop PendingIntents distinct, and
        // FLAG_UPDATE_CURRENT replaces their extras on each call.
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent stop = PendingIntent.getService(this, 1,
                new Intent(this, AssistService.class).setAction(STOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, "assist")
                : new Notification.Builder(this);
        builder.setSmallIcon(R.drawable.assist_icon)
                .setContentTitle("车机远程协助正在运行").setContentText("仅本次协助；点击查看进度或结束连接")
                .setContentIntent(open).setOngoing(true)
                .addAction(new Notification.Action.Builder(null, "结束协助", stop).build());
        startForeground(1, builder.build());
    }

    /**
     * Runs on the worker because registration is a blocking network call.
     */
    private void begin() {
        try {
            long savedExpires = prefs.getLong("expires", 0);
            String savedToken = prefs.getString("token", "");
            // A saved token is reused only if it expires more than 30 seconds from now. For
            // example, at now=1000 an expiry of 1031 is reused, while 1030 leads to a new
            // registration.
            if (!savedToken.isEmpty() && savedExpires > System.currentTimeMillis() / 1000 + 30) {
                session = prefs.getString("id", "");
                expires = savedExpires;
                api.token = savedToken;
            } else {
                JSONObject registration = api.post("/api/agent/register",
                        new JSONObject().put("report", DeviceReport.report(this, management)));
                // finishSession may have run during the network call; in that case the fresh
                // registration is dropped.
                if (!active) return;
                session = registration.getString("id");
                expires = registration.getLong("expires");
                api.token = registration.getString("token");
                // commit() writes synchronously so the new token is on disk before connecting, and
                // any pending install from an earlier session is discarded.
                prefs.edit()
                        .putString("id", session).putString("token", api.token)
                        .putString("code", registration.getString("code"))
                        .putLong("expires", expires).putBoolean("claimed", false)
                        .remove("pending").commit();
                journal.prune(session);
            }
            if (!active) return;
            connect();
            // Runs on the main thread. The existing callback is removed first so that only one
            // heartbeat loop is ever scheduled.
            main.post(() -> { main.removeCallbacks(heartbeat); main.post(heartbeat); });
        } catch (Exception ex) {
            Log.w("CarAssist", "Session start failed: " + ex.getClass().getSimpleName());
            // A failed start ends the session without notifying the server, because no usable
            // session exists.
            main.post(() -> { status("连接失败，请检查车机网络和系统时间后重试"); finishSession(false); });
        }
    }

    /**
     * Synchronized with disconnected(); the connecting flag stops a delayed reconnect from opening
     * a second socket while one is still being set up.
     */
    private synchronized void connect() {
        if (!active || destroyed || connecting) return;
        connecting = true;
        String wsBase = BuildConfig.SERVER.replace("https://", "wss://");
        Request request = new Request.Builder().url(wsBase + "/api/agent/ws")
                .header("Authorization", "Bearer " + api.token).build();
        // Listener methods run on OkHttp threads, so slow work such as reconcile and execute is
        // moved to the worker.
        socket = api.client.newWebSocket(request, new WebSocketListener() {
            @Override public void onOpen(WebSocket ws, Response response) {
                connecting = false;
                status("已连接，等待维护端接入");
                sendStatus();
            }

            @Override public void onMessage(WebSocket ws, String text) {
                try {
                    JSONObject message = new JSONObject(text);
                    String type = message.optString("type");
                    if (type.equals("end")) {
                        // The server ended the session, so the service shuts down without sending
                        // its own end request.
                        main.post(() -> finishSession(false));
                        return;
                    }
                    if (type.equals("claimed")) {
                        prefs.edit().putBoolean("claimed", true).apply();
                        status("维护端已接入，可在这里查看进度");
                    }
                    // On reconnect the server sends its own claimed flag, which overwrites the
                    // local one, plus the tasks it knows about for reconcile().
                    if (type.equals("reconcile")) {
                        boolean claimed = message.optBoolean("claimed");
                        prefs.edit().putBoolean("claimed", claimed).apply();
                        status(claimed ? "维护端已接入，等待任务" : "已连接，请将协助码发给维护人员");
                        JSONArray known = message.optJSONArray("tasks");
                        worker.execute(() -> reconcile(known));
                    }
                    // Message types are exclusive, so at most one of these branches acts on a
                    // given message.
                    if (type.equals("task")) worker.execute(() -> execute(message));
                } catch (Exception ignored) {
                    Log.w("CarAssist", "Invalid server message");
                }
            }

            @Override public void onClosed(WebSocket ws, int code, String reason) { disconnected(ws, false); }
            @Override public void onFailure(WebSocket ws, Throwable t, Response response) {
                // An HTTP 401 while opening the socket means the token is no longer accepted, so
                // the session ends instead of reconnecting.
                disconnected(ws, response != null && response.code() == 401);
            }
        });
    }

    private synchronized void disconnected(WebSocket closed, boolean expiredSession) {
        // Callbacks from a socket that was already replaced, or that arrive after the session
        // ended, are ignored so they cannot clear the current socket.
        if (socket != closed || !active || destroyed) return;
        socket = null;
        connecting = false;
        if (expiredSession) {
            main.post(() -> finishSession(false));
            return;
        }
        status("网络已断开，正在重连；操作不会自动重做");
        // Reconnects after 5 seconds on the main thread; connect() checks active again, so the
        // attempt is dropped if the session ended in between.
        main.postDelayed(this::connect, 5000);
    }

    private final Runnable heartbeat = new Runnable() {
        @Override public void run() {
            if (!active || destroyed) return;
            // An expiry of 0 means none is known, so the loop never ends the session on time
            // alone. Once time passes a real expiry, the session ends and the server is told.
            if (System.currentTimeMillis() / 1000.0 >= expires && expires > 0) {
                finishSession(true);
                return;
            }
            sendStatus();
            // Reschedules itself every 20 seconds, and each tick pushes a fresh device report.
            main.postDelayed(this, 20000);
        }
    };

    private void sendStatus() {
        // Status reports are best effort; send or JSON errors are swallowed.
        if (active && !destroyed && socket != null) {
            try {
                socket.send(new JSONObject().put("type", "status")
                        .put("report", DeviceReport.report(this, management)).toString());
            } catch (Exception ignored) { }
        }
    }

    /**
     * Makes two passes: first over the server's task list, then over this session's local journal
     * records.
     */
    private void reconcile(JSONArray known) {
        if (!active || known == null) return;
        for (int i = 0; i < known.length(); i++) {
            try {
                String id = known.getJSONObject(i).getString("id");
                JSONObject record = journal.get(id);
                // If the server lists a task the journal never received, it is reported as
                // uncertain instead of being run late.
                if (record == null) {
                    api.post("/api/agent/tasks/" + id, new JSONObject()
                            .put("state", "uncertain")
                            .put("result", new JSONObject().put("message",
                                    "本机未确认收到该任务，未自动重新执行")));
                } else if (session.equals(record.optString("session"))) {
                    // Only records from the current session are re-posted, so results from an
                    // older session are never sent under this one.
                    postResult(id, record.getString("state"), record.getJSONObject("result"));
                }
            } catch (AgentApi.Ended ended) {
                // The server has ended the session, so the remaining tasks are not processed.
                main.post(() -> finishSession(false));
                return;
            } catch (Exception ignored) { }
        }
        try {
            // Re-posts every finished local outcome for this session, covering results whose post
            // failed while offline. An outcome may be posted twice, once from each pass.
            JSONArray local = journal.all(session);
            for (int i = 0; i < local.length(); i++) {
                JSONObject record = journal.get(local.getString(i));
                if (record == null || record.getString("state").equals("running")) continue;
                postResult(local.getString(i), record.getString("state"),
                        record.getJSONObject("result"));
            }
        } catch (Exception ignored) { }
    }

    private void execute(JSONObject task) {
        String id = task.optString("id");
        String kind = task.optString("kind");
        // Tasks are accepted only after a maintainer has claimed the session, and only with an id
        // of 24 lowercase hex characters.
        if (!active || !prefs.getBoolean("claimed", false) || !id.matches("[a-f0-9]{24}")) return;
        try {
            // A missing deadline gives NaN from optDouble, and NaN < now is false, so such a task
            // is not treated as expired.
            if (task.optDouble("deadline") < System.currentTimeMillis() / 1000.0
                    || expires < System.currentTimeMillis() / 1000.0) {
                // The expired task is recorded first, so it is cancelled only once even if the
                // server sends it again.
                if (journal.receive(session, task)) {
                    complete(id, "cancelled", new JSONObject().put("message", "任务已过期，未执行"));
                }
                return;
            }
            // receive() returns false for a task already recorded, and this branch relies on that
            // to avoid running it twice.
            if (!journal.receive(session, task)) {
                // Already received: report the recorded outcome again instead of re-running.
                JSONObject record = journal.get(id);
                postResult(id, record.getString("state"), record.getJSONObject("result"));
                return;
            }
            // The task is marked running on the server before any work starts; if the server
            // replies that the task is already final, it is not run.
            JSONObject claim = api.post("/api/agent/tasks/" + id,
                    new JSONObject().put("state", "running").put("result", new JSONObject()));
            // The local record is closed as uncertain without posting, because the server already
            // holds a final state.
            if (claim.optBoolean("already_final") || !active) {
                journal.result(id, "uncertain",
                        new JSONObject().put("message", "任务未重新执行"));
                return;
            }
            status("正在处理：" + taskName(kind));
            JSONObject result = new JSONObject().put("message", "已完成");
            if (kind.equals("report")) {
                result.put("report", DeviceReport.report(this, management));
            } else if (kind.equals("apps")) {
                result.put("apps", DeviceReport.apps(this));
            } else if (kind.equals("logs")) {
                // Bounded and filtered to a few tags rather than a whole-system dump.
                List<String> command = Arrays.asList("/system/bin/logcat", "-d", "-t", "200",
                        "-v", "threadtime", "CarAssist:I", "CarLifeProbe:I", "CarLifeTiming:I",
                        "AndroidRuntime:E", "*:S");
                // With management access, logs are collected through the management command;
                // otherwise logcat is run directly, which reads only what this app can see.
                CommandResult logs = management.ready()
                        ? managementCommand(ManagementCommand.LOGS, null)
                        : ProcessCommands.run(command, 8);
                result.put("output", logs.output).put("message", management.ready()
                        ? "已收集限定标签的系统诊断日志"
                        : "已收集助手自身可读取的日志；完整系统日志需要管理授权");
            } else if (kind.equals("install")) {
                // The install path reports its own outcome (needs_user) inside prepareInstall, so
                // the shared success path is skipped.
                prepareInstall(id, task.getJSONObject("payload").getJSONObject("artifact"));
                return;
            } else if (Arrays.asList("disable", "enable", "remove", "restore").contains(kind)) {
                String packageName = task.getJSONObject("payload").getString("package");
                // MATCH_UNINSTALLED_PACKAGES lets a restore find a package that was removed for
                // this user but is still on the device.
                ApplicationInfo info = getPackageManager().getApplicationInfo(packageName,
                        PackageManager.MATCH_UNINSTALLED_PACKAGES | PackageManager.MATCH_DISABLED_COMPONENTS);
                String blocked = DeviceReport.protection(this, info);
                // Protected packages are rejected before management access is checked; the
                // exception turns into a failed outcome in the catch below.
                if (!blocked.isEmpty()) throw new SecurityException(blocked);
                if (!management.ready()) {
                    throw new SecurityException("尚未获得应用管理授权，请车主点击启用管理");
                }
                int action = kind.equals("disable")
                        ? ManagementCommand.DISABLE
                        : kind.equals("enable") ? ManagementCommand.ENABLE
                        : kind.equals("remove") ? ManagementCommand.REMOVE
                        : ManagementCommand.RESTORE;
                CommandResult operation = managementCommand(action, packageName);
                // Success is judged by reading the package state again, not only by the command's
                // own result.
                boolean verified = verifyPackage(packageName, action);
                result.put("output", operation.output).put("apps", DeviceReport.apps(this));
                if (!operation.succeeded() || !verified) {
                    result.put("message", "未确认操作完成，请核对应用状态");
                    complete(id, "failed", result);
                    return;
                }
            } else {
                // Unknown kinds throw, so the catch below reports them as failed.
                throw new SecurityException("不支持的维护任务");
            }
            complete(id, "succeeded", result);
        } catch (AgentApi.Ended ended) {
            main.post(() -> finishSession(false));
        } catch (Exception ex) {
            // Any other error becomes a failed outcome carrying at most 300 characters of the
            // exception message.
            try {
                complete(id, "failed", new JSONObject()
                        .put("message", "未完成：" + safeMessage(ex)));
            } catch (Exception ignored) { }
        }
    }

    /**
     * Blocks the calling worker thread and must never be called on the main thread, since the
     * callback it waits for is posted there.
     */
    private CommandResult managementCommand(int action, String packageName) throws Exception {
        // Management calls run on the main thread; this worker waits for the callback.
        CountDownLatch latch = new CountDownLatch(1);
        // A one-element array holds the result because the lambda cannot assign a local variable;
        // the latch makes the write visible after await returns.
        CommandResult[] result = new CommandResult[1];
        main.post(() -> management.execute(action, packageName, value -> {
            result[0] = value;
            latch.countDown();
        }));
        // After 35 seconds the task fails with an IOException, even though the command may still
        // finish later.
        if (!latch.await(35, TimeUnit.SECONDS)) {
            throw new IOException("管理任务超时，请先核对状态");
        }
        return result[0];
    }

    /**
     * ENABLE and RESTORE both require the package installed and enabled; DISABLE requires installed
     * and disabled. A package that cannot be found counts only for a removal.
     */
    private boolean verifyPackage(String packageName, int action) throws Exception {
        // For a removal, a package that is gone or no longer installed counts as success.
        try {
            ApplicationInfo now = getPackageManager().getApplicationInfo(packageName,
                    PackageManager.MATCH_UNINSTALLED_PACKAGES | PackageManager.MATCH_DISABLED_COMPONENTS);
            // An app removed for this user but still on the device is found with FLAG_INSTALLED
            // cleared, so removal is judged by that flag.
            boolean installed = (now.flags & ApplicationInfo.FLAG_INSTALLED) != 0;
            if (action == ManagementCommand.REMOVE) return !installed;
            if (action == ManagementCommand.DISABLE) {
                return installed && !now.enabled;
            }
            return installed && now.enabled;
        } catch (PackageManager.NameNotFoundException absent) {
            return action == ManagementCommand.REMOVE;
        }
    }

    /**
     * Accepts only the one expected package and publisher, downloads it into app storage, checks
     * its hash, size and signer, and then waits for the owner to confirm the install.
     */
    private void prepareInstall(String taskId, JSONObject artifact) throws Exception {
        if (!"local.codex.carhome.portable".equals(artifact.getString("package"))
                || !BuildConfig.PUBLISHER.equals(artifact.getString("certificate"))) {
            throw new SecurityException("安装包发布者不匹配");
        }
        String fileName = artifact.getString("file");
        // The name may use only letters, digits, dot, underscore and hyphen and must end in .apk,
        // so it cannot add path segments or a query to the URL.
        if (!fileName.matches("[A-Za-z0-9._-]+\\.apk")) throw new SecurityException("安装包名称无效");
        File directory = new File(getFilesDir(), "install");
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("无法准备安装目录");
        // The file is saved under the task id, not the server's name, so pendingFile() can find it
        // from the pending task id alone.
        File target = new File(directory, taskId + ".apk");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        long written = 0;
        Request request = new Request.Builder()
                .url(BuildConfig.SERVER + "/download/" + fileName).build();
        try (Response response = api.client.newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                throw new IOException("安装包下载失败");
            }
            try (InputStream input = response.body().byteStream();
                 FileOutputStream output = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    // Stops the download if the session ends partway through.
                    if (!active) throw new IOException("协助已结束");
                    written += count;
                    // The size is checked before the chunk is written, so the file never grows
                    // past 20,000,000 bytes.
                    if (written > 20_000_000L) throw new IOException("安装包过大");
                    digest.update(buffer, 0, count);
                    output.write(buffer, 0, count);
                }
                // Flushes the file to disk before the hash result is used to approve it.
                output.getFD().sync();
            }
        }
        StringBuilder actual = new StringBuilder();
        for (byte value : digest.digest()) {
            // Masking with 0xff turns a signed byte into its unsigned value, so byte -1 is written
            // as "ff" and the digest becomes 64 lowercase hex characters.
            actual.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        // Both the SHA-256 digest and the exact byte count must match what the server announced.
        if (!actual.toString().equals(artifact.getString("sha256"))
                || written != artifact.getLong("bytes")) {
            throw new SecurityException("安装包校验失败，未打开安装");
        }
        PackageInfo archive = getPackageManager().getPackageArchiveInfo(
                target.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archive == null
                || !"local.codex.carhome.portable".equals(archive.packageName)
                || !BuildConfig.PUBLISHER.equals(archiveCertificate(archive))) {
            throw new SecurityException("安装包签名不匹配");
        }
        // The pending id is committed before the result is reported, so pendingFile() can already
        // find it when the owner confirms.
        prefs.edit().putString("pending", taskId).commit();
        complete(taskId, "needs_user", new JSONObject()
                .put("message", "安装包已校验，请车主点击助手的“确认安装桌面”"));
    }

    static String archiveCertificate(PackageInfo archive) throws Exception {
        // Returns an empty string unless there is exactly one signer; otherwise it returns the
        // SHA-256 of that certificate as lowercase hex.
        if (archive.signatures == null || archive.signatures.length != 1) return "";
        StringBuilder value = new StringBuilder();
        for (byte part : MessageDigest.getInstance("SHA-256")
                .digest(archive.signatures[0].toByteArray())) {
            value.append(String.format(Locale.ROOT, "%02x", part & 0xff));
        }
        return value.toString();
    }

    File pendingFile() throws Exception {
        String taskId = prefs.getString("pending", "");
        JSONObject record = journal.get(taskId);
        // Returns a file only while the session is active and the pending task belongs to it and
        // is still waiting for the user.
        if (!active || record == null || !session.equals(record.getString("session"))
                || !record.getString("state").equals("needs_user")) return null;
        // Once the deadline has passed, the task is cancelled on the worker and the pending id is
        // cleared, so confirmation no longer offers this file.
        if (record.getJSONObject("task").optDouble("deadline") < System.currentTimeMillis() / 1000.0) {
            worker.execute(() -> { try {
                complete(taskId, "cancelled", new JSONObject()
                        .put("message", "安装确认已过期，请维护端重新下发"));
            } catch (Exception ignored) { }});
            prefs.edit().remove("pending").apply();
            return null;
        }
        File file = new File(new File(getFilesDir(), "install"), taskId + ".apk");
        return file.isFile() ? file : null;
    }

    void installationReturned() {
        String taskId = prefs.getString("pending", "");
        if (taskId.isEmpty()) return;
        // The installer result is not trusted; the worker checks the installed package itself.
        worker.execute(() -> {
            try {
                JSONObject record = journal.get(taskId);
                if (record == null || !session.equals(record.getString("session"))) return;
                PackageInfo installed = getPackageManager().getPackageInfo(
                        "local.codex.carhome.portable", PackageManager.GET_SIGNATURES);
                JSONObject artifact = record.getJSONObject("task").getJSONObject("payload")
                        .getJSONObject("artifact");
                // The installed package must carry the expected signer and exactly the version
                // named in the task payload.
                if (!BuildConfig.PUBLISHER.equals(archiveCertificate(installed))
                        || !artifact.getString("version").equals(installed.versionName)) {
                    throw new IOException("没有检测到目标版本");
                }
                complete(taskId, "succeeded", new JSONObject()
                        .put("message", "已确认通用桌面目标版本安装成功；可在系统设置中选择默认桌面"));
            } catch (Exception ex) {
                try { complete(taskId, "failed", new JSONObject()
                        .put("message", "未确认安装完成，用户可能取消或系统拒绝安装")); }
                catch (Exception ignored) { }
            }
            // Cleared after either outcome is reported, so a later return from the installer is
            // not handled again.
            prefs.edit().remove("pending").apply();
        });
    }

    private void complete(String taskId, String state, JSONObject result) throws Exception {
        // The outcome is saved in the journal first, so it survives a failed post and reconcile()
        // can send it after a reconnect.
        journal.result(taskId, state, result);
        try {
            postResult(taskId, state, result);
        } catch (AgentApi.Ended ended) {
            main.post(() -> finishSession(false));
        } catch (Exception ignored) {
            Log.i("CarAssist", "Outcome saved locally; will report on reconnect");
        }
        // A needs_user message is shown as it is; other outcomes get a "latest result" prefix.
        status(state.equals("needs_user") ? result.optString("message")
                : "最近结果：" + result.optString("message"));
        sendStatus();
    }

    private void postResult(String taskId, String state, JSONObject result) throws Exception {
        // After the session ends, nothing is posted; the outcome stays only in the journal.
        if (!active) return;
        api.post("/api/agent/tasks/" + taskId,
                new JSONObject().put("state", state).put("result", result));
    }

    private void status(String value) { prefs.edit().putString("status", value).apply(); }

    void enableManagement(Activity activity) {
        if (active) management.activate(activity);
    }

    /**
     * active is cleared first, so the worker and socket callbacks stop acting.
     * removeCallbacksAndMessages(null) also drops any pending reconnect.
     */
    void finishSession(boolean notifyServer) {
        if (destroyed) return;
        active = false;
        main.removeCallbacks(heartbeat);
        main.removeCallbacksAndMessages(null);
        if (socket != null) socket.close(1000, "session ended");
        socket = null;
        // The token is removed from storage, but api.token keeps it in memory, so the end request
        // below can still authenticate.
        prefs.edit().putBoolean("active", false)
                .remove("token").remove("code").remove("pending")
                .putBoolean("claimed", false).apply();
        management.close();
        stopForeground(true);
        // The end request runs on the worker, and stopSelf is posted back to the main thread after
        // it succeeds or fails.
        if (notifyServer && !api.token.isEmpty()) {
            worker.execute(() -> {
                try { api.post("/api/agent/end", new JSONObject()); }
                catch (Exception ignored) { } finally { main.post(this::stopSelf); }
            });
        } else {
            stopSelf();
        }
    }

    private static String safeMessage(Exception error) {
        String value = error.getMessage();
        if (value == null) return "设备暂不支持该操作";
        return value.substring(0, Math.min(value.length(), 300));
    }

    private static String taskName(String kind) {
        switch (kind) {
            case "report": return "检测设备";
            case "apps": return "读取应用列表";
            case "install": return "准备桌面安装";
            case "logs": return "收集日志";
            // The default label covers disable, enable, remove and restore, the only other kinds
            // execute() accepts.
            default: return "应用管理";
        }
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    /**
     * destroyed is set first, so callbacks that run during teardown return early. The socket is
     * cancelled instead of closed, the worker is interrupted, and in-flight HTTP calls are
     * aborted.
     */
    @Override public void onDestroy() {
        destroyed = true;
        active = false;
        if (live.get() == this) live.clear();
        main.removeCallbacksAndMessages(null);
        if (socket != null) socket.cancel();
        management.close();
        worker.shutdownNow();
        api.client.dispatcher().cancelAll();
        journal.close();
        super.onDestroy();
    }
}
