// Stand-in for the VPN engine's Android binding: notification, only named by the app.
package io.nekohasekai.libbox;

public final class Notification {
}
