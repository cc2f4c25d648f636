// Stand-in for the VPN engine's Android binding: how the tun interface handles DNS.
package io.nekohasekai.libbox;

public final class DNSMode {
    private final String value;

    DNSMode(String value) {
        this.value = value;
    }

    /** "disabled" when the config has no DNS servers, otherwise "hijack". */
    public String getValue() {
        return value;
    }
}
