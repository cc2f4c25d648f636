// Stand-in for the VPN engine's Android binding: neighbour listener, only named by the app.
package io.nekohasekai.libbox;

public final class NeighborUpdateListener {
}
