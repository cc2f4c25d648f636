/*
 * Exercises the settings on the home screen. Each test resets Host state, signs in, builds
 * HomeActivity and waits until its node list has rows. Clicks and picks are checked against the
 * SharedPreferences keys they write and the summaries they paint. Where VpnTunnel.running is set
 * by hand, a changed filter, pace or DNS must send ACTION_STOP to the tunnel service. Once
 * Host.startService runs it, the connect page must show why. Language and theme picks recreate the
 * activity, which the ActivityController tracks.
 */
package com.garrivia.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Same preferences the app uses through Api.prefs, so tests read what the screens saved and
     * can seed theme, consent and token.
     */
    private final SharedPreferences prefs = Api.prefs(Host.app());
    private String user;
    private ActivityController<HomeActivity> controller;
    private HomeActivity home;

    @Before public void signIn() throws Exception {
        // Host.reset runs both before the sign-in and after each test, so each test starts from
        // and leaves reset Host state.
        Host.reset();
        user = Host.signIn(false);
    }

    @After public void settle() {
        Host.settle();
        Host.reset();
    }

    private HomeActivity open() {
        // The controller is kept so awaitRecreated can fetch whatever activity it holds after a
        // recreate.
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        return painted(controller.get());
    }

    private HomeActivity painted(HomeActivity activity) {
        home = activity;
        // A non-empty nodes list is taken as the sign that the screen's asynchronous refresh has
        // painted.
        Host.await(() -> ((LinearLayout) activity.findViewById(R.id.nodes)).getChildCount() > 0);
        return activity;
    }

    private String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        home.findViewById(id).performClick();
    }

    /**
     * Clicks every row whose text equals the label; rows are cast to TextView, and nothing is
     * clicked if none matches.
     */
    private void pick(int box, String label) {
        ViewGroup rows = home.findViewById(box);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (((TextView) rows.getChildAt(i)).getText().toString().equals(label)) rows.getChildAt(i).performClick();
        }
    }

    /** The app recreated the screen: the controller holds the new one once its refresh painted. */
    private void awaitRecreated() {
        HomeActivity old = home;
        // Compares against the old instance because a recreate swaps the activity the controller
        // holds.
        Host.await(() -> controller.get() != old);
        painted(controller.get());
    }

    /** The live tunnel is asked to stop; the system runs the stop and the connect page shows why. */
    private void assertTunnelStopped(int message) {
        // Peek leaves the stop intent queued; Host.startService then runs it, after which the
        // connect status must read the given message.
        assertEquals(VpnTunnel.ACTION_STOP, shadowOf(Host.app()).peekNextStartedService().getAction());
        Host.startService();
        Host.await(() -> text(R.id.connect_status).equals(home.getString(message)));
    }

    private int accent(android.content.Context context) {
        // Resolves the accent attribute through the given context's theme, so it differs per theme
        // and per wrapped context.
        return Look.color(context, R.attr.haiwanAccent);
    }

    @Test public void modeAndFiltersAreSavedAndAFilterChangeStopsALiveTunnel() {
        open();
        click(R.id.mode_global);
        assertEquals("global", prefs.getString("mode", ""));
        assertEquals(home.getString(R.string.global), text(R.id.mode_summary));
        assertEquals(home.getString(R.string.guard_off), text(R.id.guard_summary));
        for (int id : new int[]{R.id.switch_ads, R.id.switch_threat, R.id.switch_adult, R.id.switch_gamble}) click(id);
        for (String key : new String[]{"ads", "threat", "adult", "gamble"}) assertTrue(key, prefs.getBoolean("block_" + key, false));
        assertEquals(home.getString(R.string.guard_on, 4), text(R.id.guard_summary));
        // With no tunnel marked running, saving filters starts no service.
        assertNull(shadowOf(Host.app()).peekNextStartedService());

        // Marks a tunnel live so the next filter change has one to stop.
        VpnTunnel.running = true;
        click(R.id.switch_adult);
        assertFalse(prefs.getBoolean("block_adult", true));
        assertEquals(home.getString(R.string.guard_on, 3), text(R.id.guard_summary));
        assertTunnelStopped(R.string.guard_updated);
    }

    @Test public void stabilityOptionsAreSavedAndAPaceOrDnsChangeStopsALiveTunnel() {
        open();
        String normal = home.getString(R.string.pace_normal);
        click(R.id.switch_reconnect);
        assertFalse(prefs.getBoolean("auto_reconnect", true));
        // With reconnect off, the summary is the normal pace plus auto-failover joined by " · ";
        // once failover is off and pace is fast, only the pace name remains.
        assertEquals(normal + " · " + home.getString(R.string.auto_failover), text(R.id.stable_summary));
        click(R.id.switch_failover);
        assertFalse(prefs.getBoolean("auto_failover", true));
        click(R.id.pace_fast);
        assertEquals("fast", prefs.getString("pace", ""));
        assertEquals(home.getString(R.string.pace_fast), text(R.id.stable_summary));
        assertNull(shadowOf(Host.app()).peekNextStartedService());

        VpnTunnel.running = true;
        click(R.id.dns_google);
        assertEquals("google", prefs.getString("dns", ""));
        assertTunnelStopped(R.string.stable_updated);
        // Marked live again so the pace change, too, has a tunnel to stop.
        VpnTunnel.running = true;
        click(R.id.pace_steady);
        assertEquals("steady", prefs.getString("pace", ""));
        assertTunnelStopped(R.string.stable_updated);
    }

    @Test public void aLanguageIsAppliedAndTheScreenComesBackInIt() {
        open();
        // The system's part of applying the app's locale: the configuration changes with it.
        RuntimeEnvironment.setQualifiers("fr");
        // Picking the row labelled Français must save lang as fr and set the application locales
        // to fr.
        pick(R.id.language_box, "Français");
        assertEquals("fr", prefs.getString("lang", ""));
        assertEquals("fr", AppCompatDelegate.getApplicationLocales().toLanguageTags());
        awaitRecreated();
        // After the recreate, texts come from the French resources.
        assertEquals("Réglages", text(R.id.tab_settings));
        assertEquals("Routage intelligent", text(R.id.mode_summary));
        assertEquals("Français", text(R.id.language_summary));
    }

    @Test public void aThemeIsSavedAndTheScreenComesBackInIt() {
        open();
        pick(R.id.theme_box, home.getString(R.string.theme_cyber));
        assertEquals("cyber", prefs.getString("theme", ""));
        awaitRecreated();
        // The recreated activity must resolve the accent to the colour expected for the cyber
        // theme.
        assertEquals(0xFFFF2E97, accent(home));
        assertEquals(home.getString(R.string.theme_cyber), text(R.id.theme_summary));
    }

    @Test public void everyScreenOpensInEachTheme() {
        // Keeps the signed-in token so it can be put back after the signed-out screens are built.
        String token = prefs.getString("token", "");
        for (String theme : "day night minimal ink ocean cyber cartoon scifi landscape".split(" ")) {
            // With privacy_ok cleared and no token, PrivacyActivity and AuthActivity show their
            // own views instead of forwarding; commit writes before they are built.
            prefs.edit().putString("theme", theme).putBoolean("privacy_ok", false).remove("token").commit();
            // The expected accent comes from wrapping the app context in the style Look.style
            // picks for this theme name.
            int expected = accent(new ContextThemeWrapper(Host.app(), Look.style(Host.app(), theme)));
            Activity privacy = Robolectric.setupActivity(PrivacyActivity.class);
            assertNotNull(theme, privacy.findViewById(R.id.privacy_accept));
            Activity auth = Robolectric.setupActivity(AuthActivity.class);
            assertNotNull(theme, auth.findViewById(R.id.submit));
            // Restores the token so the home, pay and ticket screens open signed in.
            prefs.edit().putString("token", token).commit();
            for (Activity screen : new Activity[]{privacy, auth, open(), Robolectric.setupActivity(PayActivity.class),
                    Robolectric.setupActivity(TicketActivity.class)}) {
                assertEquals(theme + " " + screen.getLocalClassName(), expected, accent(screen));
            }
        }
    }

    @Test public void accountPanelHelpTicketsAndVersion() throws Exception {
        // Host.activate makes the account active; the account line is then expected to read
        // active_left with the user name and 30.
        Host.activate(user);
        open();
        click(R.id.tab_settings);
        click(R.id.row_account);
        assertEquals(View.VISIBLE, home.findViewById(R.id.settings_account).getVisibility());
        // The account row swaps the main settings list for the account panel.
        assertEquals(View.GONE, home.findViewById(R.id.settings_main).getVisibility());
        assertEquals(home.getString(R.string.active_left, user, 30), text(R.id.account_line));
        assertEquals(1, ((LinearLayout) home.findViewById(R.id.account_meters)).getChildCount());
        assertTrue(text(R.id.app_version).endsWith(" 1.6.17"));

        click(R.id.row_help);
        assertEquals(Intent.ACTION_VIEW, shadowOf(home).getNextStartedActivity().getAction());
        click(R.id.row_ticket);
        assertEquals(TicketActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void logoutStopsTheTunnelAndEndsTheSessionOnTheServer() throws Exception {
        open();
        String token = prefs.getString("token", "");
        VpnTunnel.running = true;
        click(R.id.logout);
        // get instead of peek consumes the stop intent from the started-services queue.
        assertEquals(VpnTunnel.ACTION_STOP, shadowOf(Host.app()).getNextStartedService().getAction());
        assertEquals("", prefs.getString("token", ""));
        assertEquals(AuthActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
        // The server may end the session after the screen is gone, so the old token is polled
        // every 20 ms for up to ten seconds until Api.me answers with an error.
        long end = System.currentTimeMillis() + 10000;
        while (!Api.me(token).has("error")) {
            assertTrue("old token still accepted", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
