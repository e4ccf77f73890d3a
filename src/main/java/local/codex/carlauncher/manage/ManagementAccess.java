/*
 * Chooses and holds one privileged backend for package management and reports progress as status
 * strings through the supplied consumer. Detection runs on a single worker thread. It tries
 * Shizuku first, then local ADB checked by its id output, then either the compat helper or root,
 * and finally asks the chosen backend whether install-existing exists to decide restore support.
 * Results come back through a main-looper post that swaps the backend and clears busy. execute
 * uses the same worker and flag, so a second detection or command is refused while one is in
 * flight. After close, late results are dropped and any new backend is closed.
 */
package local.codex.carlauncher.manage;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import rikka.shizuku.Shizuku;

/** Owns privileged-access authorization and exposes a safe capability model to the UI. */
public final class ManagementAccess implements AutoCloseable {
    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Consumer<String> status;
    /**
     * Written only in the main-looper callbacks and in close; execute copies it once, so a swap
     * during a running command does not change which backend runs it.
     */
    private volatile ManagementBackend backend;
    /**
     * Set before work is queued and cleared only in the posted main-looper callback, so every
     * public call that checks it treats work still in flight as busy.
     */
    private boolean busy;
    private boolean canRestore;
    private volatile boolean closed;
    /**
     * Last status text; description() returns it whenever no backend is ready.
     */
    private String detail = "未启用高级管理，只开放普通应用卸载";
    /**
     * Held weakly so a finished Activity can be collected; read only when detection decides the
     * compat helper must be launched.
     */
    private WeakReference<Activity> pendingActivity;

    /**
     * Ignores results for other request codes and anything after close; a grant starts an
     * interactive detection that will not launch the helper, while a denial only updates the
     * status.
     */
    private final Shizuku.OnRequestPermissionResultListener permission = (code, result) -> {
        if (code != 740 || closed) {
            return;
        }
        if (result == PackageManager.PERMISSION_GRANTED) {
            detect(true, false);
        } else {
            update("未获得系统授权，普通应用仍可卸载");
        }
    };

    public ManagementAccess(Context context, Consumer<String> status) {
        // The application context outlives any Activity passed in later; the listener added here
        // is removed again in close.
        this.context = context.getApplicationContext();
        this.status = status;
        Shizuku.addRequestPermissionResultListener(permission);
    }

    public boolean ready() {
        return backend != null && !closed;
    }

    public boolean busy() {
        return busy;
    }

    public boolean canRestore() {
        return ready() && canRestore;
    }

    public String description() {
        return ready() ? "高级管理已启用 · " + backend.name() : detail;
    }

    public void probe() {
        detect(false, false);
    }

    /**
     * The owner is stored before the early return, so a detection already running will launch the
     * helper from the most recent Activity. When Shizuku is running but not granted, the
     * permission dialog is requested and the listener continues the flow. If that request throws,
     * this falls through to a detection that may launch the helper.
     */
    public void activate(Activity owner) {
        pendingActivity = new WeakReference<>(owner);
        if (busy || closed || ready()) {
            return;
        }
        if (ShizukuBackend.running() && !ShizukuBackend.granted()) {
            try {
                Shizuku.requestPermission(740);
                update("请在系统授权弹窗中允许应用管理");
                return;
            } catch (RuntimeException ignored) {
            }
        }
        detect(true, true);
    }

    /** Rechecks available access after the helper flow returns. */
    public void helperReturned(boolean succeeded) {
        // The succeeded flag is not consulted; launchHelper is false, so this recheck never starts
        // the helper again.
        detect(true, false);
    }

