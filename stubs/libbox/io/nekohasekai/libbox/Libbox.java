// Stand-in for the VPN engine's Android binding: process-wide setup.
package io.nekohasekai.libbox;

public final class Libbox {
    private static volatile String basePath;
    private static volatile String workingPath;
    private static volatile String tempPath;

    private Libbox() {
    }

    /** Keeps the given paths; relative rule-set paths in a config resolve against the base path. */
    public static void setup(SetupOptions options) {
        basePath = options.basePath();
        workingPath = options.workingPath();
        tempPath = options.tempPath();
    }

    /** The base path from the last setup, or null before any. */
    static String basePath() {
        return basePath;
    }
}
