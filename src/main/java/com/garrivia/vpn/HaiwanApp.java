/*
 * Runs once per process start: publishes the instance in a static field, applies the saved locale,
 * copies bundled rule-set assets into the files directory and then configures libbox with the
 * files and cache directories. The copy runs on the main thread before Libbox.setup. Each file is
 * written under a ".part" name and renamed into place, and the "rules" preference records the
 * version whose copy fully succeeded.
 */
package com.garrivia.vpn;

import android.app.Application;

import io.nekohasekai.libbox.Libbox;
import io.nekohasekai.libbox.SetupOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class HaiwanApp extends Application {
    /**
     * Set in onCreate and null before it.
     */
    public static HaiwanApp app;

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
        Look.applyLocale(this);
        copyRules();
        SetupOptions options = new SetupOptions();
        options.setBasePath(getFilesDir().getAbsolutePath());
        options.setWorkingPath(getFilesDir().getAbsolutePath());
        options.setTempPath(getCacheDir().getAbsolutePath());
        options.setFixAndroidStack(true);
        options.setLogMaxLines(300);
        options.setAppVersion("1.0.0");
        options.setAppMarketingVersion("1.0.0");
        // Setup failures are swallowed, so startup continues even when libbox is not configured.
        try { Libbox.setup(options); } catch (Exception ignored) { }
    }

    private void copyRules() {
        String[] files = new String[]{
                "geoip-cn.srs",
                "geosite-cn.srs",
                "geosite-category-ads-all.srs",
                "geosite-category-porn.srs",
                "geosite-phishing.srs",
                "geosite-malware.srs",
                "geosite-gambling.srs"
        };
        // The copy is skipped only when the stored marker equals the app version and every file
        // exists. A new version or a changed list forces a full recopy.
        boolean ready = BuildConfig.VERSION_NAME.equals(Api.prefs(this).getString("rules", ""));
        if (ready) {
            for (String file : files) {
                if (!new File(getFilesDir(), file).isFile()) {
                    ready = false;
                    break;
                }
            }
        }
        if (ready) return;
        // Stops at the first failed copy and leaves the marker unwritten, so the next start tries
        // every file again; files already copied in this pass stay.
        for (String file : files) {
            if (!copyAsset(file)) return;
        }
        Api.prefs(this).edit().putString("rules", BuildConfig.VERSION_NAME).apply();
    }

    private boolean copyAsset(String file) {
        File target = new File(getFilesDir(), file);
        // Writing to a temporary file means a failed read never leaves a truncated rule file under
        // the real name.
        File temporary = new File(getFilesDir(), file + ".part");
        try (InputStream input = getAssets().open(file); FileOutputStream output = new FileOutputStream(temporary)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) > 0) output.write(buffer, 0, count);
        } catch (Exception ignored) {
            temporary.delete();
            return false;
        }
        // The old file is removed first because renameTo can fail when the destination exists; on
        // any failure the temporary file is deleted and false tells copyRules to stop.
        if (target.isFile() && !target.delete()) {
            temporary.delete();
            return false;
        }
        if (!temporary.renameTo(target)) {
            temporary.delete();
            return false;
        }
        return true;
    }
}
