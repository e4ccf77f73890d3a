/*
 * Runs in the separate process that ShizukuBackend binds, carries out one ManagementCommand per
 * call and answers with a JSON string holding exit and output. It refuses to work unless its own
 * uid is 0 or 2000. Any failure, including validation, becomes exit -1 with the exception message.
 */
package local.codex.carlauncher.manage;

import android.content.Context;

import org.json.JSONObject;

public final class ManagementUserService extends IManagementBridge.Stub {
    public ManagementUserService() {
    }

    public ManagementUserService(Context context) {
    }

    @Override
    public int uid() {
        return android.os.Process.myUid();
    }

    @Override
    public String execute(int operation, String packageName, int user) {
        JSONObject result = new JSONObject();
        try {
            if (android.os.Process.myUid() != 0 && android.os.Process.myUid() != 2000) {
                throw new SecurityException("授权身份不支持管理系统应用");
            }
            // Uses a fixed name as ownPackage, so that package and the usual protected names are
            // refused here as well as in the caller.
            if (operation >= ManagementCommand.DISABLE
                    && operation <= ManagementCommand.RESTORE
                    && PackageProtection.protectedName(packageName, "local.codex.carassist")) {
                throw new SecurityException("受保护组件不可修改");
            }
            ManagementCommand command = new ManagementCommand(operation, packageName, user);
            // Limited to 20 seconds, shorter than the root path's 25.
            CommandResult value = ProcessCommands.run(command.arguments(), 20);
            result.put("exit", value.exitCode);
            result.put("output", value.output);
        } catch (Exception exception) {
            try {
                result.put("exit", -1);
                result.put("output", exception.getMessage());
            } catch (Exception ignored) {
            }
        }
        return result.toString();
    }

    @Override
    public void destroy() {
        // Ends the whole service process.
        System.exit(0);
    }
}
