// Stand-in for the VPN engine's Android binding: receives the outcome of one DNS request.
package io.nekohasekai.libbox;

public final class ExchangeContext {
    private int errno;
    private String result;

    public void errnoCode(int code) {
        errno = code;
    }

    /** Takes the resolved addresses, one per line. */
    public void success(String addresses) {
        result = addresses;
    }

    /** The addresses of a successful lookup; null when it failed or has not answered. */
    String addresses() {
        return result;
    }
}
