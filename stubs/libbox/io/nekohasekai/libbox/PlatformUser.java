// Stand-in for the VPN engine's Android binding: platform user, only named by the app.
package io.nekohasekai.libbox;

public final class PlatformUser {
}
