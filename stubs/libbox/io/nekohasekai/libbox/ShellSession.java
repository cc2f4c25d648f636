// Stand-in for the VPN engine's Android binding: shell session, only named by the app.
package io.nekohasekai.libbox;

public final class ShellSession {
}
