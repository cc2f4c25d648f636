// Stand-in for the app's backend service (https://service.example): sign-in, accounts, plans,
// orders, tickets and tunnel configs, served over HTTPS on port 443 of the address that
// service.example names (stubs/service/hosts: 127.0.0.1), with state in memory.
package example.service;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Server {
    private static final long DAY = 24L * 60 * 60 * 1000;
    private static final double GB = 1024.0 * 1024 * 1024;
    private static final ZoneId ZONE = ZoneId.of("Asia/Shanghai");
    private static final Pattern ITEM = Pattern.compile("/api/(orders|tickets)/(\\d+)(?:/(paid|cancel))?");
    private static final Map<String, String> METHODS = Map.of("alipay", "支付宝", "wxpay", "微信支付");
    private static final Map<String, String> ORDER_LABELS = Map.of("pending", "待支付", "cancelled", "已取消");
    private static final Map<String, int[]> PACES = Map.of("steady", new int[] {20, 50},
            "normal", new int[] {50, 100}, "fast", new int[] {100, 300});
    private static Server running;

    /** Plans, lines, news, notice and release, as catalogue.json holds them. */
    public final JSONObject catalogue;
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Account> sessions = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int lastOrder, lastTicket;

    /** Starts the service once; later calls return the running instance. */
    public static synchronized Server start() throws Exception {
        if (running == null) running = new Server();
        return running;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("service.example stand-in listening on " + InetAddress.getByName("service.example").getHostAddress() + ":443");
        Thread.currentThread().join();
    }

    private Server() throws Exception {
        String path = System.getProperty("service.catalogue", "stubs/service/catalogue.json");
        catalogue = new JSONObject(Files.readString(Path.of(path)));
        char[] pass = System.getProperty("service.pass", "").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("service.store"))) {
            store.load(in, pass);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, pass);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer http = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("service.example"), 443), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(tls));
        http.createContext("/", this::handle);
        http.start();
    }

    /** The account with this user name, or null. */
    public synchronized Account account(String username) {
        return accounts.get(username);
    }

    /** An error answer: {"error": message}, plus "closed": true when the account may not connect. */
    private static final class Refused extends Exception {
        final int status;
        final boolean closed;

        Refused(int status, String message, boolean closed) {
            super(message);
            this.status = status;
            this.closed = closed;
        }
    }

    private static Refused no(int status, String message) {
        return new Refused(status, message, false);
    }

    private synchronized void handle(HttpExchange exchange) {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/download/")) { download(exchange, path.substring(10)); return; }
            int status = 200;
            JSONObject reply;
            try {
                String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                JSONObject body;
                try { body = text.isBlank() ? new JSONObject() : new JSONObject(text); }
                catch (Exception e) { throw no(400, "请求格式错误"); }
                reply = route(exchange.getRequestMethod(), path, query(exchange.getRequestURI().getRawQuery()), body,
                        exchange.getRequestHeaders().getFirst("Authorization"));
            } catch (Refused refused) {
                status = refused.status;
                reply = new JSONObject().put("error", refused.getMessage());
                if (refused.closed) reply.put("closed", true);
            } catch (Exception e) {
                status = 500;
                reply = new JSONObject().put("error", "服务器内部错误");
            }
            send(exchange, status, "application/json; charset=utf-8", reply.toString());
        } catch (Exception ignored) {
            // The client went away; nothing left to answer.
        }
    }

    private JSONObject route(String method, String path, Map<String, String> query, JSONObject body, String auth)
            throws Exception {
        String call = method + " " + path;
        switch (call) {
            case "POST /api/register": return register(body);
            case "POST /api/login": return login(body);
            case "GET /api/status": return new JSONObject().put("notice", catalogue.optString("notice"));
            case "GET /api/release": return release();
            default: break;
        }
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
        if (token.isEmpty()) throw no(401, "请先登录");
        Account account = sessions.get(token);
        if (account == null) throw no(401, "登录已失效，请重新登录");
        switch (call) {
            case "POST /api/logout": sessions.remove(token); return new JSONObject().put("ok", true);
            case "GET /api/me": return me(account);
            case "GET /api/plans": return new JSONObject().put("plans", catalogue.getJSONArray("plans"));
            case "GET /api/nodes": return new JSONObject().put("nodes", catalogue.getJSONArray("nodes"));
            case "GET /api/announcements":
                return new JSONObject().put("items", catalogue.getJSONArray("announcements"));
            case "GET /api/orders": return orders(account);
            case "POST /api/orders": return createOrder(account, body);
            case "POST /api/redeem":
                throw no(400, body.optString("code").trim().isEmpty() ? "请输入兑换码" : "兑换码无效或已被使用");
            case "GET /api/tickets": return tickets(account);
            case "POST /api/tickets": return createTicket(account, body);
            case "GET /api/config": return config(account, query);
            default: break;
        }
        Matcher item = ITEM.matcher(path);
        if (!item.matches()) throw no(404, "没有这个接口");
        int id = Integer.parseInt(item.group(2));
        String action = item.group(3) == null ? "" : item.group(3);
        if (item.group(1).equals("orders") && method.equals("POST") && !action.isEmpty()) {
            return orderAction(account, id, action);
        }
        if (item.group(1).equals("tickets") && action.isEmpty()) {
            if (method.equals("GET")) return openTicket(account, id);
            if (method.equals("POST")) return replyTicket(account, id, body);
        }
        throw no(404, "没有这个接口");
    }

    // Sign-in

    private JSONObject register(JSONObject body) throws Exception {
        String name = body.optString("username").trim();
        String password = body.optString("password");
        if (name.isEmpty() || password.isEmpty() || body.optString("again").isEmpty()) {
            throw no(400, "请填写用户名和两次密码");
        }
        if (!password.equals(body.optString("again"))) throw no(400, "两次输入的密码不一致");
        if (accounts.containsKey(name)) throw no(409, "用户名已被占用");
        Account account = new Account(name, password, body.optString("device"));
        accounts.put(name, account);
        return session(account);
    }

    private JSONObject login(JSONObject body) throws Exception {
        Account account = accounts.get(body.optString("username").trim());
        if (account == null || !account.passwordIs(body.optString("password"))) {
            throw no(401, "用户名或密码错误");
        }
        return session(account);
    }

    private JSONObject session(Account account) throws Exception {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        String token = HexFormat.of().formatHex(bytes);
        sessions.put(token, account);
        return new JSONObject().put("token", token).put("username", account.username)
                .put("active", active(account));
    }

    // Membership

    private JSONObject plan(int id) {
        JSONArray plans = catalogue.optJSONArray("plans");
        for (int i = 0; i < plans.length(); i++) {
            if (plans.optJSONObject(i).optInt("id") == id) return plans.optJSONObject(i);
        }
        return null;
    }

    private static boolean isPack(JSONObject plan) {
        return plan != null && "data".equals(plan.optString("kind"));
    }

    private static long total(JSONObject plan) {
        return plan == null ? 0 : (long) (plan.optLong("traffic_gb") * GB);
    }

    private boolean active(Account account) {
        JSONObject plan = plan(account.planId);
        if (account.paidUntil <= System.currentTimeMillis()) return false;
        return !isPack(plan) || account.usedBytes < total(plan);
    }

    private String reason(Account account) {
        if (active(account)) return "";
        if (account.paidUntil == 0) return "尚未购买套餐";
        if (account.paidUntil <= System.currentTimeMillis()) {
            Instant end = Instant.ofEpochMilli(account.paidUntil);
            return "套餐已于 " + DateTimeFormatter.ISO_LOCAL_DATE.format(end.atZone(ZONE)) + " 到期";
        }
        return "流量包已用完";
    }

    private static String gb(long bytes) {
        return String.format("%.1f GB", bytes / GB);
    }

    private JSONObject me(Account account) throws Exception {
        JSONObject plan = plan(account.planId);
        boolean active = active(account);
        JSONArray meters = new JSONArray();
        String quotaLeft = "";
        if (plan != null && account.paidUntil > 0 && total(plan) > 0) {
            long total = total(plan);
            long used = Math.min(Math.max(account.usedBytes, 0), total);
            if (isPack(plan)) quotaLeft = gb(total - used);
            meters.put(new JSONObject().put("kind", isPack(plan) ? "pack" : "month")
                    .put("percent", (int) (used * 100 / total)).put("used", gb(used))
                    .put("left", gb(total - used)).put("total", gb(total)));
        }
        int unread = 0;
        for (Account.Ticket ticket : account.tickets) {
            for (Account.Message message : ticket.messages) if (message.staff && !message.read) unread++;
        }
        long left = account.paidUntil - System.currentTimeMillis();
        return new JSONObject().put("username", account.username).put("active", active)
                .put("days_left", active ? (int) ((left + DAY - 1) / DAY) : 0)
                .put("quota_left", quotaLeft).put("meters", meters)
                .put("device_limit", plan == null ? 0 : plan.optInt("device_limit"))
                .put("devices_online", account.devices.size())
                .put("reason", reason(account)).put("ticket_replies", unread);
    }

    // Orders

    private JSONObject orderJson(Account.Order order) throws Exception {
        JSONObject plan = plan(order.planId);
        return new JSONObject().put("id", order.id).put("number", order.number)
                .put("plan_id", order.planId).put("plan_name", plan == null ? "" : plan.optString("name"))
                .put("price", plan == null ? "" : plan.optString("price"))
                .put("method", order.method).put("method_name", METHODS.getOrDefault(order.method, order.method))
                .put("status", order.status).put("status_label", ORDER_LABELS.getOrDefault(order.status, order.status))
                .put("pay_url", "https://service.example/pay/" + order.number)
                .put("created_at", Instant.ofEpochMilli(order.created).toString());
    }

    private JSONObject orders(Account account) throws Exception {
        JSONArray list = new JSONArray();
        for (Account.Order order : account.orders) list.put(orderJson(order));
        return new JSONObject().put("orders", list);
    }

    private JSONObject createOrder(Account account, JSONObject body) throws Exception {
        int planId = body.optInt("plan_id");
        if (plan(planId) == null) throw no(404, "套餐不存在");
        String method = body.optString("method");
        if (!METHODS.containsKey(method)) throw no(400, "不支持的支付方式");
        int id = ++lastOrder;
        String day = DateTimeFormatter.ofPattern("yyyyMMdd").format(Instant.now().atZone(ZONE));
        String number = "HW" + day + String.format("%05d", id);
        Account.Order order = new Account.Order(id, number, planId, method);
        account.orders.add(order);
        return orderJson(order);
    }

    private Account.Order order(Account account, int id) throws Refused {
        for (Account.Order order : account.orders) if (order.id == id) return order;
        throw no(404, "订单不存在");
    }

    private JSONObject orderAction(Account account, int id, String action) throws Exception {
        Account.Order order = order(account, id);
        if (!order.status.equals("pending")) {
            throw no(409, "订单" + ORDER_LABELS.getOrDefault(order.status, order.status));
        }
        if (action.equals("cancel")) {
            order.status = "cancelled";
            return orderJson(order);
        }
        return orderJson(order).put("message", "尚未收到这笔订单的付款，订单仍在等待支付。");
    }

    // Tickets

    private static JSONObject ticketJson(Account.Ticket ticket, boolean withMessages) throws Exception {
        int count = ticket.messages.size();
        boolean answered = count > 0 && ticket.messages.get(count - 1).staff;
        JSONObject json = new JSONObject().put("id", ticket.id).put("subject", ticket.subject)
                .put("status_label", answered ? "客服已回复" : "等待客服回复");
        if (withMessages) {
            JSONArray messages = new JSONArray();
            for (Account.Message message : ticket.messages) {
                messages.put(new JSONObject().put("staff", message.staff).put("body", message.body));
            }
            json.put("messages", messages);
        }
        return json;
    }

    private JSONObject tickets(Account account) throws Exception {
        JSONArray list = new JSONArray();
        for (Account.Ticket ticket : account.tickets) list.put(ticketJson(ticket, false));
        return new JSONObject().put("tickets", list);
    }

    private Account.Ticket ticket(Account account, int id) throws Refused {
        for (Account.Ticket ticket : account.tickets) if (ticket.id == id) return ticket;
        throw no(404, "工单不存在");
    }

    private JSONObject createTicket(Account account, JSONObject body) throws Exception {
        String subject = body.optString("subject").trim();
        String text = body.optString("body").trim();
        if (subject.isEmpty() || text.isEmpty()) throw no(400, "请填写标题和问题描述");
        Account.Ticket ticket = new Account.Ticket(++lastTicket, subject);
        ticket.messages.add(new Account.Message(false, text));
        account.tickets.add(ticket);
        return ticketJson(ticket, true);
    }

    private JSONObject openTicket(Account account, int id) throws Exception {
        Account.Ticket ticket = ticket(account, id);
        for (Account.Message message : ticket.messages) message.read = true;
        return ticketJson(ticket, true);
    }

    private JSONObject replyTicket(Account account, int id, JSONObject body) throws Exception {
        Account.Ticket ticket = ticket(account, id);
        String text = body.optString("body").trim();
        if (text.isEmpty()) throw no(400, "回复内容不能为空");
        ticket.messages.add(new Account.Message(false, text));
        return ticketJson(ticket, true);
    }

    // Tunnel config

    private JSONObject node(String id) throws Refused {
        JSONArray nodes = catalogue.optJSONArray("nodes");
        for (int i = 0; i < nodes.length(); i++) {
            JSONObject node = nodes.optJSONObject(i);
            boolean wanted = id.isEmpty() ? node.optBoolean("available")
                    : String.valueOf(node.optInt("id")).equals(id);
            if (!wanted) continue;
            if (!node.optBoolean("available")) throw no(409, node.optString("name") + " 线路暂不可用");
            return node;
        }
        throw no(404, id.isEmpty() ? "暂无可用线路" : "线路不存在");
    }

    private static boolean offers(JSONObject node, String proto) {
        JSONArray protocols = node.optJSONArray("protocols");
        for (int i = 0; protocols != null && i < protocols.length(); i++) {
            if (proto.equals(protocols.optString(i))) return true;
        }
        return false;
    }

    private static String param(Map<String, String> query, String name, String fallback) {
        String value = query.getOrDefault(name, "");
        return value.isEmpty() ? fallback : value;
    }

    private JSONObject config(Account account, Map<String, String> query) throws Exception {
        if (!active(account)) throw new Refused(403, reason(account), true);
        String mode = param(query, "mode", "smart");
        if (!mode.equals("smart") && !mode.equals("global")) throw no(400, "未知的模式");
        String dns = param(query, "dns", "cloudflare");
        if (!dns.equals("google") && !dns.equals("cloudflare")) throw no(400, "未知的 DNS 选项");
        int[] pace = PACES.get(param(query, "pace", "normal"));
        if (pace == null) throw no(400, "未知的速度档位");
        JSONObject node = node(param(query, "node", ""));
        String proto = param(query, "proto", node.optString("recommended"));
        if (!offers(node, proto)) throw no(400, node.optString("name") + " 不支持 " + proto);
        String device = param(query, "device", "");
        if (!device.isEmpty()) account.devices.add(device);

        JSONObject dnsPart = new JSONObject()
                .put("servers", new JSONArray()
                        .put(new JSONObject().put("tag", "remote").put("type", "udp")
                                .put("server", dns.equals("google") ? "8.8.8.8" : "1.1.1.1"))
                        .put(new JSONObject().put("tag", "local").put("type", "local")))
                .put("final", "remote");
        JSONObject tun = new JSONObject().put("type", "tun").put("tag", "tun-in")
                .put("address", new JSONArray().put("172.19.0.1/30").put("fdfe:dcba:9876::1/126"))
                .put("mtu", 9000).put("auto_route", true).put("strict_route", true);
        JSONObject proxy = new JSONObject().put("type", proto).put("tag", "proxy")
                .put("server", node.optString("server")).put("server_port", node.optInt("port"))
                .put("up_mbps", pace[0]).put("down_mbps", pace[1]);
        JSONArray rules = new JSONArray()
                .put(new JSONObject().put("action", "sniff"))
                .put(new JSONObject().put("protocol", "dns").put("action", "hijack-dns"));
        JSONObject route = new JSONObject().put("rules", rules);
        if (mode.equals("smart")) {
            rules.put(new JSONObject().put("rule_set", new JSONArray().put("geoip-cn").put("geosite-cn"))
                    .put("outbound", "direct"));
            route.put("rule_set", new JSONArray().put(ruleSet("geoip-cn")).put(ruleSet("geosite-cn")));
        }
        route.put("final", "proxy").put("auto_detect_interface", true);
        return new JSONObject().put("log", new JSONObject().put("level", "info")).put("dns", dnsPart)
                .put("inbounds", new JSONArray().put(tun))
                .put("outbounds", new JSONArray().put(proxy)
                        .put(new JSONObject().put("type", "direct").put("tag", "direct")))
                .put("route", route);
    }

    private static JSONObject ruleSet(String tag) throws Exception {
        return new JSONObject().put("tag", tag).put("type", "local").put("format", "binary")
                .put("path", tag + ".srs");
    }

    // Release and download

    private JSONObject release() throws Exception {
        JSONObject release = catalogue.getJSONObject("release");
        return new JSONObject().put("android", release.optString("android"))
                .put("android_url", "https://service.example/download/" + release.optString("file"));
    }

    private void download(HttpExchange exchange, String file) throws Exception {
        JSONObject release = catalogue.getJSONObject("release");
        if (!file.equals(release.optString("file"))) {
            send(exchange, 404, "text/plain; charset=utf-8", "没有这个文件\n");
            return;
        }
        // Not a signed Android package: the app's signer check has to turn it down.
        send(exchange, 200, "application/vnd.android.package-archive",
                "service.example stand-in: placeholder for Android " + release.optString("android") + ", not a signed package\n");
    }

    // HTTP plumbing

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            String name = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            query.put(URLDecoder.decode(name, StandardCharsets.UTF_8),
                    URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, String type, String text) throws Exception {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
