/*
 * Contract for a privileged command executor; close does nothing unless overridden.
 */
package local.codex.carlauncher.manage;

public interface ManagementBackend extends AutoCloseable {
    String name();

    CommandResult execute(ManagementCommand command) throws Exception;

    @Override
    default void close() {
    }
}
