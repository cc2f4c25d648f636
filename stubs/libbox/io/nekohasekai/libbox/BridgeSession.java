// Stand-in for the VPN engine's Android binding: bridge session, only named by the app.
package io.nekohasekai.libbox;

public final class BridgeSession {
}