    /**
     * interactive lets local ADB ask for consent and lets root be tried even if it was never used
     * before; launchHelper allows the compat helper when nothing else connects. Calls while busy
     * or closed are dropped silently.
     */
    private void detect(boolean interactive, boolean launchHelper) {
        if (closed || busy) {
            return;
        }
        busy = true;
        update("正在检查可用的无线授权方式…");
        worker.execute(() -> {
            ManagementBackend candidate = null;
            String message = "此系统暂无可用无线授权方式，只开放普通应用卸载";
            try {
                // connect returns null when Shizuku is not granted, and any failure is treated the
                // same way so the next method is tried.
                candidate = ShizukuBackend.connect(context);
            } catch (Exception e) {
                candidate = null;
            }
            if (candidate == null) {
                try {
                    candidate = LocalAdbBackend.connect(context, interactive);
                    // The id output must show uid 2000 or uid 0, otherwise the connection is
                    // closed and discarded; for example, output starting uid=10123( rejects it.
                    CommandResult id = candidate.execute(new ManagementCommand(
                            ManagementCommand.PROBE, null, user()));
                    if (!id.succeeded() || (!id.output.contains("uid=2000(")
                            && !id.output.contains("uid=0("))) {
                        candidate.close();
                        candidate = null;
                    }
                } catch (Exception e) {
                    if (candidate != null) {
                        candidate.close();
                    }
                    candidate = null;
                    // Only a consent failure changes the message: an interactive call shows the
                    // exception text, while a background probe tells the user to tap to finish
                    // authorization.
                    if (e instanceof LocalAdbBackend.NeedsConsent) {
                        message = interactive ? e.getMessage()
                                : "已检测到无线调试，点击启用预装管理完成授权";
                    }
                }
            }
            // Computed before the root step, so root is not tried in a pass that will launch the
            // helper.
            boolean needsCompat = candidate == null && interactive && launchHelper
                    && CompatHelper.eligible(context);
            if (candidate == null && !needsCompat && RootBackend.installed()) {
                // Background probes use root only if an earlier root check succeeded, as recorded
                // by the root_used preference written just below.
                boolean wantRoot = interactive || context.getSharedPreferences(
                        "management", Context.MODE_PRIVATE).getBoolean("root_used", false);
                if (wantRoot) {
                    try {
                        RootBackend root = new RootBackend();
                        if (root.ready()) {
                            candidate = root;
                            context.getSharedPreferences("management", Context.MODE_PRIVATE)
                                    .edit().putBoolean("root_used", true).apply();
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
            boolean restore = false;
            if (candidate != null) {
                try {
                    // A backend that cannot answer this query is dropped entirely; restore support
                    // requires install-existing in the help text.
                    CommandResult capabilities = candidate.execute(new ManagementCommand(
                            ManagementCommand.CAPABILITIES, null, user()));
                    restore = capabilities.output.contains("install-existing");
                } catch (Exception e) {
                    candidate.close();
                    candidate = null;
                }
            }
            ManagementBackend finalCandidate = candidate;
            boolean finalRestore = restore;
            String finalMessage = message;
            // On the main looper, a detection that finished after close closes its own candidate.
            // Otherwise the previous backend is closed and replaced, even when the new one is
            // null.
            main.post(() -> {
                busy = false;
                if (closed) {
                    if (finalCandidate != null) {
                        finalCandidate.close();
                    }
                    return;
                }
                if (backend != null) {
                    backend.close();
                }
                backend = finalCandidate;
                canRestore = finalRestore;
                // The helper is launched only when no backend was found, the request allowed it
                // and the stored Activity is still alive and not finishing; otherwise this returns
                // without a status update.
                if (needsCompat && finalCandidate == null) {
                    Activity pending = pendingActivity == null ? null : pendingActivity.get();
                    if (pending != null && !pending.isFinishing()) {
                        try {
                            CompatHelper.launch(pending);
                            update("按系统提示安装或启用授权组件，然后允许调试连接");
                            return;
                        } catch (Exception e) {
                            update("授权组件暂不可用：" + e.getMessage());
                            return;
                        }
                    }
                    return;
                }
                update(finalCandidate != null ? "高级管理已启用 · " + finalCandidate.name() : finalMessage);
            });
        });
    }

    /**
     * Every rejection calls done at once on the calling thread, while accepted commands call done
     * on the main looper. REMOVE is gated by the same restore check as RESTORE, and operations 1
     * to 4 refuse protected package names.
     */
    public void execute(int operation, String packageName, Consumer<CommandResult> done) {
        ManagementBackend current = backend;
        if (current == null || busy || closed) {
            done.accept(new CommandResult(-1, "尚未取得可用授权"));
            return;
        }
        if ((operation == ManagementCommand.REMOVE || operation == ManagementCommand.RESTORE) && !canRestore()) {
            done.accept(new CommandResult(-1, "此系统没有可确认的恢复接口，请使用停用功能"));
            return;
        }
        if (operation >= ManagementCommand.DISABLE && operation <= ManagementCommand.RESTORE
                && PackageProtection.protectedName(packageName, context.getPackageName())) {
            done.accept(new CommandResult(-1, "受保护组件不可修改"));
            return;
        }
        // The constructor throws IllegalArgumentException for a malformed package name; that
        // escapes to the caller before busy is set, and done is not called.
        ManagementCommand command = new ManagementCommand(operation, packageName, user());
        busy = true;
        update("正在执行，请稍候…");
        worker.execute(() -> {
            CommandResult result;
            boolean disconnected = false;
            try {
                // Any exception is taken as a lost connection, and the backend that ran the
                // command is closed here.
                result = current.execute(command);
            } catch (Exception e) {
                disconnected = true;
                result = new CommandResult(-1, "授权连接已断开，请重新启用。" + e.getMessage());
                current.close();
            }
            boolean lost = disconnected;
            CommandResult output = result;
            main.post(() -> {
                busy = false;
                if (closed) {
                    return;
                }
                // Cleared only if detection has not installed a different backend since the
                // command started.
                if (lost && backend == current) {
                    backend = null;
                }
                done.accept(output);
                update(lost ? "授权连接已断开，请重新启用" : description());
            });
        });
    }

    public static int user() {
        // Android gives each user a block of 100000 uids, so this is the current user id; for
        // example, uid 1010123 gives user 10.
        return android.os.Process.myUid() / 100000;
    }

    private void update(String value) {
        detail = value;
        status.accept(value);
    }

    @Override
    public void close() {
        // Set first so posted callbacks from in-flight work see it; shutdownNow interrupts a
        // running task and drops queued ones.
        closed = true;
        Shizuku.removeRequestPermissionResultListener(permission);
        if (backend != null) {
            backend.close();
        }
        backend = null;
        worker.shutdownNow();
    }
}
