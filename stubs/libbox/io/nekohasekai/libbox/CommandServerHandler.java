// Stand-in for the VPN engine's Android binding: what the command server reports to the app.
package io.nekohasekai.libbox;

public interface CommandServerHandler {
    void serviceReload();

    void serviceStop();

    SystemProxyStatus getSystemProxyStatus();

    void setSystemProxyEnabled(boolean enabled);

    void writeDebugMessage(String message);

    void triggerNativeCrash();
}
