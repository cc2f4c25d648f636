/*
 * Runs VpnTunnel as a Robolectric service with the VPN builder and descriptor shadows, feeding it
 * a tun config whose local rule-set path each test fills in. Tests check what the builder
 * receives, the foreground notification, the engine's start line in logTail, the network callback,
 * the STATE broadcast and the closing of the tun on stop. Others cover a null intent and a missing
 * rule-set file becoming detail. They also cover which debug lines count as errors and how the
 * system's networks feed the default-interface monitor and DNS lookup.
 */
package com.garrivia.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowVpnBuilder.class, ShadowVpnBuilder.Descriptor.class})
public class VpnTunnelTest {
    // %s takes the rule-set path; a relative name resolves against the engine's base path, so a
    // file that is not there fails the start with its name in the message.
    static final String CONFIG = "{\"dns\":{\"servers\":[{\"tag\":\"remote\",\"type\":\"udp\",\"server\":\"8.8.8.8\"}]},"
            + "\"inbounds\":[{\"type\":\"tun\",\"address\":[\"172.19.0.1/30\",\"fdfe:dcba:9876::1/126\"],\"mtu\":1500,\"auto_route\":true}],"
            + "\"outbounds\":[{\"type\":\"vless\",\"tag\":\"proxy\",\"server\":\"service.example\"}],\"route\":{\"rules\":[{\"action\":\"sniff\"}],"
            + "\"rule_set\":[{\"tag\":\"geoip-cn\",\"type\":\"local\",\"format\":\"binary\",\"path\":\"%s\"}],\"final\":\"proxy\"}}";

    @Before public void reset() {
        Host.reset();
    }

    private ServiceController<VpnTunnel> start(String ruleFile) {
        Intent intent = new Intent(Host.app(), VpnTunnel.class).setAction(VpnTunnel.ACTION_START)
                .putExtra("config", String.format(CONFIG, ruleFile)).putExtra("mode", "global");
        // Started with start id 1; the stop test later sends id 2 through the same controller.
        return Robolectric.buildService(VpnTunnel.class, intent).create().startCommand(0, 1);
    }

    /** A connected network of the system's, on the named interface; its id is its type, as Robolectric looks it up. */
    private static NetworkInfo network(ConnectivityManager connectivity, int type, int transport, String name) {
        // The network's id is its type, which is also the key ShadowResolver.silent uses.
        Network network = ShadowNetwork.newInstance(type);
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(connectivity).addNetwork(network, info);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(transport);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(network, capabilities);
        LinkProperties link = new LinkProperties();
        link.setInterfaceName(name);
        shadowOf(connectivity).setLinkProperties(network, link);
        return info;
    }

    @Test public void startBuildsTheTunFromTheEngineAndStopEndsIt() throws Exception {
        // The system's one network: Wi-Fi on wlan0, with its DNS.
        ConnectivityManager connectivity = Host.app().getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).clearAllNetworks();
        network(connectivity, ConnectivityManager.TYPE_WIFI, NetworkCapabilities.TRANSPORT_WIFI, "wlan0");
        ServiceController<VpnTunnel> service = start("geoip-cn.srs");
        Host.await(() -> VpnTunnel.running);
        // Both tun addresses are expected handed to the builder in the order the inbound lists
        // them.
        assertEquals(List.of("172.19.0.1/30", "fdfe:dcba:9876::1/126"), ShadowVpnBuilder.addresses);
        assertEquals(List.of("8.8.8.8"), ShadowVpnBuilder.dnsServers);
        // With auto_route set, the expected routes are the IPv4 and IPv6 defaults.
        assertEquals(List.of("0.0.0.0/0", "::/0"), ShadowVpnBuilder.routes);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        // The engine's platform calls: interface list, DNS lookup, default-interface monitor.
        assertEquals("service started: outbound proxy, 1 route rules, 1 rule sets, 1 interfaces, server service.example 127.0.0.1",
                VpnTunnel.logTail);
        // One network callback is registered while the service runs; stopping must remove it.
        assertEquals(1, shadowOf(connectivity).getNetworkCallbacks().size());
        // The service's state change is expected as a broadcast with action
        // com.garrivia.vpn.STATE.
        assertTrue(shadowOf(Host.app()).getBroadcastIntents().stream().anyMatch(i -> "com.garrivia.vpn.STATE".equals(i.getAction())));

