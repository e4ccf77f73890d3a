/*
 * Starts the app for a person: the assist-server stand-in on loopback, the carassist.server setting
 * pointed at it, and MainActivity under Robolectric (the Android host here) with the main looper
 * and clock advancing in real time. Typed lines act for the owner and the maintainer; see README.
 */
package local.codex.carassist.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import local.codex.carassist.AssistService;
import local.codex.carassist.BuildConfig;
import local.codex.carassist.MainActivity;

import okhttp3.mockwebserver.MockWebServer;
import okio.ByteString;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public final class Host {
    private MainActivity activity;
    private int installed;
    private ServiceController<AssistService> service;
    private Adbd adbd;
    /** The last activity the app started for a result, until the owner leaves it. */
    private ShadowActivity.IntentForResult forResult;

    public static void main(String[] arguments) {
        System.exit(new JUnitCore().run(Host.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        File downloads = new File(System.getProperty("downloads", "target/downloads"));
        downloads.mkdirs();
        AssistServer server = new AssistServer(downloads);
        loopback().setDispatcher(server);
        System.out.println("stand-in server at " + BuildConfig.SERVER + ", downloads from " + downloads);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader input = new BufferedReader(new InputStreamReader(System.in, "UTF-8"))) {
                for (String line; (line = input.readLine()) != null; ) lines.add(line);
            } catch (Exception ignored) {
            }
            lines.add("quit");
        });
        reader.setDaemon(true);
        reader.start();
        System.out.println("commands: screen | tap <label> | app <package> <label> [system] [launcher]"
                + " | claim | task <kind> [<package> | <json> | <download file>] | list | reconcile | end"
                + " | adbd | allow | back ok|cancel [message] | quit");
        long last = System.currentTimeMillis();
        while (true) {
            String line = lines.poll(50, TimeUnit.MILLISECONDS);
            long now = System.currentTimeMillis();
            // Posted work runs only here, between polls of 50 ms or more, so the main looper and
            // clock move in steps, whereas a device's main thread runs posted work as soon as it
            // is free.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            service = services(service);
            started();
            if (line == null || line.trim().isEmpty()) continue;
            String[] words = line.trim().split("\\s+", 3);
            try {
                switch (words[0]) {
                    case "quit": return;
                    case "screen": screen(activity.getWindow().getDecorView()); break;
                    case "tap": tap(line.trim().substring(4).trim()); break;
                    case "app":
                        List<String> app = Arrays.asList(line.trim().split("\\s+"));
                        install(app.get(1), app.size() > 2 ? app.get(2) : app.get(1), 10100 + installed++,
                                app.contains("system"), app.contains("launcher"));
                        System.out.println("installed " + app.get(1));
                        break;
                    case "claim": server.claim(); break;
                    case "task": System.out.println("task " + server.task(words[1], payload(words, downloads))); break;
                    case "list": System.out.print(server.list()); break;
                    case "reconcile": server.reconcile(); break;
                    case "end": server.end(); break;
                    case "adbd":
                        if (adbd == null) adbd = new Adbd();
                        System.out.println("adbd listening on 127.0.0.1:5555");
                        break;
                    case "allow":
                        System.out.println(adbd != null && adbd.allow() ? "debugging key allowed" : "no debugging key is waiting");
                        break;
                    case "back": back(words.length > 1 && words[1].equals("ok"), words.length > 2 ? words[2] : null); break;
                    default: System.out.println("unknown command");
                }
            } catch (Exception failure) {
                System.out.println("failed: " + failure);
            }
        }
    }

    /** Starts a server on a free loopback port and points the carassist.server setting at it. */
    public static MockWebServer loopback() throws IOException {
        MockWebServer web = new MockWebServer();
        web.start(InetAddress.getLoopbackAddress(), 0);
        String url = web.url("/").toString();
        System.setProperty("carassist.server", url.substring(0, url.length() - 1));
        return web;
    }

    /**
     * Runs the service the app starts, as Android would, and destroys it once it stopped itself;
     * returns the running one.
     */
    public static ServiceController<AssistService> services(ServiceController<AssistService> service) {
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (service == null) service = Robolectric.buildService(AssistService.class, intent).create();
            // Every start passes flags 0 and start id 1, whereas Android gives each start of a
            // running service a new, higher start id.
            service.withIntent(intent).startCommand(0, 1);
        }
        // Android destroys a service by itself after stopSelf; here the destroy waits until this
        // check runs on a later poll.
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            return null;
        }
        return service;
    }

    private void screen(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof Button) {
            System.out.println("[" + ((Button) view).getText() + "]" + (view.isEnabled() ? "" : " (disabled)"));
        } else if (view instanceof TextView) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) screen(((ViewGroup) view).getChildAt(i));
        }
    }

    private void tap(String label) {
        Button button = find(activity.getWindow().getDecorView(), label);
        if (button == null) {
            System.out.println("no visible button " + label);
            return;
        }
        printingToast(() -> {
            button.performClick();
            shadowOf(Looper.getMainLooper()).idle();
        });
    }

    /**
     * The owner leaves the last screen started for a result, as the system returns it; leaving the
     * install-sources screen with ok means the owner allowed this app to install.
     */
    private void back(boolean ok, String message) {
        ShadowActivity.IntentForResult left = forResult;
        if (left == null) {
            System.out.println("no activity is waiting for a result");
            return;
        }
        forResult = null;
        if (Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(left.intent.getAction())) {
            shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(ok);
        }
        printingToast(() -> shadowOf(activity).receiveResult(left.intent,
                ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                message == null ? null : new Intent().putExtra("message", message)));
    }

    /** Runs what the owner does, printing the toast it shows, if any. */
    private static void printingToast(Runnable action) {
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        action.run();
        if (ShadowToast.getTextOfLatestToast() != toast) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
    }

    /** Prints the activities the app started; `back` returns the last one started for a result. */
    private void started() {
        for (ShadowActivity.IntentForResult next; (next = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            forResult = next;
            System.out.println("app starts for result " + next.requestCode + ": " + next.intent);
        }
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (forResult == null || next != forResult.intent) System.out.println("app starts: " + next);
        }
    }

    private Button find(View view, String label) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof Button && label.contentEquals(((Button) view).getText())) return (Button) view;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = find(((ViewGroup) view).getChildAt(i), label);
            if (found != null) return found;
        }
        return null;
    }

    /** Adds an installed app to the device's package manager. */
    public static void install(String name, String label, int uid, boolean system, boolean launcher) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.name = label;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.uid = uid;
        info.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED | (system ? ApplicationInfo.FLAG_SYSTEM : 0);
        ShadowPackageManager manager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        manager.installPackage(info);
        if (launcher) {
            ComponentName entry = new ComponentName(name, name + ".Main");
            manager.addActivityIfNotPresent(entry);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            manager.addIntentFilterForActivity(entry, filter);
        }
    }

    /** A JSON payload as typed, {"package": name}, or an install artifact for a downloadable file. */
    private static JSONObject payload(String[] words, File downloads) throws Exception {
        if (words.length < 3) return new JSONObject();
        if (words[2].startsWith("{")) return new JSONObject(words[2]);
        File file = new File(downloads, words[2]);
        if (!words[1].equals("install") || !file.isFile()) return new JSONObject().put("package", words[2]);
        String sha256 = ByteString.of(Files.readAllBytes(file.toPath())).sha256().hex();
        return new JSONObject().put("artifact", new JSONObject().put("package", "local.codex.carhome.portable")
                .put("certificate", BuildConfig.PUBLISHER).put("file", file.getName())
                .put("sha256", sha256).put("bytes", file.length()).put("version", "1.0"));
    }
}
