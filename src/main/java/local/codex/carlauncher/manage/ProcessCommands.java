/*
 * Launches a command with stderr merged into stdout, collects output on a daemon thread and polls
 * the process until it exits or the deadline passes. Timeouts, output over 128 KiB and read errors
 * all surface as IOException instead of a partial result.
 */
package local.codex.carlauncher.manage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/** Runs a fixed command with a time limit and a cap on the captured output. */
public final class ProcessCommands {
    private ProcessCommands() {
    }

    public static CommandResult run(List<String> command, int seconds) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        AtomicBoolean overflow = new AtomicBoolean();
        Thread reader = new Thread(() -> {
            try (InputStream stream = process.getInputStream()) {
                byte[] buffer = new byte[4096];
                int count;
                while ((count = stream.read(buffer)) >= 0) {
                    // 131072 bytes is 128 KiB; the chunk that would pass it is dropped and the
                    // process killed.
                    if (output.size() + count > 131072) {
                        overflow.set(true);
                        process.destroy();
                        break;
                    }
                    output.write(buffer, 0, count);
                }
            } catch (Exception ignored) {
                // A read error is flagged the same way as overflow, so truncated output is never
                // returned.
                overflow.set(true);
            }
        }, "management-output");
        reader.setDaemon(true);
        reader.start();
        try {
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
            while (true) {
                try {
                    // exitValue throws while the process is still running, so this polls every 50
                    // ms.
                    process.exitValue();
                    break;
                } catch (IllegalThreadStateException ignored) {
                }
                if (System.nanoTime() >= deadline) {
                    throw new IOException("操作超时，请查看应用状态后再决定是否重试");
                }
                Thread.sleep(50);
            }
            // Waits briefly for the reader to drain the tail of the output after exit.
            reader.join(1000);
            if (reader.isAlive() || overflow.get()) {
                throw new IOException("操作结果未能读完，请查看应用状态后再操作");
            }
            return new CommandResult(process.exitValue(), output.toString("UTF-8"));
        } finally {
            // Runs on every path, including timeout; closing the stream also unblocks the reader
            // if it is still waiting.
            process.destroy();
            try {
                process.getInputStream().close();
            } catch (Exception ignored) {
            }
        }
    }
}
