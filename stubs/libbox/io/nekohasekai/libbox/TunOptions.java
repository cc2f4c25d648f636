// Stand-in for the VPN engine's Android binding: tun settings read from the config's tun inbound.
package io.nekohasekai.libbox;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Every getter returning an iterator hands out a fresh one, so each can be read once per call.
 */
public final class TunOptions {
    private final int mtu;
    private final boolean autoRoute;
    private final List<RoutePrefix> inet4Address = new ArrayList<>();
    private final List<RoutePrefix> inet6Address = new ArrayList<>();
    private final List<RoutePrefix> inet4RouteAddress = new ArrayList<>();
    private final List<RoutePrefix> inet6RouteAddress = new ArrayList<>();
    private final List<RoutePrefix> inet4RouteExcludeAddress = new ArrayList<>();
    private final List<RoutePrefix> inet6RouteExcludeAddress = new ArrayList<>();
    private final List<RoutePrefix> inet4RouteRange = new ArrayList<>();
    private final List<RoutePrefix> inet6RouteRange = new ArrayList<>();
    private final List<String> excludePackage;
    private final List<String> dnsServerAddress = new ArrayList<>();
    private final DNSMode dnsMode;

    /**
     * Reads the tun inbound; dns is the config's "dns" object or null. Throws on a missing
     * address or a malformed prefix.
     */
    TunOptions(JSONObject tun, JSONObject dns) throws Exception {
        if (!tun.has("address")) throw new Exception("tun inbound has no address");
        splitByFamily(strings(tun, "address"), inet4Address, inet6Address);
        // A missing mtu gives 0 in this stub, while the engine fills in its own default MTU.
        mtu = tun.optInt("mtu", 0);
        autoRoute = tun.optBoolean("auto_route", false);
        splitByFamily(strings(tun, "route_address"), inet4RouteAddress, inet6RouteAddress);
        splitByFamily(strings(tun, "route_exclude_address"), inet4RouteExcludeAddress, inet6RouteExcludeAddress);
        excludePackage = strings(tun, "exclude_package");

        // Ranges for Android before 13: the given routes, or with auto_route and no route_address
        // at all, the default route of each family that has an address.
        boolean noRoutes = inet4RouteAddress.isEmpty() && inet6RouteAddress.isEmpty();
        // The ranges are copied from the routes without removing route_exclude_address, so they
        // still cover the excluded prefixes. The engine takes those prefixes out, for systems that
        // cannot exclude routes.
        inet4RouteRange.addAll(inet4RouteAddress);
        inet6RouteRange.addAll(inet6RouteAddress);
        if (autoRoute && noRoutes) {
            if (!inet4Address.isEmpty()) inet4RouteRange.add(new RoutePrefix("0.0.0.0", 0));
            if (!inet6Address.isEmpty()) inet6RouteRange.add(new RoutePrefix("::", 0));
        }

        JSONArray servers = dns == null ? null : dns.optJSONArray("servers");
        int serverCount = servers == null ? 0 : servers.length();
        for (int i = 0; i < serverCount; i++) {
            JSONObject server = servers.optJSONObject(i);
            String value = server == null ? "" : server.optString("server", "");
            if (isIpLiteral(value)) dnsServerAddress.add(value);
        }
        dnsMode = new DNSMode(serverCount == 0 ? "disabled" : "hijack");
    }

    public int getMTU() {
        return mtu;
    }

    public boolean getAutoRoute() {
        return autoRoute;
    }

    public RoutePrefixIterator getInet4Address() {
        return new Prefixes(inet4Address);
    }

    public RoutePrefixIterator getInet6Address() {
        return new Prefixes(inet6Address);
    }

    public RoutePrefixIterator getInet4RouteAddress() {
        return new Prefixes(inet4RouteAddress);
    }

    public RoutePrefixIterator getInet6RouteAddress() {
        return new Prefixes(inet6RouteAddress);
    }

