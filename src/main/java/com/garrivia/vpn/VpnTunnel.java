/*
 * Runs an Android VPN service that hosts a libbox CommandServer and also serves as that server's
 * platform and handler callbacks. onStartCommand stores the config and mode from the intent, goes
 * foreground, then on a worker thread creates the server (once) and starts or reloads its service.
 * The library calls back into openTun to build and establish the tun interface, whose detached
 * descriptor sits in tunFd until stopTunnel, serviceStop, onDestroy or a later openTun closes it.
 * Start and stop run under the gate lock, and the static running, detail and logTail fields plus a
 * package-scoped STATE broadcast carry status out of the service. A default-interface monitor,
 * interface listing and an IPv4 lookup over the underlying networks let the library see the
 * networks outside the tunnel, while most other hooks do nothing or throw "unsupported".
 */
package com.garrivia.vpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.IpPrefix;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.RouteInfo;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import io.nekohasekai.libbox.BridgeOptions;
import io.nekohasekai.libbox.BridgeSession;
import io.nekohasekai.libbox.CommandServer;
import io.nekohasekai.libbox.CommandServerHandler;
import io.nekohasekai.libbox.ConnectionOwner;
import io.nekohasekai.libbox.ExchangeContext;
import io.nekohasekai.libbox.InterfaceUpdateListener;
import io.nekohasekai.libbox.LocalDNSTransport;
import io.nekohasekai.libbox.NeighborUpdateListener;
import io.nekohasekai.libbox.NetworkInterfaceIterator;
import io.nekohasekai.libbox.OverrideOptions;
import io.nekohasekai.libbox.PlatformInterface;
import io.nekohasekai.libbox.PlatformUser;
import io.nekohasekai.libbox.RoutePrefix;
import io.nekohasekai.libbox.RoutePrefixIterator;
import io.nekohasekai.libbox.ShellSession;
import io.nekohasekai.libbox.StringIterator;
import io.nekohasekai.libbox.SystemProxyStatus;
import io.nekohasekai.libbox.TunOptions;
import io.nekohasekai.libbox.WIFIState;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class VpnTunnel extends VpnService implements PlatformInterface, CommandServerHandler {
    /**
     * Only ACTION_STOP (or a null intent) is checked in onStartCommand; any other action,
     * ACTION_START included, is treated as a start.
     */
    public static final String ACTION_START = "start";
    public static final String ACTION_STOP = "stop";

    /**
     * Static and volatile so that values written on the tunnel thread or inside library callbacks
     * are visible to other threads without taking gate.
     */
    public static volatile boolean running;
    /**
     * Last error text: cleared on a successful start, set from a start exception or from an
     * error-looking debug message.
     */
    public static volatile String detail = "";
    /**
     * Last debug message, cut to its final 180 characters, and cleared by stopTunnel.
     */
    public static volatile String logTail = "";

    /**
     * Lock that makes startTunnel and stopTunnel exclusive and guards server and stopping.
     */
    private final Object gate = new Object();
    /**
     * Holds the raw tun descriptor, or -1 when none is open; getAndSet hands each descriptor to
     * exactly one closer even if closeTun and openTun run on different threads.
     */
    private final AtomicInteger tunFd = new AtomicInteger(-1);
    /**
     * Created on the first start and kept across stop and restart; only onDestroy closes and
     * clears it.
     */
    private CommandServer server;
    private String config = "";
    private String mode = "smart";
    /**
     * True while stopTunnel is inside closeService. Since synchronized is reentrant, a stop
     * re-entered on the same thread passes the lock and, seeing this flag, only closes the tun
     * instead of calling closeService again.
     */
    private boolean stopping;
    /**
     * The one registered default-network callback, or null; startDefaultInterfaceMonitor replaces
     * it and closeDefaultInterfaceMonitor clears it.
     */
    private ConnectivityManager.NetworkCallback networkCallback;

    /**
     * Resolver handed to the library: raw message exchange is refused with an errno code, and only
     * name lookup is answered.
     */
    private final LocalDNSTransport dnsTransport = new LocalDNSTransport() {
        @Override public void exchange(ExchangeContext context, byte[] message) {
            context.errnoCode(95);
        }

        @Override public void lookup(ExchangeContext context, String network, String domain) {
            try {
                ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                List<String> addresses = new ArrayList<>();
                for (Network value : manager.getAllNetworks()) {
                    NetworkCapabilities capabilities = manager.getNetworkCapabilities(value);
                    if (capabilities == null || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ||
                            !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                        continue;
                    }
                    InetAddress[] found;
                    // A network whose resolver has no answer is passed over for the next one.
                    try { found = value.getAllByName(domain); } catch (UnknownHostException e) { continue; }
                    for (InetAddress address : found) {
                        String text = address.getHostAddress();
                        // A ':' marks IPv6 text, which is dropped; an address seen before is not
                        // added twice.
                        if (text != null && !text.contains(":") && !addresses.contains(text)) addresses.add(text);
                    }
                    if (!addresses.isEmpty()) break;
                }
                if (addresses.isEmpty()) {
                    context.errnoCode(8);
                } else {
                    StringBuilder result = new StringBuilder();
                    for (int i = 0; i < addresses.size(); i++) {
                        if (i > 0) result.append('\n');
                        result.append(addresses.get(i));
                    }
                    context.success(result.toString());
                }
            } catch (Exception error) {
                context.errnoCode(8);
            }
        }

        @Override public boolean raw() {
            return false;
        }
    };

    /**
     * A null intent is handled like a stop. The mode is "global" only when the extra says so
     * exactly; anything else, absent included, becomes "smart". The config extra may be null and
     * is turned into "" in startTunnel.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || ACTION_STOP.equals(intent.getAction())) {
            stopTunnel();
            return START_NOT_STICKY;
        }
        config = intent.getStringExtra("config");
        mode = "global".equals(intent.getStringExtra("mode")) ? "global" : "smart";
        startInForeground();
        // Each start command spawns its own thread; overlapping starts queue on gate, and the
        // later one reloads the server with its config.
        new Thread(this::startTunnel, "haiwan-vpn").start();
        return START_NOT_STICKY;
    }

    /**
     * Posts the ongoing notification under a fixed id of 1, so a repeated start replaces it rather
     * than adding another. The channel exists only from O on, and the text names the current mode.
     */
    private void startInForeground() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel("vpn", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        Intent open = new Intent(this, HomeActivity.class);
        // Tapping the notification opens HomeActivity; FLAG_IMMUTABLE keeps the intent from being
        // altered by the receiver.
        PendingIntent pending = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, "vpn")
                : new Notification.Builder(this);
        Notification notification = builder
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString("smart".equals(mode) ? R.string.smart : R.string.global))
                .setSmallIcon(R.drawable.ic_stat)
                .setContentIntent(pending)
                .setOngoing(true)
                .build();
        // From UPSIDE_DOWN_CAKE on, the foreground service type is passed explicitly as special
        // use.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        else startForeground(1, notification);
    }

    /**
     * Under gate, resets stopping, creates and starts the server if none exists, then starts or
     * reloads its service with the stored config. On success it sets running, clears detail and
     * broadcasts. On failure, detail takes the exception message (or the connect_failed string
     * when it has none), and stopTunnel runs after the lock is released to tear down the
     * foreground state.
     */
    private void startTunnel() {
        boolean failed = false;
        synchronized (gate) {
            stopping = false;
            try {
                if (server == null) {
                    server = new CommandServer(this, this);
                    server.start();
                }
                server.startOrReloadService(config == null ? "" : config, new OverrideOptions());
                running = true;
                detail = "";
            } catch (Exception error) {
                failed = true;
                running = false;
                detail = error.getMessage() == null ? getString(R.string.connect_failed) : error.getMessage();
            }
        }
        if (failed) stopTunnel();
        else sendBroadcast(new Intent("com.garrivia.vpn.STATE").setPackage(getPackageName()));
    }

    /**
     * Marks the tunnel down, clears logTail and asks the server to close its service, ignoring any
     * error so the tun still gets closed. The server object is kept for the next start. After
     * releasing gate it removes the notification, stops the service and broadcasts the new state.
     */
    private void stopTunnel() {
        synchronized (gate) {
            if (stopping) {
                closeTun();
                return;
            }
            stopping = true;
            running = false;
            logTail = "";
            try {
                if (server != null) server.closeService();
            } catch (Exception ignored) {
            }
            closeTun();
            stopping = false;
        }
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
        sendBroadcast(new Intent("com.garrivia.vpn.STATE").setPackage(getPackageName()));
    }

    /**
     * Hands the raw descriptor back to a ParcelFileDescriptor only to close it. Because tunFd is
     * swapped to -1 first, a second call finds -1 and returns.
     */
    private void closeTun() {
        int fd = tunFd.getAndSet(-1);
        if (fd < 0) return;
        try {
            ParcelFileDescriptor.adoptFd(fd).close();
        } catch (Exception error) {
            Log.w("HaiwanVpn", "close tun", error);
        }
    }

    /**
     * Closes the tun, then closes and clears the server, whose errors are ignored so that
     * super.onDestroy still runs.
     */
    @Override public void onDestroy() {
        closeTun();
        if (server != null) {
            try {
                server.close();
            } catch (Exception ignored) {
            }
            server = null;
        }
        super.onDestroy();
    }

    /**
     * The system calls this when the VPN permission is taken away; it is handled like a stop.
     */
    @Override public void onRevoke() {
        stopTunnel();
    }

    /**
     * Builds the tun from the library's options: session name, MTU and addresses, then, when
     * auto-route is set, DNS and routes, then the apps left out of the tunnel. The descriptor is
     * detached, so ownership moves to tunFd and the raw number goes back to the library. Any
     * descriptor from an earlier call is closed only after the new one is stored.
     */
    @Override public int openTun(TunOptions options) throws Exception {
        Builder builder = new Builder();
        builder.setSession(getString(R.string.app_name));
        int mtu = options.getMTU();
        // An MTU outside 1280..9000 is replaced by 9000: 0 or 65535 gives 9000, 1500 stays 1500.
        builder.setMtu(mtu < 1280 || mtu > 9000 ? 9000 : mtu);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) builder.setMetered(false);

        boolean hasIpv4 = addAddress(builder, options.getInet4Address());
        boolean hasIpv6 = addAddress(builder, options.getInet6Address());
        if (options.getAutoRoute()) {
            String dnsMode = options.getDNSMode() == null ? "" : options.getDNSMode().getValue();
            if (!"disabled".equals(dnsMode)) {
                StringIterator servers = options.getDNSServerAddress();
                List<String> dnsServers = new ArrayList<>();
                while (servers != null && servers.hasNext()) {
                    String value = servers.next();
                    if (value != null && !value.isEmpty()) dnsServers.add(value);
                }
                boolean hasIpv4Dns = false;
                for (String server : dnsServers) {
                    // Text without ':' counts as IPv4; IPv6 servers stay in the logged list but
                    // are never given to the builder.
                    if (server.indexOf(':') < 0) {
                        hasIpv4Dns = true;
                        builder.addDnsServer(server);
                    }
                }
                // 没有 IPv4 DNS 服务器时，使用 172.19.0.2。
                if (!hasIpv4Dns) {
                    builder.addDnsServer("172.19.0.2");
                    dnsServers.add("172.19.0.2");
                }
                Log.i("HaiwanVpn", "dns mode " + dnsMode + " servers " + dnsServers);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                int included = addRoute(builder, options.getInet4RouteAddress());
                if (included == 0 && hasIpv4) builder.addRoute("0.0.0.0", 0);
                included = addRoute(builder, options.getInet6RouteAddress());
                if (included == 0 && hasIpv6) builder.addRoute("::", 0);
                excludeRoute(builder, options.getInet4RouteExcludeAddress());
                excludeRoute(builder, options.getInet6RouteExcludeAddress());
            } else {
                // Before TIRAMISU no exclusions exist, so the library's precomputed route ranges
                // are added as given.
                addRoute(builder, options.getInet4RouteRange());
                addRoute(builder, options.getInet6RouteRange());
            }
        }

        // Keeps this app's own traffic out of the tunnel. Extra packages are added one by one, and
        // a name the builder rejects is skipped without failing the others.
        builder.addDisallowedApplication(getPackageName());
        StringIterator excluded = options.getExcludePackage();
        while (excluded != null && excluded.hasNext()) {
            String packageName = excluded.next();
            if (packageName == null || packageName.isEmpty()) continue;
            try {
                builder.addDisallowedApplication(packageName);
            } catch (Exception ignored) {
            }
        }
        ParcelFileDescriptor tun = builder.establish();
        // establish returns null when the app is not prepared as the VPN; the exception reaches
        // the library as the openTun failure.
        if (tun == null) throw new Exception("系统没有允许建立 VPN");
        int fd = tun.detachFd();
        int oldFd = tunFd.getAndSet(fd);
        if (oldFd >= 0) {
            try {
                ParcelFileDescriptor.adoptFd(oldFd).close();
            } catch (Exception ignored) {
            }
        }
        return fd;
    }

    /**
     * Adds every non-null prefix as a tun address and reports whether any was added, which decides
     * the default-route fallback in openTun. Builder errors are not caught and propagate out of
     * openTun.
     */
    private boolean addAddress(Builder builder, RoutePrefixIterator iterator) {
        boolean found = false;
        while (iterator != null && iterator.hasNext()) {
            RoutePrefix route = iterator.next();
            if (route == null) continue;
            found = true;
            builder.addAddress(route.address(), route.prefix());
        }
        return found;
    }

    /**
     * Each prefix is parsed with InetAddress.getByName; a prefix that fails to parse or is
     * rejected is skipped alone.
     */
    private void excludeRoute(Builder builder, RoutePrefixIterator iterator) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        while (iterator != null && iterator.hasNext()) {
            RoutePrefix route = iterator.next();
            if (route == null || route.address() == null) continue;
            try {
                builder.excludeRoute(new IpPrefix(InetAddress.getByName(route.address()), route.prefix()));
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Returns how many routes were added, skipping null entries and entries without an address, so
     * openTun can tell an empty list from a filled one.
     */
    private int addRoute(Builder builder, RoutePrefixIterator iterator) {
        int count = 0;
        while (iterator != null && iterator.hasNext()) {
            RoutePrefix route = iterator.next();
            if (route == null || route.address() == null) continue;
            count++;
            builder.addRoute(route.address(), route.prefix());
        }
        return count;
    }

    /**
     * protect makes the socket bypass the tunnel; when it fails, the exception stops the library
     * from using a socket that would loop back into the VPN.
     */
    @Override public void autoDetectInterfaceControl(int fd) throws Exception {
        if (!protect(fd)) throw new Exception("无法保护连接");
    }

    /**
     * Any earlier callback is unregistered first, so at most one stays registered. The request is
     * matched to one network at a time, the best non-VPN one; the current default network is also
     * published right away.
     */
    @Override public void startDefaultInterfaceMonitor(InterfaceUpdateListener listener) {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        closeDefaultInterfaceMonitor(listener);
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(Network network) {
                publish(manager, network, listener);
            }

            @Override public void onLinkPropertiesChanged(Network network, LinkProperties properties) {
                publish(manager, network, listener);
            }

            @Override public void onLost(Network network) {
                // The matched network is gone: an empty name with index 0, until onAvailable
                // reports the network that replaces it.
                listener.updateDefaultInterface("", 0, false, false);
            }
        };
        manager.requestNetwork(new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                .build(), networkCallback);
        Network active = manager.getActiveNetwork();
        if (active != null) publish(manager, active, listener);
    }

    /**
     * Reports the interface behind a network to the listener. It returns early when there are no
     * link properties or no name, and stays silent for VPN networks. The index falls back to 0
     * when the name cannot be looked up. Metered means NOT_METERED is absent, so a network lacking
     * that capability reports true, while null capabilities report false.
     */
    private void publish(ConnectivityManager manager, Network network, InterfaceUpdateListener listener) {
        LinkProperties properties = manager.getLinkProperties(network);
        if (properties == null || properties.getInterfaceName() == null) return;
        int index = 0;
        try {
            NetworkInterface value = NetworkInterface.getByName(properties.getInterfaceName());
            if (value != null) index = value.getIndex();
        } catch (Exception ignored) {
        }
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
        if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return;
        boolean metered = capabilities != null &&
                !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        listener.updateDefaultInterface(properties.getInterfaceName(), index, metered, false);
    }

    /**
     * Does nothing when no callback is registered, which lets startDefaultInterfaceMonitor call it
     * unconditionally; an unregister error is ignored and the field is still cleared.
     */
    @Override public void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener) {
        if (networkCallback == null) return;
        ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        try {
            manager.unregisterNetworkCallback(networkCallback);
        } catch (Exception ignored) {
        }
        networkCallback = null;
    }

    /**
     * Takes a snapshot of all networks at call time, keeping only those describe accepts.
     */
    @Override public NetworkInterfaceIterator getInterfaces() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        List<io.nekohasekai.libbox.NetworkInterface> result = new ArrayList<>();
        for (Network network : manager.getAllNetworks()) {
            io.nekohasekai.libbox.NetworkInterface item = describe(manager, network);
            if (item != null) result.add(item);
        }
        return new InterfaceList(result);
    }

    private io.nekohasekai.libbox.NetworkInterface describe(ConnectivityManager manager, Network network) {
        LinkProperties properties = manager.getLinkProperties(network);
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
        if (properties == null || capabilities == null || properties.getInterfaceName() == null ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ||
                !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            return null;
        }
        String name = properties.getInterfaceName();
        io.nekohasekai.libbox.NetworkInterface item = new io.nekohasekai.libbox.NetworkInterface();
        item.setName(name);
        item.setIndex(interfaceIndex(name));
        item.setMTU(properties.getMtu() > 0 ? properties.getMtu() : 1500);
        item.setMetered(!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED));
        // 接口类型：0 Wi-Fi，1 蜂窝，2 以太网，3 其他
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) item.setType(0);
        else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) item.setType(1);
        else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) item.setType(2);
        else item.setType(3);

        List<String> addresses = new ArrayList<>();
        for (LinkAddress address : properties.getLinkAddresses()) {
            if (address.getAddress() == null || address.getAddress().getHostAddress() == null) continue;
            addresses.add(address.getAddress().getHostAddress() + "/" + address.getPrefixLength());
        }
        item.setAddresses(new StringList(addresses));

        List<String> dns = new ArrayList<>();
        for (InetAddress address : properties.getDnsServers()) {
            if (address.getHostAddress() != null) dns.add(address.getHostAddress());
        }
        item.setDNSServer(new StringList(dns));

        List<String> gateways = new ArrayList<>();
        for (RouteInfo route : properties.getRoutes()) {
            if (route.getGateway() != null && route.getGateway().getHostAddress() != null) {
                gateways.add(route.getGateway().getHostAddress());
            }
        }
        item.setGateway(new StringList(gateways));
        item.setFlags(interfaceFlags(name));
        return item;
    }

    /**
     * Yields 0 when no interface has that name or the lookup throws.
     */
    private static int interfaceIndex(String name) {
        try {
            NetworkInterface item = NetworkInterface.getByName(name);
            return item == null ? 0 : item.getIndex();
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Packs the state into bits: 1 for up, 4 for loopback, 8 for point-to-point, 16 for multicast,
     * and bit 1 is never set. An up interface with multicast gives 1|16 = 17; a missing interface
     * or a lookup failure gives 0.
     */
    private static int interfaceFlags(String name) {
        try {
            NetworkInterface item = NetworkInterface.getByName(name);
            if (item == null) return 0;
            int value = 0;
            if (item.isUp()) value |= 1;
            if (item.isLoopback()) value |= 1 << 2;
            if (item.isPointToPoint()) value |= 1 << 3;
            if (item.supportsMulticast()) value |= 1 << 4;
            return value;
        } catch (Exception ignored) {
            return 0;
        }
    }

    @Override public boolean underNetworkExtension() {
        return false;
    }

    @Override public boolean includeAllNetworks() {
        return false;
    }

    /**
     * True pairs with autoDetectInterfaceControl, which protects each descriptor it is handed.
     */
    @Override public boolean usePlatformAutoDetectInterfaceControl() {
        return true;
    }

    /**
     * Always hands out the same transport instance created with the service.
     */
    @Override public LocalDNSTransport localDNSTransport() {
        return dnsTransport;
    }

    @Override public boolean usePlatformBridge() {
        return false;
    }

    @Override public boolean usePlatformShell() {
        return false;
    }

    /**
     * No Wi-Fi state is provided.
     */
    @Override public WIFIState readWIFIState() {
        return null;
    }

    /**
     * Connection-owner lookup, like the SSH, shell, user and bridge hooks below, always throws
     * "unsupported", so the library receives an error rather than a value.
     */
    @Override public ConnectionOwner findConnectionOwner(int protocol, String sourceAddress, int sourcePort,
                                                         String destinationAddress, int destinationPort) throws Exception {
        throw new Exception("unsupported");
    }

    @Override public String tailscaleHostname() {
        return "";
    }

    @Override public String lookupSFTPServer() throws Exception {
        throw new Exception("unsupported");
    }

    @Override public PlatformUser lookupUser(String username) throws Exception {
        throw new Exception("unsupported");
    }

    @Override public String readSystemSSHHostKey() throws Exception {
        throw new Exception("unsupported");
    }

    @Override public ShellSession openShellSession(PlatformUser user, String command, StringIterator env,
                                                   String cwd, int colorDepth, int requestedColorDepth) throws Exception {
        throw new Exception("unsupported");
    }

    @Override public int connectSSHAgent() throws Exception {
        throw new Exception("unsupported");
    }

    @Override public void registerMyInterface(String name) {
    }

    @Override public void serviceReload() {
    }

    /**
     * Unlike stopTunnel, this only clears running and closes the tun: the notification, the
     * service and the server stay, and no broadcast is sent.
     */
    @Override public void serviceStop() {
        running = false;
        closeTun();
    }

    @Override public void setSystemProxyEnabled(boolean enabled) {
    }

    /**
     * Every message is logged, and logTail keeps its last 180 characters, so a 250-character
     * message keeps characters 70 to 249. The keyword test is case-insensitive over the whole
     * message: "Dial Failed" matches "fail", copies logTail into detail and broadcasts.
     */
    @Override public void writeDebugMessage(String message) {
        if (message == null || message.isEmpty()) return;
        Log.i("HaiwanVpn", message);
        logTail = message.length() > 180 ? message.substring(message.length() - 180) : message;
        String lower = message.toLowerCase();
        if (lower.contains("error") || lower.contains("fatal") || lower.contains("fail")) {
            detail = logTail;
            sendBroadcast(new Intent("com.garrivia.vpn.STATE").setPackage(getPackageName()));
        }
    }

    @Override public void sendNotification(io.nekohasekai.libbox.Notification notification) {
    }

    @Override public void cancelNotification(String identifier, int typeID) {
    }

    @Override public void triggerNativeCrash() {
    }

    @Override public void startNeighborMonitor(NeighborUpdateListener listener) {
    }

    @Override public void closeNeighborMonitor(NeighborUpdateListener listener) {
    }

    @Override public BridgeSession createBridge(BridgeOptions options) throws Exception {
        throw new Exception("unsupported");
    }

    @Override public void checkPlatformShell() {
    }

    @Override public void clearDNSCache() {
    }

    /**
     * Reports the system proxy as neither available nor enabled.
     */
    @Override public SystemProxyStatus getSystemProxyStatus() {
        SystemProxyStatus status = new SystemProxyStatus();
        status.setAvailable(false);
        status.setEnabled(false);
        return status;
    }

    /**
     * Single-pass iterator over a fixed list; a next call past the end throws from List.get.
     */
    private static final class InterfaceList implements NetworkInterfaceIterator {
        private final List<io.nekohasekai.libbox.NetworkInterface> items;
        private int cursor;

        private InterfaceList(List<io.nekohasekai.libbox.NetworkInterface> items) {
            this.items = items;
        }

        @Override public boolean hasNext() {
            return cursor < items.size();
        }

        @Override public io.nekohasekai.libbox.NetworkInterface next() {
            return items.get(cursor++);
        }
    }

    /**
     * Single-pass iterator; len gives the full list size no matter how far the cursor has moved.
     */
    private static final class StringList implements StringIterator {
        private final List<String> items;
        private int cursor;

        private StringList(List<String> items) {
            this.items = items;
        }

        @Override public boolean hasNext() {
            return cursor < items.size();
        }

        @Override public int len() {
            return items.size();
        }

        @Override public String next() {
            return items.get(cursor++);
        }
    }
}
