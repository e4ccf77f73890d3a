/*
 * Binds ManagementUserService through Shizuku and forwards commands to it over IManagementBridge,
 * parsing its JSON reply. connect posts the bind to the main looper, then blocks up to 6 seconds
 * on a latch until the connection callback arrives, and checks that the remote uid is 0 or 2000.
 * Because of that wait, connect must be called off the main thread, or the bind cannot run before
 * the wait times out. close posts an unbind and marks the instance closed so later callbacks and
 * calls are refused.
 */
package local.codex.carlauncher.manage;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import rikka.shizuku.Shizuku;

/**
 * Runs management commands through a Shizuku/Sui user service.
 */
public final class ShizukuBackend implements ManagementBackend {
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Counted down by the connection callback or by a failed bind, so connect does not wait the
     * full 6 seconds after an immediate bind failure.
     */
    private final CountDownLatch connected = new CountDownLatch(1);
    private final Shizuku.UserServiceArgs args;
    private volatile IManagementBridge bridge;
    private volatile boolean closed;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (!closed) {
                bridge = IManagementBridge.Stub.asInterface(binder);
            } else {
                // A connection arriving after close is unbound right away instead of being kept.
                ShizukuBackend.this.close();
            }
            connected.countDown();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // execute then throws until a new connection sets the bridge again.
            bridge = null;
        }
    };

    private ShizukuBackend(Context context) {
        args = new Shizuku.UserServiceArgs(new ComponentName(context, ManagementUserService.class))
                .daemon(false)
                .debuggable(false)
                .processNameSuffix("app_management")
                .version(1);
    }

    public static boolean running() {
        try {
            // Pre-v11 Shizuku is reported as not running, and any runtime error counts as
            // unavailable.
            return Shizuku.pingBinder() && !Shizuku.isPreV11();
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    public static boolean granted() {
        try {
            return running() && Shizuku.checkSelfPermission()
                    == PackageManager.PERMISSION_GRANTED;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    public static ShizukuBackend connect(Context context) throws Exception {
        if (!granted()) {
            return null;
        }
        ShizukuBackend backend = new ShizukuBackend(context);
        backend.main.post(() -> {
            try {
                Shizuku.bindUserService(backend.args, backend.connection);
            } catch (RuntimeException ignored) {
                backend.connected.countDown();
            }
        });
        try {
            // A null bridge after the latch opens means the bind failed or the connection arrived
            // after close.
            if (!backend.connected.await(6, TimeUnit.SECONDS) || backend.bridge == null) {
                throw new IOException("系统授权服务没有响应");
            }
            int uid = backend.bridge.uid();
            if (uid != 0 && uid != 2000) {
                throw new SecurityException("系统授权身份无效");
            }
            return backend;
        } catch (Exception e) {
            // Any failure, including a bad uid, unbinds before rethrowing.
            backend.close();
            throw e;
        }
    }

    @Override
    public String name() {
        return "Shizuku / Sui 授权";
    }

    @Override
    public CommandResult execute(ManagementCommand command) throws Exception {
        // Copied once because a disconnect can null the field at any time.
        IManagementBridge service = bridge;
        if (service == null || closed) {
            throw new IOException("授权服务已断开");
        }
        JSONObject result = new JSONObject(service.execute(command.operation,
                command.packageName, command.user));
        // exit is required and a missing one throws; a missing output becomes an empty string.
        return new CommandResult(result.getInt("exit"), result.optString("output"));
    }

    @Override
    public void close() {
        // Marked first so a connection arriving later closes itself; the unbind is posted to the
        // main looper like the bind.
        closed = true;
        bridge = null;
        main.post(() -> {
            try {
                Shizuku.unbindUserService(args, connection, true);
            } catch (RuntimeException ignored) {
            }
        });
    }
}