    public RoutePrefixIterator getInet4RouteExcludeAddress() {
        return new Prefixes(inet4RouteExcludeAddress);
    }

    public RoutePrefixIterator getInet6RouteExcludeAddress() {
        return new Prefixes(inet6RouteExcludeAddress);
    }

    public RoutePrefixIterator getInet4RouteRange() {
        return new Prefixes(inet4RouteRange);
    }

    public RoutePrefixIterator getInet6RouteRange() {
        return new Prefixes(inet6RouteRange);
    }

    public StringIterator getExcludePackage() {
        return new Strings(excludePackage);
    }

    /** The dns.servers "server" values that are IP literals. */
    public StringIterator getDNSServerAddress() {
        return new Strings(dnsServerAddress);
    }

    public DNSMode getDNSMode() {
        return dnsMode;
    }

    /** Reads a key holding a string or an array of strings; a missing key gives an empty list. */
    private static List<String> strings(JSONObject object, String key) throws Exception {
        List<String> result = new ArrayList<>();
        Object value = object.opt(key);
        if (value instanceof JSONArray array) {
            for (int i = 0; i < array.length(); i++) result.add(array.getString(i));
        } else if (value != null && value != JSONObject.NULL) {
            result.add(value.toString());
        }
        return result;
    }

    /** Parses "address/prefix" values; a value without a prefix is a single host. */
    private static void splitByFamily(List<String> values, List<RoutePrefix> inet4, List<RoutePrefix> inet6)
            throws Exception {
        for (String value : values) {
            int slash = value.indexOf('/');
            String address = slash < 0 ? value : value.substring(0, slash);
            if (!isIpLiteral(address)) throw new Exception("invalid prefix: " + value);
            boolean ipv6 = address.indexOf(':') >= 0;
            int max = ipv6 ? 128 : 32;
            int prefix;
            try {
                prefix = slash < 0 ? max : Integer.parseInt(value.substring(slash + 1));
            } catch (NumberFormatException error) {
                throw new Exception("invalid prefix: " + value);
            }
            if (prefix < 0 || prefix > max) throw new Exception("invalid prefix: " + value);
            (ipv6 ? inet6 : inet4).add(new RoutePrefix(address, prefix));
        }
    }

    /** Checks the text itself, so a host name never triggers a DNS lookup. */
    private static boolean isIpLiteral(String value) {
        if (value.isEmpty()) return false;
        if (value.indexOf(':') < 0) {
            String[] parts = value.split("\\.", -1);
            if (parts.length != 4) return false;
            for (String part : parts) {
                if (part.isEmpty() || part.length() > 3 || !part.chars().allMatch(Character::isDigit)) return false;
                if (Integer.parseInt(part) > 255) return false;
            }
            return true;
        }
        for (char c : value.toCharArray()) {
            if (Character.digit(c, 16) < 0 && c != ':' && c != '.') return false;
        }
        // Text with a colon is parsed as an IPv6 literal, never looked up.
        try {
            InetAddress.getByName(value);
            return true;
        } catch (Exception error) {
            return false;
        }
    }

    private static final class Prefixes implements RoutePrefixIterator {
        private final List<RoutePrefix> items;
        private int cursor;

        private Prefixes(List<RoutePrefix> items) {
            this.items = items;
        }

        @Override public boolean hasNext() {
            return cursor < items.size();
        }

        @Override public RoutePrefix next() {
            if (cursor >= items.size()) throw new NoSuchElementException();
            return items.get(cursor++);
        }
    }

    private static final class Strings implements StringIterator {
        private final List<String> items;
        private int cursor;

        private Strings(List<String> items) {
            this.items = items;
        }

        @Override public boolean hasNext() {
            return cursor < items.size();
        }

        @Override public String next() {
            if (cursor >= items.size()) throw new NoSuchElementException();
            return items.get(cursor++);
        }

        @Override public int len() {
            return items.size();
        }
    }
}
