// Stand-in for the VPN engine's Android binding: connection owner, only named by the app.
package io.nekohasekai.libbox;

public final class ConnectionOwner {
}