        service.withIntent(new Intent(VpnTunnel.ACTION_STOP)).startCommand(0, 2);
        assertFalse(VpnTunnel.running);
        // The first established tun detaches as 100 + 1 under ShadowVpnBuilder, so 101 reaching
        // adoptFd shows the tun was handed back and closed.
        assertEquals(List.of(101), ShadowVpnBuilder.closed);
        assertEquals(0, shadowOf(connectivity).getNetworkCallbacks().size());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test public void aNullIntentStopsTheService() {
        ServiceController<VpnTunnel> service = start("geoip-cn.srs");
        Host.await(() -> VpnTunnel.running);
        // A null intent must be treated as a stop.
        service.get().onStartCommand(null, 0, 2);
        assertFalse(VpnTunnel.running);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test public void anEngineFailureBecomesTheDetailAndStops() {
        ServiceController<VpnTunnel> service = start("missing.srs");
        // The failure arrives asynchronously, so the test waits for detail before checking it
        // names the file.
        Host.await(() -> !VpnTunnel.detail.isEmpty());
        assertTrue(VpnTunnel.detail, VpnTunnel.detail.contains("missing.srs"));
        assertFalse(VpnTunnel.running);
        // The self-stop can follow the detail, so it is awaited as well.
        Host.await(() -> shadowOf(service.get()).isStoppedBySelf());
    }

    @Test public void onlyDebugLinesWithAnErrorBecomeTheDetail() {
        VpnTunnel tunnel = Robolectric.setupService(VpnTunnel.class);
        tunnel.writeDebugMessage("outbound proxy ready");
        // A plain line only updates logTail; the second line, containing FAILED, is expected to
        // become the detail.
        assertEquals("", VpnTunnel.detail);
        assertEquals("outbound proxy ready", VpnTunnel.logTail);
        tunnel.writeDebugMessage("dial tcp: connection FAILED");
        assertEquals("dial tcp: connection FAILED", VpnTunnel.detail);
    }

    /** Mobile data, then Wi-Fi, both up; Wi-Fi is the system's default network. */
    private static void twoNetworks() {
        ConnectivityManager connectivity = Host.app().getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).clearAllNetworks();
        network(connectivity, ConnectivityManager.TYPE_MOBILE, NetworkCapabilities.TRANSPORT_CELLULAR, "rmnet0");
        // Wi-Fi is added second and made active, so the monitor has two connected networks to
        // choose from.
        shadowOf(connectivity).setActiveNetworkInfo(
                network(connectivity, ConnectivityManager.TYPE_WIFI, NetworkCapabilities.TRANSPORT_WIFI, "wlan0"));
    }

    /** With Wi-Fi and mobile data both up, the engine is told of the system's default network alone. */
    @Test public void onlyTheActiveNetworkIsTheDefaultInterface() {
        twoNetworks();
        List<String> published = new ArrayList<>();
        // The listener records each published name; only wlan0 is expected although rmnet0 is also
        // connected.
        Robolectric.setupService(VpnTunnel.class).startDefaultInterfaceMonitor((name, index, metered, constrained) -> published.add(name));
        assertEquals(List.of("wlan0"), published);
    }

    /** A network whose resolver has no answer is passed over: the next one resolves the proxy server. */
    @Test public void aLookupMovesOnFromANetworkWithoutAnAnswer() {
        twoNetworks();
        // The mobile network's id equals TYPE_MOBILE, so its resolver throws UnknownHostException
        // and the lookup must move on to Wi-Fi.
        ShadowResolver.silent.add(ConnectivityManager.TYPE_MOBILE);
        start("geoip-cn.srs");
        Host.await(() -> VpnTunnel.running);
        // The start line ends with the address the JVM's resolver gives for the proxy server.
        assertTrue(VpnTunnel.logTail, VpnTunnel.logTail.endsWith("server service.example 127.0.0.1"));
    }
}
