/*
 * Runs real processes through ProcessCommands.run to check the exit code, the merged output, and
 * the two failure messages for running too long and for printing too much.
 */
package local.codex.carlauncher.manage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

public class ProcessCommandsTest {
    @Test
    public void exitCodeAndMergedOutput() throws Exception {
        // stderr lands in the same output after stdout, and exit code 3 makes succeeded() false.
        CommandResult result = ProcessCommands.run(Arrays.asList("sh", "-c", "echo out; echo err >&2; exit 3"), 5);
        assertEquals(3, result.exitCode);
        assertFalse(result.succeeded());
        assertEquals("out\nerr\n", result.output);
    }

    @Test
    public void timeoutAndOutputCapFail() {
        // A limit of 1 against sleep 5 must fail with the timeout message instead of returning a
        // result.
        IOException late = assertThrows(IOException.class, () -> ProcessCommands.run(Arrays.asList("sleep", "5"), 1));
        assertEquals("操作超时，请查看应用状态后再决定是否重试", late.getMessage());
        // 200000 bytes of output must fail with its own message rather than come back cut short.
        IOException large = assertThrows(IOException.class,
                () -> ProcessCommands.run(Arrays.asList("head", "-c", "200000", "/dev/zero"), 5));
        assertEquals("操作结果未能读完，请查看应用状态后再操作", large.getMessage());
    }
}
