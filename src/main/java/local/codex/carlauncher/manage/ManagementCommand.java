/*
 * Describes one management action as a fixed operation code, package name and user id, validated
 * on construction, and turns it into an argument list for a fixed system binary. arguments() feeds
 * direct process launches, while shell() quotes the same list into one shell string.
 */
package local.codex.carlauncher.manage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A closed system-management protocol. UI strings are never interpreted as shell commands.
 */
public final class ManagementCommand {
    /**
     * The order matters: operations 1 to 4 take a package name, and callers test the range DISABLE
     * to RESTORE.
     */
    public static final int PROBE = 0;
    public static final int DISABLE = 1;
    public static final int ENABLE = 2;
    public static final int REMOVE = 3;
    public static final int RESTORE = 4;
    public static final int INSTALLED = 5;
    public static final int CAPABILITIES = 6;
    public static final int LOGS = 7;

    public final int operation;
    public final String packageName;
    public final int user;

    public ManagementCommand(int operation, String packageName, int user) {
        // For example, user 1000 or operation 8 both fail here.
        if (operation < PROBE || operation > LOGS || user < 0 || user > 999) {
            throw new IllegalArgumentException("Invalid operation");
        }
        // Package names must start with a letter and have at least one dot-separated segment:
        // com.example.app passes, while app or com.x;rm fails. Other operations do not validate or
        // use a name.
        if (operation >= DISABLE && operation <= RESTORE
                && (packageName == null || !packageName.matches("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z0-9_]+)+"))) {
            throw new IllegalArgumentException("Invalid package name");
        }
        this.operation = operation;
        this.packageName = packageName;
        this.user = user;
    }

    public List<String> arguments() {
        if (operation == PROBE) {
            return Arrays.asList("/system/bin/id");
        }
        if (operation == CAPABILITIES) {
            return Arrays.asList("/system/bin/cmd", "package", "help");
        }
        if (operation == LOGS) {
            return Arrays.asList("/system/bin/logcat", "-d", "-t", "200", "-v", "threadtime",
                    "CarAssist:I", "CarLifeProbe:I", "CarLifeTiming:I", "AndroidRuntime:E", "*:S");
        }
        // For example, DISABLE for com.example.app and user 0 yields pm disable-user --user 0
        // com.example.app.
        List<String> result = new ArrayList<>();
        if (operation == RESTORE) {
            result.addAll(Arrays.asList("/system/bin/cmd", "package", "install-existing",
                    "--user", String.valueOf(user), packageName));
            return result;
        }
        result.add("/system/bin/pm");
        switch (operation) {
            case DISABLE:
                result.add("disable-user");
                break;
            case ENABLE:
                result.add("enable");
                break;
            case REMOVE:
                result.addAll(Arrays.asList("uninstall", "-k"));
                break;
            case INSTALLED:
                result.addAll(Arrays.asList("list", "packages"));
                break;
            default:
                throw new IllegalArgumentException("Unsupported operation");
        }
        result.addAll(Arrays.asList("--user", String.valueOf(user)));
        // INSTALLED lists all packages for the user, so no name is appended.
        if (operation != INSTALLED) {
            result.add(packageName);
        }
        return result;
    }

    public String shell() {
        StringBuilder value = new StringBuilder();
        for (String part : arguments()) {
            if (value.length() != 0) {
                value.append(' ');
            }
            // Each argument is wrapped in single quotes and every embedded quote becomes '\'', so
            // it's becomes 'it'\''s' and the shell sees exactly one word.
            value.append('\'').append(part.replace("'", "'\\''")).append('\'');
        }
        return value.toString();
    }
}
