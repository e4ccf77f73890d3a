/*
 * Provides the single screen where the user starts, resumes or ends an assist session run by
 * AssistService, enables app management and confirms a desktop install. What it shows comes from
 * the "session" SharedPreferences (active, claimed, code, status, management, pending) and from
 * AssistService.live, and a tick runnable re-renders every second while the activity is started.
 * Buttons only forward to the live service or start it. onActivityResult routes the
 * unknown-sources, install and helper results back into the install flow, the helper launch or the
 * service.
 */
package local.codex.carassist;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;

import local.codex.carlauncher.manage.CompatHelper;

public final class MainActivity extends Activity {
    /**
     * Request code for the unknown-sources settings screen; onActivityResult retries the install
     * when it returns.
     */
    private static final int SOURCES = 810;
    /**
     * Request code for the installer, whose return is reported to the service.
     */
    private static final int INSTALL = 811;
    /**
     * A main-looper handler, so tick updates views on the UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private SharedPreferences prefs;
    private TextView code, connection, management, heading;
    private Button start, authorize, install, stop;
    /**
     * Re-posts itself after each render, which gives a one-second polling loop over prefs and the
     * service. onStart starts it and onStop removes it, so it runs only while the activity is
     * started.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            render();
            main.postDelayed(this, 1000);
        }
    };

    /**
     * The whole view tree is built in code: a vertical page holds a title, a guide, a two-pane row
     * and a footer. The left pane is the session card with weight 1.15 and the right pane is the
     * action buttons with weight 1.
     */
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        prefs = getSharedPreferences("session", MODE_PRIVATE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        LinearLayout page = column();
        page.setPadding(dp(24), dp(18), dp(24), dp(18));
        page.setBackgroundColor(0xFFF2F5FA);
        page.addView(text("车机调试助手", 26, 0xFF172338, true));
        TextView guide = text("将协助码发给维护人员，保留此页面或切换到需要检查的应用。", 15,
                0xFF536176, false);
        LinearLayout.LayoutParams guideParameters =
                new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        guideParameters.setMargins(0, dp(6), 0, dp(18));
        page.addView(guide, guideParameters);
        LinearLayout content = new LinearLayout(this);
        // A height of 0 with weight 1 makes the row take all the height left between the guide and
        // the footer.
        page.addView(content, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        ScrollView left = new ScrollView(this);
        left.setFillViewport(true);
        LinearLayout.LayoutParams leftParameters =
                new LinearLayout.LayoutParams(0, MATCH_PARENT, 1.15f);
        leftParameters.rightMargin = dp(18);
        content.addView(left, leftParameters);
        LinearLayout session = column();
        session.setPadding(dp(24), dp(20), dp(24), dp(20));
        session.setBackground(surface());
        left.addView(session);

        session.addView(heading = text("准备开始远程协助", 19, 0xFF172338, true));
        // Placeholder shown until render finds an eight-character code in prefs.
        code = text("— — — —", 48, 0xFF2563D9, true);
        code.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        LinearLayout.LayoutParams codeParameters =
                new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        codeParameters.setMargins(0, dp(10), 0, dp(10));
        session.addView(code, codeParameters);
        connection = text("开始后会显示本次协助码", 18, 0xFF172338, false);
        session.addView(connection);
        management = text("未启用预装管理", 14, 0xFF536176, false);
        LinearLayout.LayoutParams managementParameters =
                new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        managementParameters.topMargin = dp(14);
        session.addView(management, managementParameters);
        TextView notice = text("开始即允许维护人员读取设备与应用信息、相关诊断日志，并下发桌面安装。预装管理需要另行启用。协助最长 2 小时，可随时结束。", 13, 0xFF536176, false);
        LinearLayout.LayoutParams noticeParameters =
                new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        noticeParameters.topMargin = dp(20);
        session.addView(notice, noticeParameters);

        ScrollView scroll = new ScrollView(this);
        content.addView(scroll, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
        LinearLayout actions = column();
        scroll.addView(actions);

        // From API 26, startForegroundService is needed to start a service from the app that will
        // then run in the foreground. The immediate render only reflects the live service; values
        // the service later writes to prefs appear on the next tick.
        actions.addView(start = button("同意并开始协助", true, () -> {
            Intent intent = new Intent(this, AssistService.class).setAction(AssistService.START);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(intent);
            else startService(intent);
            render();
        }), actionParams());
        // Does nothing when no service instance is live.
        actions.addView(authorize = button("启用应用管理", false, () -> {
            AssistService service = AssistService.live.get();
            if (service != null) service.enableManagement(this);
        }), actionParams());
        actions.addView(install = button("确认安装桌面", true, this::installDesktop),
                actionParams());
        // With no live service, the session keys are cleared here so the screen leaves the active
        // state. Other keys such as status and claimed are left as they are.
        actions.addView(stop = button("结束本次协助", false, () -> {
            AssistService service = AssistService.live.get();
            if (service != null) service.finishSession(true);
            else prefs.edit().putBoolean("active", false).remove("token").remove("code").remove("pending").apply();
            render();
        }), actionParams());
        // When no activity handles the settings intent, startActivity throws
        // ActivityNotFoundException, a RuntimeException, so the user gets a toast instead of a
        // crash.
        actions.addView(button("打开默认桌面设置", false, () -> {
            try {
                startActivity(new Intent(Settings.ACTION_HOME_SETTINGS));
            } catch (RuntimeException ignored) {
                toast("此系统没有提供默认桌面入口");
            }
        }), actionParams());

        TextView footer = text(Build.MANUFACTURER + " " + Build.MODEL + " · Android "
                + Build.VERSION.RELEASE + " · 助手 " + BuildConfig.VERSION_NAME, 12,
                0xFF536176, false);
        LinearLayout.LayoutParams footerParameters =
                new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        footerParameters.topMargin = dp(12);
        page.addView(footer, footerParameters);
        setContentView(page);
    }

    /**
     * Recomputes every widget from prefs and the live service, and is called on each tick and
     * after button actions.
     */
    private void render() {
        boolean active = prefs.getBoolean("active", false);
        AssistService service = AssistService.live.get();
        String assistCode = prefs.getString("code", "");
        // Only an eight-character code is split for reading, so "ABCD1234" shows as "ABCD 1234".
        // Any other length, including empty, shows the dashes.
        code.setText(assistCode.length() == 8
                ? assistCode.substring(0, 4) + " " + assistCode.substring(4) : "— — — —");
        heading.setText(active
                ? (prefs.getBoolean("claimed", false) ? "维护人员已接入" : "本次协助码")
                : "准备开始远程协助");
        connection.setText(prefs.getString("status", "开始后会显示本次协助码"));
        management.setText(active ? prefs.getString("management", "正在检查授权方式…")
                : "结束后停止接收任务。再次协助需重新开始。");
        // Start is hidden while active and disabled while a service instance still lives. After
        // stop, active is false while the service may still exist, so the button shows "正在结束连接…"
        // disabled until the service is gone. A leftover code turns it into "继续本次协助".
        start.setVisibility(active ? View.GONE : View.VISIBLE);
        start.setEnabled(service == null);
        start.setText(!active && service != null ? "正在结束连接…"
                : (assistCode.isEmpty() ? "同意并开始协助" : "继续本次协助"));
        stop.setVisibility(active ? View.VISIBLE : View.GONE);
        authorize.setVisibility(active ? View.VISIBLE : View.GONE);
        // Enabled only when a service exists and management is neither busy nor already ready,
        // which prevents a second authorization from starting.
        authorize.setEnabled(service != null && !service.management.busy()
                && !service.management.ready());
        authorize.setText(service != null && service.management.ready()
                ? "应用管理已启用" : "启用应用管理");
        // The install button shows only when a session is active and a pending entry is stored.
        install.setVisibility(active && !prefs.getString("pending", "").isEmpty()
                ? View.VISIBLE : View.GONE);
    }

    /**
     * Checks run in order: a live service, a pending file, then on API 26+ the permission to
     * install unknown apps. Without that permission the user is sent to settings and the method
     * returns, and onActivityResult calls it again if access was granted.
     */
    private void installDesktop() {
        AssistService service = AssistService.live.get();
        if (service == null) {
            toast("请先恢复本次协助");
            return;
        }
        try {
            File pending = service.pendingFile();
            if (pending == null) {
                toast("安装任务已失效，请维护人员重新下发");
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    && !getPackageManager().canRequestPackageInstalls()) {
                startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + getPackageName())), SOURCES);
                return;
            }
            // FileProvider.getUriForFile throws when the file is not under a path configured for
            // that authority, which lands in the catch below. The read-grant flag lets the
            // installer open the content URI, and EXTRA_RETURN_RESULT asks the installer to return
            // a result for the INSTALL request.
            Intent install = new Intent(Intent.ACTION_INSTALL_PACKAGE)
                    .setDataAndType(FileProvider.getUriForFile(this,
                            getPackageName() + ".files", pending),
                            "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    .putExtra(Intent.EXTRA_RETURN_RESULT, true);
            startActivityForResult(install, INSTALL);
        } catch (Exception ex) {
            toast("无法打开安装确认，请将此提示告诉维护人员");
        }
    }

