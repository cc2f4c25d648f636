/*
 * Injects local block-list rule sets and one reject rule into a JSON proxy config string, driven
 * by four on/off toggles in the app preferences. apply collects rule-set entries and their tags
 * side by side through addFile, returns the config untouched when nothing is on, and otherwise
 * splices both lists into the parsed route object. enabledCount reads the same four toggles for a
 * count. The "block_threat" toggle adds two rule sets but counts as one.
 */
package com.garrivia.vpn;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

/** 按设置中的过滤开关，向配置注入本地规则集（route.rule_set）及对应的拒绝规则。 */
public final class Filters {
    private Filters() {}

    /**
     * Result ranges from 0 to 4, one per toggle, even though the threat toggle makes apply add
     * both a phishing and a malware rule set.
     */
    public static int enabledCount(Context context) {
        int count = Api.prefs(context).getBoolean("block_ads", false) ? 1 : 0;
        if (Api.prefs(context).getBoolean("block_threat", false)) count++;
        if (Api.prefs(context).getBoolean("block_adult", false)) count++;
        if (Api.prefs(context).getBoolean("block_gamble", false)) count++;
        return count;
    }

    /**
     * With no toggle on the config is returned without parsing; otherwise root.route and
     * route.rules must exist, or getJSONObject and getJSONArray throw.
     */
    public static String apply(Context context, String config) throws Exception {
        JSONArray refs = new JSONArray();
        JSONArray ruleSets = new JSONArray();
        add(context, "block_ads", "ads", "geosite-category-ads-all.srs", ruleSets, refs);
        if (Api.prefs(context).getBoolean("block_threat", false)) {
            addFile("threat", "geosite-phishing.srs", ruleSets, refs);
            addFile("malware", "geosite-malware.srs", ruleSets, refs);
        }
        add(context, "block_adult", "adult", "geosite-category-porn.srs", ruleSets, refs);
        add(context, "block_gamble", "gamble", "geosite-gambling.srs", ruleSets, refs);
        if (refs.length() == 0) return config;
        JSONObject root = new JSONObject(config);
        JSONObject route = root.getJSONObject("route");
        JSONArray rules = route.getJSONArray("rules");
        // New entries come first and any existing rule_set entries follow them; tags are not
        // checked against the existing ones.
        JSONArray formerRuleSets = route.optJSONArray("rule_set");
        if (formerRuleSets != null) {
            for (int i = 0; i < formerRuleSets.length(); i++) ruleSets.put(formerRuleSets.get(i));
        }
        route.put("rule_set", ruleSets);
        // The reject rule goes right after the last sniff / hijack-dns rule
        int firstRouteRule = 0;
        // For example, actions [sniff, hijack-dns, route] leave firstRouteRule at 2, so reject
        // lands before the route rule; with no sniff or hijack-dns it stays 0 and reject becomes
        // the first rule.
        for (int i = 0; i < rules.length(); i++) {
            String action = rules.getJSONObject(i).optString("action");
            if ("sniff".equals(action) || "hijack-dns".equals(action)) firstRouteRule = i + 1;
        }
        JSONArray nextRules = new JSONArray();
        for (int i = 0; i < firstRouteRule; i++) nextRules.put(rules.get(i));
        // A single reject rule lists every enabled tag, e.g. ["ads","threat","malware"] when ads
        // and threat protection are on.
        JSONObject reject = new JSONObject();
        reject.put("rule_set", refs);
        reject.put("action", "reject");
        nextRules.put(reject);
        for (int i = firstRouteRule; i < rules.length(); i++) nextRules.put(rules.get(i));
        route.put("rules", nextRules);
        return root.toString();
    }

    private static void add(Context context, String preference, String tag, String file, JSONArray ruleSets, JSONArray refs) throws Exception {
        if (Api.prefs(context).getBoolean(preference, false)) addFile(tag, file, ruleSets, refs);
    }

    /**
     * Keeps ruleSets and refs in step, so the reject rule names exactly the entries added here;
     * the path is a bare file name, the same names HaiwanApp copies into the files directory.
     */
    private static void addFile(String tag, String file, JSONArray ruleSets, JSONArray refs) throws Exception {
        JSONObject ruleSet = new JSONObject();
        ruleSet.put("tag", tag);
        ruleSet.put("type", "local");
        ruleSet.put("format", "binary");
        ruleSet.put("path", file);
        ruleSets.put(ruleSet);
        refs.put(tag);
    }
}
