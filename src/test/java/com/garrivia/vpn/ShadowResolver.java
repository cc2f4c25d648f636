package com.garrivia.vpn;

import android.net.Network;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

/** The system's per-network resolver, which only Android's libcore has: the JVM's resolver answers. */
@Implements(Network.class)
public class ShadowResolver extends ShadowNetwork {
    /** Ids of the networks whose resolver has no answer. */
    static final Set<Integer> silent = new HashSet<>();

    @Implementation protected InetAddress[] getAllByName(String host) throws Exception {
        if (silent.contains(getNetId())) throw new UnknownHostException(host);
        return InetAddress.getAllByName(host);
    }
}
