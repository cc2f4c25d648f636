package com.garrivia.vpn;

import android.net.Network;

import java.net.InetAddress;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

/** The system's per-network resolver, which only Android's libcore has: the JVM's resolver answers. */
@Implements(Network.class)
public class ShadowResolver extends ShadowNetwork {
    @Implementation protected InetAddress[] getAllByName(String host) throws Exception {
        return InetAddress.getAllByName(host);
    }
}
