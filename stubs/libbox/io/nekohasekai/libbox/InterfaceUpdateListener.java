// Stand-in for the VPN engine's Android binding: receives default-interface changes.
package io.nekohasekai.libbox;

public interface InterfaceUpdateListener {
    void updateDefaultInterface(String name, int index, boolean metered, boolean constrained);
}
