// Stand-in for the VPN engine's Android binding: one network interface described by the app.
package io.nekohasekai.libbox;

/**
 * Setters only store into private fields that nothing here reads back, while the real binding
 * passes them to the engine.
 */
public final class NetworkInterface {
    private String name;
    private int index;
    private int mtu;
    private boolean metered;
    private int type;
    private int flags;
    private StringIterator addresses;
    private StringIterator dnsServers;
    private StringIterator gateways;

    public void setName(String name) {
        this.name = name;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setMTU(int mtu) {
        this.mtu = mtu;
    }

    public void setMetered(boolean metered) {
        this.metered = metered;
    }

    /** 0 Wi-Fi, 1 cellular, 2 ethernet, 3 other. */
    public void setType(int type) {
        this.type = type;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    /** Addresses in "address/prefix" form. */
    public void setAddresses(StringIterator addresses) {
        this.addresses = addresses;
    }

    public void setDNSServer(StringIterator dnsServers) {
        this.dnsServers = dnsServers;
    }

    public void setGateway(StringIterator gateways) {
        this.gateways = gateways;
    }
}
