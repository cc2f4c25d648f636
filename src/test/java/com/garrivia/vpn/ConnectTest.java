/*
 * Runs the connect path end to end. HomeActivity asks for VPN consent and the test answers that
 * request. The test then plays the system by building VpnTunnel from the intent the app started
 * and reads the JSON carried in its config extra. ShadowVpnBuilder records tunnel addresses and
 * can refuse to establish, which drives the retry, failover and give-up path. Other tests cover
 * inactive and expired accounts, per-line protocol choice, membership changes found by polling,
 * and cancelling while the config is fetched. Host.reset clears static tunnel and shadow state
 * before each test, because otherwise that state would carry over within one process.
 */
package com.garrivia.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowVpnBuilder.class, ShadowVpnBuilder.Descriptor.class})
public class ConnectTest {
    @After public void settle() {
        Host.settle();
    }

    private HomeActivity home;

    @Before public void reset() {
        Host.reset();
    }

    private String status() {
        return ((TextView) home.findViewById(R.id.connect_status)).getText().toString();
    }

    // Advances the main looper's clock, running delayed posts such as retries and polls, without
    // waiting in real time.
    private void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The system's consent dialog, answered, then the system starting the service with the config. */
    private ServiceController<VpnTunnel> allow() {
        // The consent request arrives as an activity started for result, and answering it with
        // RESULT_OK plays the user allowing it. The prepare result is then cleared, so later
        // prepare calls find consent already given.
        Host.await(() -> shadowOf(home).peekNextStartedActivityForResult() != null);
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        ShadowVpnService.setPrepareResult(null);
        return started();
    }

    private ServiceController<VpnTunnel> started() {
        // Waits until the app has asked for the service, then builds it from that intent.
        Host.await(() -> shadowOf(Host.app()).peekNextStartedService() != null);
        return Host.startService();
    }

    private JSONObject config(ServiceController<VpnTunnel> service) throws Exception {
        return new JSONObject(service.getIntent().getStringExtra("config"));
    }

    private ServiceController<VpnTunnel> connect() {
        home.findViewById(R.id.connect_button).performClick();
        ServiceController<VpnTunnel> service = allow();
        // Connected means two things: the tunnel's static running flag is set, and the status line
        // shows the smart mode label.
        Host.await(() -> VpnTunnel.running);
        Host.await(() -> status().equals(home.getString(R.string.connected, home.getString(R.string.smart))));
        return service;
    }

    /** What a person does: from the launcher, sign in, connect, see it, switch line, disconnect. */
    @Test public void fromTheLauncherSignsInConnectsSwitchesLineAndDisconnects() throws Exception {
        String name = Host.signIn(true);
        // Removing the token sends the launcher chain through sign-in; block_threat is turned on
        // so that its rule appears in the route checked below.
        Api.prefs(Host.app()).edit().remove("token").putBoolean("block_threat", true).apply();
        // With privacy_ok already saved, PrivacyActivity moves straight on, and its next intent is
        // used to open AuthActivity.
        Intent next = shadowOf(Robolectric.setupActivity(PrivacyActivity.class)).getNextStartedActivity();
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, next).setup().get();
        ((EditText) auth.findViewById(R.id.username)).setText(name);
        ((EditText) auth.findViewById(R.id.password)).setText("secret-1");
        auth.findViewById(R.id.submit).performClick();
        Host.await(() -> auth.isFinishing());
        home = Robolectric.buildActivity(HomeActivity.class, shadowOf(auth).getNextStartedActivity()).setup().get();
        Host.await(() -> ((LinearLayout) home.findViewById(R.id.nodes)).getChildCount() > 0);

        ServiceController<VpnTunnel> service = connect();
        JSONObject route = config(service).getJSONObject("route");
        // With block_threat on, the third route rule names the threat and malware rule sets, and
        // the first rule-set entry points at the phishing file.
        assertEquals("[\"threat\",\"malware\"]", route.getJSONArray("rules").getJSONObject(2).getJSONArray("rule_set").toString());
        assertEquals("geosite-phishing.srs", route.getJSONArray("rule_set").getJSONObject(0).getString("path"));
        assertTrue(ShadowVpnBuilder.addresses.contains("172.19.0.1/30"));
        assertEquals(EarthView.CONNECTED, ((EarthView) home.findViewById(R.id.toggle)).getPhase());
        assertEquals(home.getString(R.string.map_ip, "香港"), ((TextView) home.findViewById(R.id.map_caption)).getText().toString());
        LinearLayout lines = home.findViewById(R.id.nodes);
        TextView line = lines.getChildAt(0).findViewById(R.id.node_state);
        assertEquals(home.getString(R.string.line_connected), line.getText().toString());

