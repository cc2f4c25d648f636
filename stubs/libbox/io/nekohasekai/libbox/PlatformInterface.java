// Stand-in for the VPN engine's Android binding: what the engine asks of the platform.
package io.nekohasekai.libbox;

public interface PlatformInterface {
    /** Creates the tun interface and returns its file descriptor. */
    int openTun(TunOptions options) throws Exception;

    void autoDetectInterfaceControl(int fd) throws Exception;

    void startDefaultInterfaceMonitor(InterfaceUpdateListener listener);

    void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener);

    NetworkInterfaceIterator getInterfaces();

    boolean underNetworkExtension();

    boolean includeAllNetworks();

    boolean usePlatformAutoDetectInterfaceControl();

    LocalDNSTransport localDNSTransport();

    boolean usePlatformBridge();

    boolean usePlatformShell();

    WIFIState readWIFIState();

    ConnectionOwner findConnectionOwner(int protocol, String sourceAddress, int sourcePort,
                                        String destinationAddress, int destinationPort) throws Exception;

    String tailscaleHostname();

    String lookupSFTPServer() throws Exception;

    PlatformUser lookupUser(String username) throws Exception;

    String readSystemSSHHostKey() throws Exception;

    ShellSession openShellSession(PlatformUser user, String command, StringIterator env,
                                  String cwd, int colorDepth, int requestedColorDepth) throws Exception;

    int connectSSHAgent() throws Exception;

    void checkPlatformShell();

    BridgeSession createBridge(BridgeOptions options) throws Exception;

    void registerMyInterface(String name);

    void startNeighborMonitor(NeighborUpdateListener listener);

    void closeNeighborMonitor(NeighborUpdateListener listener);

    void clearDNSCache();

    void sendNotification(Notification notification);

    void cancelNotification(String identifier, int typeID);
}
