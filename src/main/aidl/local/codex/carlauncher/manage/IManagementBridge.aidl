package local.codex.carlauncher.manage;

/** Binder interface between ShizukuBackend and ManagementUserService. */
interface IManagementBridge {
    int uid() = 1;

    /** Returns JSON holding "exit" and "output". */
    String execute(int operation, String packageName, int user) = 2;

    /** Shizuku's fixed transaction code for ending a user service. */
    void destroy() = 16777114;
}
