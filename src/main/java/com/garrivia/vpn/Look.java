/*
 * Shared appearance helpers reading the "lang" and "theme" preferences. applyLocale is called at
 * application start, and applyTheme by each activity before super.onCreate. style turns a stored
 * theme key into a style resource, color resolves an attribute against the active theme, and
 * protocolName builds display labels for protocol types.
 */
package com.garrivia.vpn;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.TypedValue;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.os.LocaleListCompat;

/** 界面外观的公共基础：语言、主题。 */
public final class Look {
    private Look() {}

    /** 将设置中的语言偏好交给 AppCompatDelegate；为空时跟随系统。 */
    public static void applyLocale(Context context) {
        // A non-empty value may hold one or more comma-separated BCP 47 tags, as forLanguageTags
        // accepts.
        String tag = Api.prefs(context).getString("lang", "");
        AppCompatDelegate.setApplicationLocales(tag.isEmpty()
                ? LocaleListCompat.getEmptyLocaleList()
                : LocaleListCompat.forLanguageTags(tag));
    }

    /** 按设置中的主题为 Activity 设置样式。调用方必须在 setContentView 之前调用。 */
    public static void applyTheme(Activity activity) {
        // A missing theme preference falls back to "system".
        activity.setTheme(style(activity, Api.prefs(activity).getString("theme", "system")));
    }

    /** 将主题键映射到样式资源；其他键跟随系统明暗。 */
    public static int style(Context context, String key) {
        switch (key) {
            case "day":
                return R.style.Theme_Haiwan_Day;
            case "minimal":
                return R.style.Theme_Haiwan_Minimal;
            case "ink":
                return R.style.Theme_Haiwan_Ink;
            case "night":
                return R.style.Theme_Haiwan_Night;
            case "ocean":
                return R.style.Theme_Haiwan_Ocean;
            case "cyber":
                return R.style.Theme_Haiwan_Cyber;
            case "cartoon":
                return R.style.Theme_Haiwan_Cartoon;
            case "scifi":
                return R.style.Theme_Haiwan_Scifi;
            case "landscape":
                return R.style.Theme_Haiwan_Landscape;
            case "system":
            default:
                // "system" and any unknown key both test the night bit of uiMode:
                // UI_MODE_NIGHT_YES gives Night, and "no" or undefined gives Day.
                return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                        == Configuration.UI_MODE_NIGHT_YES ? R.style.Theme_Haiwan_Night : R.style.Theme_Haiwan_Day;
        }
    }

    /** 从当前主题解析 colorAttr 当前颜色。 */
    public static int color(Context context, int colorAttr) {
        TypedValue value = new TypedValue();
        // resolveRefs is true so a reference is followed to the final color; if the attribute is
        // not found, data keeps its default of 0.
        context.getTheme().resolveAttribute(colorAttr, value, true);
        return value.data;
    }

    /** 常见协议取本地化名称，其余照录服务端；推荐时追加后缀。 */
    public static String protocolName(Context context, String type, boolean recommended) {
        int resource = 0;
        // Only these four types get localized names: "tuic" becomes the proto_tuic string, while
        // "trojan" passes through as given; the suffix format then takes the name as its argument.
        if ("hysteria2".equals(type)) resource = R.string.proto_hysteria2;
        else if ("vless".equals(type)) resource = R.string.proto_vless;
        else if ("tuic".equals(type)) resource = R.string.proto_tuic;
        else if ("anytls".equals(type)) resource = R.string.proto_anytls;
        if (resource != 0) type = context.getString(resource);
        return recommended ? context.getString(R.string.recommended_suffix, type) : type;
    }
}