        // The line in use is kept; another line reconnects to its best member.
        lines.getChildAt(0).performClick();
        // The line in use starts nothing. Another line first sends a request to the running
        // tunnel, and 400 ms later a fresh start carries the jp1 server.
        assertNull(shadowOf(Host.app()).peekNextStartedService());
        lines.getChildAt(1).performClick();
        service.withIntent(shadowOf(Host.app()).getNextStartedService()).startCommand(0, 2);
        later(400);
        service = started();
        assertEquals("jp1.service.example", config(service).getJSONArray("outbounds").getJSONObject(0).getString("server"));
        Host.await(() -> VpnTunnel.running);
        Host.await(() -> status().equals(home.getString(R.string.connected, home.getString(R.string.smart))));
        assertEquals(home.getString(R.string.map_ip, "日本"), ((TextView) home.findViewById(R.id.map_caption)).getText().toString());

        // Tapping the globe while connected starts the service with ACTION_STOP. Once that is
        // handled, the status reads disconnected while the globe is still in its disconnecting
        // phase.
        home.findViewById(R.id.toggle).performClick();
        Intent stop = shadowOf(Host.app()).getNextStartedService();
        assertEquals(VpnTunnel.ACTION_STOP, stop.getAction());
        service.withIntent(stop).startCommand(0, 2);
        Host.await(() -> status().equals(home.getString(R.string.disconnected)));
        assertEquals(EarthView.DISCONNECTING, ((EarthView) home.findViewById(R.id.toggle)).getPhase());
        // Three seconds later nothing has been restarted, so a user's disconnect is not retried.
        later(3000);
        assertNull(shadowOf(Host.app()).peekNextStartedService());
    }

    @Test public void anInactiveAccountIsSentToThePlans() throws Exception {
        Host.signIn(false);
        home = Host.home();
        home.findViewById(R.id.connect_button).performClick();
        // Blocked before any consent request: the status asks for membership and the second child
        // of the pages frame is shown.
        assertEquals(home.getString(R.string.need_member), status());
        assertEquals(View.VISIBLE, ((FrameLayout) home.findViewById(R.id.pages)).getChildAt(1).getVisibility());
        assertNull(shadowOf(home).peekNextStartedActivityForResult());
    }

    @Test public void aClosedConfigStopsTrying() throws Exception {
        String name = Host.signIn(true);
        home = Host.home();
        // The account expires on the server after Home has painted, so the app is still holding
        // its active state when connect is clicked; the config request then clears the saved
        // active flag.
        Host.expire(name);
        home.findViewById(R.id.connect_button).performClick();
        Host.await(() -> status().contains("到期"));
        assertFalse(Api.prefs(home).getBoolean("active", true));
        // Five seconds of looper time bring no consent request and no service start, so the closed
        // config is not retried.
        later(5000);
        assertNull(shadowOf(home).peekNextStartedActivityForResult());
        assertNull(shadowOf(Host.app()).peekNextStartedService());
    }

    @Test public void aDroppedTunnelIsRetriedThenFailedOverThenGivenUp() throws Exception {
        Host.signIn(true);
        home = Host.home();
        ServiceController<VpnTunnel> service = connect();
        // From here every establish is refused; onRevoke plays the system taking the VPN away.
        ShadowVpnBuilder.refuse = true;
        service.get().onRevoke();
        // Each pass waits for the failure, lets 1.5 s pass for the retry and reads the restarted
        // tunnel's server. Passes 1 and 2 stay on hk1. Pass 3 saves node_id 3 with a toast naming
        // the new line, and passes 3 to 5 go to jp1.
        for (int attempt = 1; attempt <= 5; attempt++) {
            Host.await(() -> status().equals("系统没有允许建立 VPN") || status().equals(home.getString(R.string.disconnected)));
            later(1500);
            if (attempt == 3) {
                assertEquals(3, Api.prefs(home).getInt("node_id", 0));
                assertEquals(home.getString(R.string.unstable_switched, "日本 东京"), ShadowToast.getTextOfLatestToast());
            }
            assertEquals(attempt < 3 ? "hk1.service.example" : "jp1.service.example",
                    config(started()).getJSONArray("outbounds").getJSONObject(0).getString("server"));
        }
        // After five retries the next failure gives up: the status reports unstable lines and
        // nothing is started afterwards.
        Host.await(() -> status().equals("系统没有允许建立 VPN"));
        later(1500);
        assertEquals(home.getString(R.string.lines_unstable), status());
        later(3000);
        assertNull(shadowOf(Host.app()).peekNextStartedService());
    }

    @Test public void theProtocolChoiceIsSavedPerLineAndRestartsTheLiveTunnel() throws Exception {
        Host.signIn(true);
        home = Host.home();
        ServiceController<VpnTunnel> service = connect();
        home.findViewById(R.id.protocol_button).performClick();
        // The dialog's scroll view holds the radio group as its first child, and the third option
        // is hysteria2.
        ScrollView dialog = (ScrollView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        ((RadioGroup) dialog.getChildAt(0)).getChildAt(2).performClick();
        assertEquals("hysteria2", Api.prefs(home).getString("proto_1", ""));
        assertEquals("", Api.prefs(home).getString("proto_3", ""));
        service.withIntent(shadowOf(Host.app()).getNextStartedService()).startCommand(0, 2);
        Host.await(() -> status().equals(home.getString(R.string.proto_updated)));
        later(1500);
        assertEquals("hysteria2", config(started()).getJSONArray("outbounds").getJSONObject(0).getString("type"));
    }

    @Test public void aMembershipThatTurnsActiveConnectsAndOneThatExpiresStops() throws Exception {
        String name = Host.signIn(false);
        home = Host.home();
        Host.activate(name);
        // Twenty seconds is one membership poll. The poll finds the new membership and starts a
        // connect on its own, so the consent request comes without a click.
        later(20000);
        ServiceController<VpnTunnel> service = allow();
        Host.await(() -> VpnTunnel.running);
        Host.expire(name);
        // The next poll finds the expiry and sends a request to the running tunnel; after that the
        // status shows the expiry and nothing is restarted.
        later(20000);
        Host.await(() -> shadowOf(Host.app()).peekNextStartedService() != null);
        service.withIntent(shadowOf(Host.app()).getNextStartedService()).startCommand(0, 2);
        Host.await(() -> status().contains("到期"));
        later(3000);
        assertNull(shadowOf(Host.app()).peekNextStartedService());
    }

    /** A pace change, or a sign-out, while the config is on its way ends the attempt: no consent dialog, no tunnel. */
    @Test public void aConnectCancelledWhileItsConfigIsFetchedStartsNothing() throws Exception {
        Host.signIn(true);
        home = Host.home();
        home.findViewById(R.id.connect_button).performClick();
        // Exactly one stop request follows the pace change and then nothing more, so the cancelled
        // attempt adds no start of its own.
        home.findViewById(R.id.pace_fast).performClick();
        Host.settle();
        assertEquals(home.getString(R.string.stable_updated), status());
        assertNull(shadowOf(home).peekNextStartedActivityForResult());
        assertEquals(VpnTunnel.ACTION_STOP, shadowOf(Host.app()).getNextStartedService().getAction());
        assertNull(shadowOf(Host.app()).peekNextStartedService());

        home.findViewById(R.id.connect_button).performClick();
        // Signing out during the fetch opens AuthActivity exactly once and starts no service, so
        // the late config reply changes nothing.
        home.findViewById(R.id.logout).performClick();
        Host.settle();
        assertEquals(AuthActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(home).peekNextStartedActivity());
        assertNull(shadowOf(Host.app()).peekNextStartedService());
    }

    /** Runs the view's own ensureTicking; a frame loop it starts is ended before the looper runs it. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static boolean startsFrames(Object view) {
        // directlyOn calls the view's real private method rather than any shadow. ticking is read
        // before it is reset, so the result still reports whether a loop began.
        Shadow.directlyOn(view, (Class) view.getClass(), "ensureTicking");
        boolean ticking = ReflectionHelpers.getField(view, "ticking");
        ReflectionHelpers.setField(view, "ticking", false);
        return ticking;
    }

    /** A late repaint of a map or globe that left its window starts no frame loop to keep it alive. */
    @Test public void aDetachedMapOrGlobeStartsNoFrameLoop() {
        RegionMapView map = new RegionMapView(Host.app(), null);
        // Neither view is ever attached to a window, which is the case under test.
        map.show("香港", new ArrayList<>(), true);
        assertFalse(startsFrames(map));
        EarthView earth = new EarthView(Host.app(), null);
        earth.showConnected();
        assertFalse(startsFrames(earth));
    }
}
