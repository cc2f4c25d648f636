// Stand-in for the VPN engine's Android binding: options for Libbox.setup.
package io.nekohasekai.libbox;

public final class SetupOptions {
    private String basePath;
    private String workingPath;
    private String tempPath;
    /**
     * Here Libbox.setup reads only the three paths, so these settings are stored but ignored,
     * unlike in the real engine.
     */
    private boolean fixAndroidStack;
    private int logMaxLines;
    private String appVersion;
    private String appMarketingVersion;

    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    public void setWorkingPath(String workingPath) {
        this.workingPath = workingPath;
    }

    public void setTempPath(String tempPath) {
        this.tempPath = tempPath;
    }

    public void setFixAndroidStack(boolean fixAndroidStack) {
        this.fixAndroidStack = fixAndroidStack;
    }

    public void setLogMaxLines(int logMaxLines) {
        this.logMaxLines = logMaxLines;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setAppMarketingVersion(String appMarketingVersion) {
        this.appMarketingVersion = appMarketingVersion;
    }

    String basePath() {
        return basePath;
    }

    String workingPath() {
        return workingPath;
    }

    String tempPath() {
        return tempPath;
    }
}
