package local.codex.carlauncher.manage;

/** The exit code and captured output of one management command. */
public final class CommandResult {
    public final int exitCode;
    public final String output;

    public CommandResult(int exitCode, String output) {
        this.exitCode = exitCode;
        this.output = output;
    }

    public boolean succeeded() {
        return exitCode == 0;
    }
}