    /**
     * Each request code is handled independently. The SOURCES and 752 codes both re-check install
     * permission before continuing. 751 continues only on RESULT_OK, and 753 passes the helper's
     * outcome and any message on to the management object.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AssistService service = AssistService.live.get();
        if (requestCode == SOURCES && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || getPackageManager().canRequestPackageInstalls())) installDesktop();
        else if (requestCode == SOURCES) toast("未允许安装，可稍后再次确认");
        // Reported for every result code, including cancel, so the service learns that the
        // installer screen has closed.
        if (requestCode == INSTALL && service != null) service.installationReturned();
        // Request codes 751-753 come from the compatibility helper flow
        if (requestCode == 752
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || getPackageManager().canRequestPackageInstalls())) helper();
        if (requestCode == 751 && resultCode == RESULT_OK) helper();
        // If the service is gone by the time the helper returns, its result is dropped without a
        // message.
        if (requestCode == 753 && service != null) {
            if (data != null && data.getStringExtra("message") != null) {
                toast(data.getStringExtra("message"));
            }
            service.management.helperReturned(resultCode == RESULT_OK);
        }
    }

    /**
     * Any failure to launch the compatibility helper is reduced to a toast, leaving basic
     * diagnostics usable.
     */
    private void helper() {
        try {
            CompatHelper.launch(this);
        } catch (Exception failure) {
            toast("此系统暂不支持该授权方式，仍可继续基础诊断");
        }
    }

