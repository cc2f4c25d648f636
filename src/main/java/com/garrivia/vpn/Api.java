/*
 * Wraps the service's JSON HTTP endpoints as static calls that each build a path and an optional
 * JSON body and pass them to one shared request method. request opens a connection to BASE plus
 * the path, adds a bearer header when a token is given, writes any body as UTF-8 JSON and parses
 * the reply text as a JSONObject. Replies with status 400 or above are still parsed and returned,
 * so callers check for an "error" key themselves; only config turns that key into a thrown
 * exception. prefs gives the private "haiwan" store that screens use to keep the token.
 */
package com.garrivia.vpn;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class Api {
    private Api() {}

    public static final String BASE = "https://service.example";

    /**
     * Every call with any Context of this app opens the same named file, so a value written from
     * one screen is read back in another.
     */
    public static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("haiwan", Context.MODE_PRIVATE);
    }

    public static JSONObject login(String username, String password) throws Exception {
        JSONObject body = new JSONObject();
        body.put("username", username);
        body.put("password", password);
        return request("POST", "/api/login", body.toString(), null);
    }

    /**
     * Both password entries go to the server unchanged; nothing here compares them. The device
     * value is the platform's ANDROID_ID setting.
     */
    public static JSONObject register(Context context, String username, String password, String again) throws Exception {
        JSONObject body = new JSONObject();
        body.put("username", username);
        body.put("password", password);
        body.put("again", again);
        body.put("device", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        return request("POST", "/api/register", body.toString(), null);
    }

    public static JSONObject plans(String token)  throws Exception {
        return request("GET", "/api/plans", null, token);
    }

    public static JSONObject orders(String token) throws Exception
    { return request("GET", "/api/orders", null, token); }

    public static JSONObject redeem(String token, String code) throws Exception {
        JSONObject body = new JSONObject();
        body.put("code", code);
        return request("POST", "/api/redeem", body.toString(), token);
    }

    public static JSONObject createOrder(String token, int planId, String method) throws Exception {
        JSONObject body = new JSONObject();
        body.put("plan_id", planId);
        body.put("method", method);
        return request("POST", "/api/orders", body.toString(), token);
    }

    /**
     * The empty JSON object makes request write a body with the JSON content type; a null body
     * would send none.
     */
    public static JSONObject markPaid(String token, int orderId) throws Exception
    { return request("POST", "/api/orders/" + orderId + "/paid", "{}", token); }

    public static JSONObject cancelOrder(String token, int orderId) throws Exception
    { return request("POST", "/api/orders/" + orderId + "/cancel", "{}", token); }

    public static JSONObject requestLogout(String token) throws Exception
    { return request("POST", "/api/logout", "{}", token); }

    public static JSONObject me(String token)  throws Exception {
        return request("GET", "/api/me", null, token);
    }

    public static JSONObject nodes(String token)  throws Exception {
        return request("GET", "/api/nodes", null, token);
    }

    public static JSONObject announcements(String token)  throws Exception {
        return request("GET", "/api/announcements", null, token);
    }

    /**
     * release and status pass a null token, so these calls go out with no Authorization header.
     */
    public static JSONObject release() throws Exception
    { return request("GET", "/api/release", null, null); }

    public static JSONObject status() throws Exception
    {return request("GET", "/api/status", null, null); }

    public static JSONObject tickets(String token) throws Exception
    { return request("GET", "/api/tickets", null, token); }

    public static JSONObject ticket(String token, int ticketId) throws Exception
    { return request("GET", "/api/tickets/" + ticketId, null, token); }

    public static JSONObject createTicket(String token, String subject, String body) throws Exception {
        JSONObject json = new JSONObject();
        json.put("subject", subject);
        json.put("body", body);
        return request("POST", "/api/tickets", json.toString(), token);
    }

    public static JSONObject replyTicket(String token, int ticketId, String body) throws Exception {
        JSONObject json = new JSONObject();
        json.put("body", body);
        return request("POST", "/api/tickets/" + ticketId, json.toString(), token);
    }

    /**
     * Percent-encodes a query value as UTF-8, for example a space becomes "+" and "&" becomes
     * "%26"; if the charset lookup throws, the input is returned as given.
     */
    private static String form(String value) {
        try { return URLEncoder.encode(value, "UTF-8"); } catch (UnsupportedEncodingException error) { return value; }
    }

    /**
     * Lets callers tell a reply flagged "closed" apart from other failures; both carry the
     * server's message.
     */
    public static class Closed extends Exception { public Closed(String message) { super(message); } }

    /**
     * The query always starts with mode; device, proto, pace and dns are appended only when
     * non-null and non-empty, and node only when positive. For example mode "full", node 3,
     * protocol "udp" and the rest null give "/api/config?mode=full&node=3&proto=udp".
     */
    public static String config(String token, String mode, int node, String protocol,
                                String pace, String dnsAll, String device) throws Exception {
        String path = "/api/config?mode=" + mode;
        if (device != null && !device.isEmpty()) path += "&device=" + form(device);
        if (node > 0) path += "&node=" + node;
        if (protocol != null && !protocol.isEmpty()) path += "&proto=" + form(protocol);
        if (pace != null && !pace.isEmpty()) path += "&pace=" + form(pace);
        if (dnsAll != null && !dnsAll.isEmpty()) path += "&dns=" + form(dnsAll);
        JSONObject response = request("GET", path, null, token);
        // Unlike the other calls, an error reply is thrown here; a successful reply is handed back
        // as its serialized JSON text.
        if (response.has("error")) {
            String message = response.optString("error");
            if (response.optBoolean("closed")) throw new Closed(message);
            throw new Exception(message);
        }
        return response.toString();
    }

    private static JSONObject request(String method, String path, String body, String token) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(BASE + path).openConnection();
        // A server that stalls fails within 15 seconds on connect or 20 seconds on read, with the
        // exception reaching the caller.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(20000);
        connection.setRequestMethod(method);
        connection.setRequestProperty("X-Haiwan-Client", "android");
        if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream output = connection.getOutputStream()) { output.write(body.getBytes(StandardCharsets.UTF_8)); }
        }
        // getResponseCode sends the request and waits for the status; for 400 and above the input
        // stream would throw, so the error body is read instead.
        int code = connection.getResponseCode();
        String text = read(code >= 400 ? connection.getErrorStream() : connection.getInputStream());
        // A missing error stream and an empty body both end here; the message comes from the app
        // string resource when HaiwanApp.app is set, else the literal "empty".
        if (text == null || text.isEmpty()) throw new Exception(HaiwanApp.app == null ? "empty" : HaiwanApp.app.getString(R.string.empty_server));
        return new JSONObject(text);
    }

    /**
     * readLine drops line breaks, so lines are joined without them; JSON text outside strings
     * ignores such whitespace, so parsing still works. A null stream yields "".
     */
    private static String read(InputStream stream) throws Exception {
        if (stream == null) return "";
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) builder.append(line);
        }
        return builder.toString();
    }
}
