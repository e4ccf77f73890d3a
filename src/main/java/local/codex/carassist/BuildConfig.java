package local.codex.carassist;

public final class BuildConfig {
    public static final String APPLICATION_ID = "local.codex.carassist";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "0.1.0";
    public static final int VERSION_CODE = 1;
    public static final boolean DEBUG = false;
    /** The assist server; the system property carassist.server points it elsewhere. */
    public static final String SERVER = System.getProperty("carassist.server", "https://assist.example");
    public static final String PUBLISHER = "d265510f04db399ee8282f9f19b2bba38b14f8ad103ba98bf6b0baade91a1d63";
}