    @Override protected void onStart() {
        super.onStart();
        // Posted rather than run directly, so the first render happens on the next main-loop pass
        // and then repeats each second.
        main.post(tick);
    }

    @Override protected void onStop() {
        // Removing the callback stops the re-post chain, so no renders run while the activity is
        // stopped.
        main.removeCallbacks(tick);
        super.onStop();
    }

    /**
     * Each button gets its own drawable from surface(), so filling a primary button blue does not
     * affect the others.
     */
    private Button button(String label, boolean primary, Runnable action) {
        Button result = new Button(this);
        result.setText(label);
        result.setTextSize(18);
        result.setAllCaps(false);
        result.setMinHeight(dp(52));
        GradientDrawable drawable = surface();
        if (primary) drawable.setColor(0xFF2563D9);
        result.setBackground(drawable);
        result.setTextColor(primary ? 0xFFFFFFFF : 0xFF172338);
        result.setOnClickListener(view -> action.run());
        return result;
    }

    private LinearLayout.LayoutParams actionParams() {
        // Action buttons fill the width at a fixed 56dp height with a 12dp gap below.
        LinearLayout.LayoutParams result = new LinearLayout.LayoutParams(MATCH_PARENT, dp(56));
        result.bottomMargin = dp(12);
        return result;
    }

    private LinearLayout column() {
        LinearLayout result = new LinearLayout(this);
        result.setOrientation(LinearLayout.VERTICAL);
        return result;
    }

    private TextView text(String value, int size, int color, boolean bold) {
        TextView result = new TextView(this);
        result.setText(value);
        result.setTextSize(size);
        result.setTextColor(color);
        if (bold) result.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return result;
    }

    private GradientDrawable surface() {
        GradientDrawable result = new GradientDrawable();
        result.setColor(0xFFFFFFFF);
        result.setCornerRadius(dp(14));
        return result;
    }

    private int dp(int value) {
        // Converts dp to pixels with rounding; at density 1.5, dp(24) gives 36.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void toast(String value) {
        Toast.makeText(this, value, Toast.LENGTH_LONG).show();
    }
}
