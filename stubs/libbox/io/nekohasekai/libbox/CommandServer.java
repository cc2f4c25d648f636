// Stand-in for the VPN engine's Android binding: command server that runs one service from a config.
package io.nekohasekai.libbox;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;

/**
 * Checks a config and drives the platform calls a service start makes (open the tun, watch the
 * default interface). It moves no packets.
 */
public final class CommandServer {
    private final CommandServerHandler handler;
    private final PlatformInterface platform;
    private boolean started;
    private boolean closed;
    private InterfaceMonitor monitor;

    public CommandServer(CommandServerHandler handler, PlatformInterface platform) {
        this.handler = handler;
        this.platform = platform;
    }

    public synchronized void start() throws Exception {
        if (closed) throw new Exception("command server closed");
        started = true;
    }

    /**
     * Closes a running service first, then checks the config, opens the tun through the platform
     * and starts the default-interface monitor. Throws on a bad config, a missing local rule-set
     * file, a config without tun inbound, or a failing openTun.
     */
    public synchronized void startOrReloadService(String config, OverrideOptions options) throws Exception {
        if (closed) throw new Exception("command server closed");
        if (!started) throw new Exception("command server not started");
        closeService();

        JSONObject root;
        try {
            root = new JSONObject(config);
        } catch (Exception error) {
            throw new Exception("decode config: " + error.getMessage(), error);
        }
        JSONObject route = root.optJSONObject("route");
        JSONArray ruleSets = route == null ? null : route.optJSONArray("rule_set");
        int ruleSetCount = ruleSets == null ? 0 : ruleSets.length();
        for (int i = 0; i < ruleSetCount; i++) {
            JSONObject ruleSet = ruleSets.optJSONObject(i);
            if (ruleSet == null || !"local".equals(ruleSet.optString("type"))) continue;
            String path = ruleSet.optString("path", "");
            File file = new File(path);
            // Relative paths resolve against the base path; before Libbox.setup, the current folder.
            if (!file.isAbsolute()) file = new File(Libbox.basePath(), path);
            if (path.isEmpty() || !file.isFile()) {
                throw new Exception("rule-set " + ruleSet.optString("tag") + ": file not found: " + file.getPath());
            }
        }

        JSONObject tun = null;
        JSONArray inbounds = root.optJSONArray("inbounds");
        for (int i = 0; inbounds != null && i < inbounds.length() && tun == null; i++) {
            JSONObject inbound = inbounds.optJSONObject(i);
            if (inbound != null && "tun".equals(inbound.optString("type"))) tun = inbound;
        }
        if (tun == null) throw new Exception("config has no tun inbound");
        TunOptions tunOptions = new TunOptions(tun, root.optJSONObject("dns"));

        platform.openTun(tunOptions);
        monitor = new InterfaceMonitor();
        platform.startDefaultInterfaceMonitor(monitor);

        // What the engine asks of the host before it dials out: the interfaces it may use and,
        // through the platform's DNS, the address of the proxy server.
        int interfaces = 0;
        for (NetworkInterfaceIterator list = platform.getInterfaces(); list != null && list.hasNext(); list.next()) {
            interfaces++;
        }
        JSONArray rules = route == null ? null : route.optJSONArray("rules");
        handler.writeDebugMessage("service started: outbound " + finalOutbound(root, route) + ", "
                + (rules == null ? 0 : rules.length()) + " route rules, " + ruleSetCount + " rule sets, "
                + interfaces + " interfaces, server " + resolve(root));
    }

    /** The first outbound's server as the platform's DNS answers it, or "unresolved". */
    private String resolve(JSONObject root) {
        JSONArray outbounds = root.optJSONArray("outbounds");
        JSONObject first = outbounds == null ? null : outbounds.optJSONObject(0);
        String server = first == null ? "" : first.optString("server", "");
        LocalDNSTransport dns = platform.localDNSTransport();
        if (server.isEmpty() || dns == null) return "unresolved";
        ExchangeContext context = new ExchangeContext();
        dns.lookup(context, "ip4", server);
        return server + " " + (context.addresses() == null ? "unresolved" : context.addresses().replace('\n', ','));
    }

    /** Stops the running service, if any; the server itself stays usable. */
    public synchronized void closeService() {
        if (monitor == null) return;
        InterfaceMonitor running = monitor;
        monitor = null;
        platform.closeDefaultInterfaceMonitor(running);
    }

    public synchronized void close() {
        closeService();
        closed = true;
    }

    /** route.final, else the first outbound's tag, else "direct". */
    private static String finalOutbound(JSONObject root, JSONObject route) {
        String tag = route == null ? "" : route.optString("final", "");
        if (!tag.isEmpty()) return tag;
        JSONArray outbounds = root.optJSONArray("outbounds");
        JSONObject first = outbounds == null ? null : outbounds.optJSONObject(0);
        tag = first == null ? "" : first.optString("tag", "");
        return tag.isEmpty() ? "direct" : tag;
    }

    /** Reports each default interface the platform announces; an empty name means none is left. */
    private final class InterfaceMonitor implements InterfaceUpdateListener {
        @Override public void updateDefaultInterface(String name, int index, boolean metered, boolean constrained) {
            handler.writeDebugMessage(name == null || name.isEmpty() ? "default interface lost"
                    : "default interface " + name + " (index " + index + (metered ? ", metered)" : ")"));
        }
    }
}
