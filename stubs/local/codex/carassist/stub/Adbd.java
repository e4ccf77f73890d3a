/*
 * A stand-in for the head unit's adbd (network ADB on 127.0.0.1:5555) and the device programs its
 * shell runs. It speaks the ADB transport with adblib's AdbProtocol messages and checks keys as a
 * device does: a token is signed by a key the owner allowed before, or the offered public key waits
 * until allow(). Its shell runs id, cmd package, pm and logcat against Robolectric's package
 * manager and log, the Android host here.
 */
package local.codex.carassist.stub;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.tananaev.adblib.AdbProtocol;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

public final class Adbd {
    /** DER prefix of a SHA-1 DigestInfo: adbd verifies the 20-byte token as a SHA-1 digest. */
    private static final byte[] SHA1_DIGEST_INFO = {0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e,
            0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14};

    private final SecureRandom random = new SecureRandom();
    private final List<PublicKey> allowed = new CopyOnWriteArrayList<>();
    private final ServerSocket listener;
    private PublicKey waitingKey;
    private Socket waitingConnection;

    /** Listens on 127.0.0.1:5555, as adbd does once network debugging is on. */
    public Adbd() throws IOException {
        listener = new ServerSocket(5555, 4, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = listener.accept();
                    Thread connection = new Thread(() -> serve(socket));
                    connection.setDaemon(true);
                    connection.start();
                }
            } catch (IOException closed) {
                // The listener was closed.
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    /** The owner allows the waiting debugging key; false when none waits. */
    public synchronized boolean allow() {
        if (waitingKey == null) return false;
        allowed.add(waitingKey);
        waitingKey = null;
        try {
            send(waitingConnection.getOutputStream(), connect());
        } catch (IOException gone) {
            // The app closed the connection meanwhile.
        }
        return true;
    }

    public void close() throws IOException {
        listener.close();
    }

    private void serve(Socket socket) {
        byte[] token = new byte[20];
        boolean connected = false;
        PublicKey offered = null;
        int streams = 0;
        try (Socket client = socket) {
            client.setTcpNoDelay(true); // As adbd sets it: no packet waits for an earlier one's ACK.
            DataInputStream input = new DataInputStream(client.getInputStream());
            OutputStream output = client.getOutputStream();
            while (true) {
                Message message = new Message(input);
                if (message.command == AdbProtocol.CMD_CNXN) {
                    random.nextBytes(token);
                    send(output, AdbProtocol.generateAuth(AdbProtocol.AUTH_TYPE_TOKEN, token));
                } else if (message.command == AdbProtocol.CMD_AUTH && message.arg0 == AdbProtocol.AUTH_TYPE_SIGNATURE) {
                    connected = signedByAllowedKey(token, message.payload);
                    if (!connected) random.nextBytes(token);
                    send(output, connected ? connect() : AdbProtocol.generateAuth(AdbProtocol.AUTH_TYPE_TOKEN, token));
                } else if (message.command == AdbProtocol.CMD_AUTH && message.arg0 == AdbProtocol.AUTH_TYPE_RSA_PUBLIC) {
                    offered = publicKey(message.payload);
                    synchronized (this) {
                        waitingKey = offered;
                        waitingConnection = socket;
                    }
                    String[] name = new String(message.payload, StandardCharsets.UTF_8).trim().split(" ");
                    System.out.println("adbd: debugging key " + name[name.length - 1] + " is waiting; type allow");
                } else if (message.command == AdbProtocol.CMD_OPEN && (connected || allowed.contains(offered))) {
                    String service = new String(message.payload, StandardCharsets.UTF_8).replace("\0", "");
                    int local = ++streams;
                    send(output, AdbProtocol.generateReady(local, message.arg0));
                    // Only shell: services produce output here, and the whole command runs before
                    // any of its output is sent, whereas adbd forwards a shell's output as the
                    // process writes it.
                    if (service.startsWith("shell:")) {
                        byte[] result = shell(service.substring(6)).getBytes(StandardCharsets.UTF_8);
                        for (int start = 0; start < result.length; start += AdbProtocol.CONNECT_MAXDATA) {
                            send(output, AdbProtocol.generateWrite(local, message.arg0, Arrays.copyOfRange(result,
                                    start, Math.min(result.length, start + AdbProtocol.CONNECT_MAXDATA))));
                            // Flow control: the next packet, the close too, waits for the app's OKAY.
                            while (new Message(input).command != AdbProtocol.CMD_OKAY) { }
                        }
                    }
                    // A shell closes a moment after its output, as its process ends. adblib's AdbStream
                    // can drop the last packet, or wait forever, when the close lands while its reader
                    // takes that packet.
                    Thread.sleep(100);
                    send(output, AdbProtocol.generateClose(local, message.arg0));
                }
            }
        } catch (Exception ended) {
            // The app closed the connection, and with it any key it offered stops waiting.
            synchronized (this) {
                if (waitingConnection == socket) waitingKey = null;
            }
        }
    }

    /** One message from the app; AdbProtocol's own reader is not public. */
    private static final class Message {
        final int command;
        final int arg0;
        final byte[] payload;

        /**
         * Only the command, arg0 and payload length are used; arg1 is skipped and the checksum and
         * magic words are never read, whereas adbd drops a message whose magic does not match its
         * command.
         */
        Message(DataInputStream input) throws IOException {
            byte[] header = new byte[AdbProtocol.ADB_HEADER_LENGTH];
            input.readFully(header);
            ByteBuffer fields = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            command = fields.getInt();
            arg0 = fields.getInt();
            fields.getInt();
            payload = new byte[fields.getInt()];
            input.readFully(payload);
        }
    }

    private static byte[] connect() {
        // The banner ends right after device:: with no device properties, unlike a real device,
        // which lists its product properties and features there.
        return AdbProtocol.generateMessage(AdbProtocol.CMD_CNXN, AdbProtocol.CONNECT_VERSION,
                AdbProtocol.CONNECT_MAXDATA, "device::\0".getBytes(StandardCharsets.UTF_8));
    }

    private static void send(OutputStream output, byte[] message) throws IOException {
        synchronized (output) {
            output.write(message);
            output.flush();
        }
    }

    private boolean signedByAllowedKey(byte[] token, byte[] signature) throws Exception {
        for (PublicKey key : allowed) {
            Signature check = Signature.getInstance("NONEwithRSA");
            check.initVerify(key);
            check.update(SHA1_DIGEST_INFO);
            check.update(token);
            if (check.verify(signature)) return true;
        }
        return false;
    }

    /**
     * ADB's public-key format: base64 of the modulus length in words, n0inv, the modulus and
     * R^2 mod n as little-endian words, and the exponent; then a space and the key's name.
     */
    private static PublicKey publicKey(byte[] payload) throws Exception {
        String text = new String(payload, StandardCharsets.UTF_8).trim();
        ByteBuffer key = ByteBuffer.wrap(Base64.getDecoder().decode(text.split("[ \\x00]")[0]))
                .order(ByteOrder.LITTLE_ENDIAN);
        byte[] modulus = new byte[key.getInt() * 4];
        key.getInt();
        for (int i = modulus.length - 1; i >= 0; i--) modulus[i] = key.get();
        key.position(key.position() + modulus.length);
        return KeyFactory.getInstance("RSA").generatePublic(
                new RSAPublicKeySpec(new BigInteger(1, modulus), BigInteger.valueOf(key.getInt())));
    }

    /** Runs a line of single-quoted words and `;`, with $? expanding to the last exit code. */
    private static String shell(String line) {
        StringBuilder output = new StringBuilder();
        List<String> words = new ArrayList<>();
        StringBuilder word = null;
        int status = 0;
        for (int i = 0; i <= line.length(); i++) {
            char c = i < line.length() ? line.charAt(i) : ';';
            if (c == ' ' || c == ';') {
                if (word != null) words.add(word.toString());
                word = null;
                if (c == ';' && !words.isEmpty()) {
                    status = run(words, output);
                    words = new ArrayList<>();
                }
                continue;
            }
            if (word == null) word = new StringBuilder();
            if (c == '\'') {
                int end = line.indexOf('\'', i + 1);
                if (end < 0) return "/system/bin/sh: syntax error: unterminated quoted string\n";
                word.append(line, i + 1, end);
                i = end;
            } else if (c == '\\' && i + 1 < line.length()) {
                word.append(line.charAt(++i));
            } else if (line.startsWith("$?", i)) {
                word.append(status);
                i++;
            } else {
                word.append(c);
            }
        }
        return output.toString();
    }

    private static int run(List<String> words, StringBuilder output) {
        switch (words.get(0)) {
            case "echo":
                output.append(String.join(" ", words.subList(1, words.size()))).append('\n');
                return 0;
            case "/system/bin/id":
                // A fixed line, whereas the device's id also prints the groups and the SELinux
                // context.
                output.append("uid=2000(shell) gid=2000(shell)\n");
                return 0;
            case "/system/bin/cmd":
                if (words.size() > 1 && words.get(1).equals("package")) return pm(words.subList(2, words.size()), output);
                output.append("Can't find service: ").append(words.size() > 1 ? words.get(1) : "").append('\n');
                return 20;
            case "/system/bin/pm":
                return pm(words.subList(1, words.size()), output);
            case "/system/bin/logcat":
                return logcat(words, output);
            default:
                output.append("/system/bin/sh: ").append(words.get(0)).append(": not found\n");
                return 127;
        }
    }

    /** The package commands, acting for user 0's package manager. */
    private static int pm(List<String> arguments, StringBuilder output) {
        PackageManager manager = RuntimeEnvironment.getApplication().getPackageManager();
        String verb = arguments.isEmpty() ? "help" : arguments.get(0);
        if (verb.equals("help")) {
            output.append("Package manager (package) commands:\n  list packages [--user USER_ID]\n"
                    + "  uninstall [-k] [--user USER_ID] PACKAGE\n  enable [--user USER_ID] PACKAGE\n"
                    + "  disable-user [--user USER_ID] PACKAGE\n  install-existing [--user USER_ID] PACKAGE\n");
            return 0;
        }
        if (verb.equals("list") && arguments.size() > 1 && arguments.get(1).equals("packages")) {
            for (PackageInfo info : manager.getInstalledPackages(PackageManager.MATCH_DISABLED_COMPONENTS)) {
                output.append("package:").append(info.packageName).append('\n');
            }
            return 0;
        }
        if (!Arrays.asList("disable-user", "enable", "uninstall", "install-existing").contains(verb)) {
            output.append("Unknown command: ").append(verb).append('\n');
            return 1;
        }
        // The package is simply the last word, and --user and -k are ignored: changes act on user
        // 0, and uninstall only clears FLAG_INSTALLED, whereas pm honours the user and, with -k,
        // keeps the app's data and cache.
        String name = arguments.get(arguments.size() - 1);
        PackageInfo info = shadowOf(manager).getInternalMutablePackageInfo(name);
        if (info == null || info.applicationInfo == null) {
            output.append("Error: Unknown package: ").append(name).append('\n');
            return 1;
        }
        if (verb.equals("disable-user") || verb.equals("enable")) {
            boolean enable = verb.equals("enable");
            manager.setApplicationEnabledSetting(name, enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                    : PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, 0);
            output.append("Package ").append(name).append(" new state: ")
                    .append(enable ? "enabled" : "disabled-user").append('\n');
        } else if (verb.equals("uninstall")) {
            info.applicationInfo.flags &= ~ApplicationInfo.FLAG_INSTALLED;
            output.append("Success\n");
        } else {
            info.applicationInfo.flags |= ApplicationInfo.FLAG_INSTALLED;
            output.append("Package ").append(name).append(" installed for user: 0\n");
        }
        return 0;
    }

    /** logcat -d: the recorded lines whose tag and level pass the TAG:LEVEL filters, the last -t. */
    private static int logcat(List<String> arguments, StringBuilder output) {
        Map<String, Integer> filters = new HashMap<>();
        int count = Integer.MAX_VALUE;
        for (int i = 1; i < arguments.size(); i++) {
            String argument = arguments.get(i);
            if (argument.equals("-t")) count = Integer.parseInt(arguments.get(++i));
            else if (argument.equals("-v")) i++;
            else if (argument.contains(":")) {
                String[] filter = argument.split(":", 2);
                filters.put(filter[0], "VDIWEFS".indexOf(filter[1].charAt(0)) + 2);
            }
        }
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.type < filters.getOrDefault(item.tag, filters.getOrDefault("*", 2))) continue;
            lines.add("VDIWEF".charAt(item.type - 2) + " " + item.tag + ": " + item.msg);
        }
        for (String text : lines.subList(Math.max(0, lines.size() - count), lines.size())) {
            output.append(text).append('\n');
        }
        return 0;
    }
}
