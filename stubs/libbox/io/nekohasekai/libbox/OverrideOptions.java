// Stand-in for the VPN engine's Android binding: service override options, carries nothing.
package io.nekohasekai.libbox;

public final class OverrideOptions {
}
