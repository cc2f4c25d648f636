/*
 * Checks that the application copies its seven rule files into the files directory and stores a
 * marker under the rules key. A later onCreate leaves the files alone while the marker matches,
 * but recopies all of them once one is missing. A directory in one file's place makes the copy
 * fail, which leaves the marker unset so the next start retries.
 */
package com.garrivia.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HaiwanAppTest {
    private final HaiwanApp app = (HaiwanApp) Host.app();
    private final File rules = new File(app.getFilesDir(), "geosite-cn.srs");

    @Test public void copiesTheRuleFilesOncePerVersionMarker() throws Exception {
        for (String name : new String[]{"geoip-cn", "geosite-cn", "geosite-category-ads-all", "geosite-category-porn",
                "geosite-phishing", "geosite-malware", "geosite-gambling"}) {
            assertTrue(name, new File(app.getFilesDir(), name + ".srs").isFile());
        }
        assertEquals("1.6.17", Api.prefs(app).getString("rules", ""));
        // Changed contents make any recopy visible, since the bundled file reads SRS.
        Files.writeString(rules.toPath(), "kept");
        app.onCreate();
        assertEquals("kept", Files.readString(rules.toPath()));
        // One missing file makes the next start copy them all again.
        new File(app.getFilesDir(), "geoip-cn.srs").delete();
        app.onCreate();
        assertEquals("SRS", Files.readString(rules.toPath()));
    }

    @Test public void aFailedCopyIsRetriedAtTheNextStart() throws Exception {
        Api.prefs(app).edit().remove("rules").apply();
        File blocked = new File(app.getFilesDir(), "geosite-gambling.srs");
        blocked.delete();
        // A directory with that file's name makes writing the file fail.
        assertTrue(blocked.mkdir());
        app.onCreate();
        assertEquals("", Api.prefs(app).getString("rules", ""));
        blocked.delete();
        app.onCreate();
        assertEquals("1.6.17", Api.prefs(app).getString("rules", ""));
        assertTrue(blocked.isFile());
    }
}
