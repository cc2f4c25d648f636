// Stand-in for the VPN engine's Android binding: Wi-Fi state, only named by the app.
package io.nekohasekai.libbox;

public final class WIFIState {
}
