/*
 * Runs each command as one quoted shell string through su with a 25-second limit. installed only
 * checks four fixed su paths for execute permission, while ready uses id to confirm the shell
 * really runs as uid 0.
 */
package local.codex.carlauncher.manage;

import java.io.File;
import java.util.Arrays;

public final class RootBackend implements ManagementBackend {
    @Override
    public String name() {
        return "Root 授权";
    }

    @Override
    public CommandResult execute(ManagementCommand command) throws Exception {
        return ProcessCommands.run(Arrays.asList("su", "-c", command.shell()), 25);
    }

    public boolean ready() throws Exception {
        // The probe passes user 0; PROBE's argument list does not use the user.
        CommandResult result = execute(new ManagementCommand(ManagementCommand.PROBE, null, 0));
        return result.succeeded() && result.output.contains("uid=0(");
    }

    public static boolean installed() {
        String[] candidates = {"/system/xbin/su", "/system/bin/su", "/sbin/su", "/su/bin/su"};
        for (String candidate : candidates) {
            if (new File(candidate).canExecute()) {
                return true;
            }
        }
        return false;
    }
}
