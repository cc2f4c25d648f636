// Stand-in for the VPN engine's Android binding: DNS resolution offered by the platform.
package io.nekohasekai.libbox;

public interface LocalDNSTransport {
    /** Whether exchange() handles raw DNS messages. */
    boolean raw();

    void exchange(ExchangeContext context, byte[] message);

    void lookup(ExchangeContext context, String network, String domain);
}
