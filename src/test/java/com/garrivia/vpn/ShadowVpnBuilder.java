package com.garrivia.vpn;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

/** The system's part of VpnService.Builder: records what the tun is given and hands back a descriptor. */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    static final List<String> addresses = new ArrayList<>();
    static final List<String> routes = new ArrayList<>();
    static final List<String> dnsServers = new ArrayList<>();
    static int established;
    /** Set to play a system that does not let the tun be made (establish answers null). */
    static boolean refuse;
    /** The tun descriptors handed back to the system, closed. */
    static final List<Integer> closed = new ArrayList<>();

    @RealObject private VpnService.Builder real;

    static void reset() {
        addresses.clear();
        routes.clear();
        dnsServers.clear();
        established = 0;
        refuse = false;
        closed.clear();
    }

    @Implementation protected VpnService.Builder addAddress(String address, int prefix) {
        addresses.add(address + "/" + prefix);
        return real;
    }

    @Implementation protected VpnService.Builder addRoute(String address, int prefix) {
        routes.add(address + "/" + prefix);
        return real;
    }

    @Implementation protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return real;
    }

    @Implementation protected VpnService.Builder addDisallowedApplication(String packageName) {
        return real;
    }

    @Implementation protected ParcelFileDescriptor establish() throws Exception {
        if (refuse) return null;
        established++;
        File tun = File.createTempFile("tun", null);
        tun.deleteOnExit();
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
    }

    /** The raw descriptor numbers of the tun, which only the system's libcore can hand out. */
    @Implements(ParcelFileDescriptor.class)
    public static class Descriptor extends ShadowParcelFileDescriptor {
        @Implementation protected int detachFd() {
            return 100 + established;
        }

        @Implementation protected static ParcelFileDescriptor adoptFd(int fd) throws Exception {
            closed.add(fd);
            File tun = File.createTempFile("tun", null);
            tun.deleteOnExit();
            return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
        }
    }
}
