package local.codex.carlauncher.manage;

import android.content.Context;
import android.util.Base64;

import com.tananaev.adblib.AdbAuthenticationFailedException;
import com.tananaev.adblib.AdbConnection;
import com.tananaev.adblib.AdbCrypto;
import com.tananaev.adblib.AdbStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/**
 * Runs management commands through the head unit's own adbd, reached as network ADB on loopback.
 */
public final class LocalAdbBackend implements ManagementBackend {
    private final AdbConnection connection;

    private LocalAdbBackend(AdbConnection connection) {
        this.connection = connection;
    }

    /**
     * Connects with this app's key pair, made once and kept in the app's private files. Throws
     * NeedsConsent while adbd has not accepted the key; any other failure means no backend.
     */
    public static LocalAdbBackend connect(Context context, boolean interactive) throws Exception {
        Socket socket = new Socket();
        try {
            // The socket comes first, so a device without network ADB never loads or makes keys.
            socket.connect(new InetSocketAddress("127.0.0.1", 5555), 2000);
            File privateKey = new File(context.getFilesDir(), "adbkey");
            File publicKey = new File(context.getFilesDir(), "adbkey.pub");
            AdbCrypto crypto;
            if (privateKey.isFile() && publicKey.isFile()) {
                crypto = AdbCrypto.loadAdbKeyPair(LocalAdbBackend::base64, privateKey, publicKey);
            } else {
                crypto = AdbCrypto.generateAdbKeyPair(LocalAdbBackend::base64);
                crypto.saveAdbKeyPair(privateKey, publicKey);
            }
            AdbConnection connection = AdbConnection.create(socket, crypto);
            boolean connected;
            try {
                // A background probe stops once the key is rejected, so no consent dialog
                // appears; an interactive call offers the key and waits for the owner.
                connected = connection.connect(interactive ? 30 : 5, TimeUnit.SECONDS, !interactive);
            } catch (AdbAuthenticationFailedException rejected) {
                connected = false;
            }
            if (!connected) {
                connection.close();
                throw new NeedsConsent();
            }
            return new LocalAdbBackend(connection);
        } catch (Exception e) {
            socket.close();
            throw e;
        }
    }

    private static String base64(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    @Override
    public String name() {
        return "本机调试授权";
    }

    @Override
    public CommandResult execute(ManagementCommand command) throws Exception {
        // The shell service reports no exit code, so the command echoes it after a last colon.
        AdbStream stream = connection.open("shell:" + command.shell() + "; echo :$?");
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            while (true) {
                output.write(stream.read());
            }
        } catch (IOException closed) {
            // The stream closes once the command has ended.
        }
        String text = output.toString(StandardCharsets.UTF_8.name());
        int marker = text.lastIndexOf(':');
        if (marker < 0) {
            throw new IOException("调试连接已断开");
        }
        return new CommandResult(Integer.parseInt(text.substring(marker + 1).trim()),
                text.substring(0, marker));
    }

    @Override
    public void close() {
        try {
            connection.close();
        } catch (IOException ignored) {
        }
    }

    /** adbd has not yet accepted this app's key: the owner must allow the connection on screen. */
    public static final class NeedsConsent extends IOException {
        NeedsConsent() {
            super("请在车机屏幕上允许调试连接（可勾选一律允许），然后再次点击启用应用管理");
        }
    }
}
