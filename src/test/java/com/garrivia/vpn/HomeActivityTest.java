/*
 * Opens HomeActivity for a freshly registered inactive account and checks what its refresh paints
 * from the server: account state, lines, plans, news, the notice or update banner, and the ticket
 * reply count. Other tests cover an active account's days left, an update whose signer check
 * fails, a session ended on the server, a refused redeem code, and a chosen plan period that
 * survives polls.
 */
package com.garrivia.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import example.service.Account;
import example.service.Server;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    @After public void settle() {
        Host.settle();
    }

    private String name;
    private HomeActivity home;

    /**
     * Each test gets its own new account, so tickets or membership added on the server do not leak
     * into other tests.
     */
    @Before public void signIn() throws Exception {
        Host.reset();
        name = Host.signIn(false);
    }

    private String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    private LinearLayout box(int id) {
        return home.findViewById(id);
    }

    /** The 20-second membership poll: one more refresh. */
    private void poll() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
    }

    private void staffReply() throws Exception {
        // A ticket with a staff message counts as one reply in the ticket row label.
        Account.Ticket ticket = new Account.Ticket(1, "help");
        ticket.messages.add(new Account.Message(true, "answered"));
        // Server.start returns the server the app talks to, so the ticket lands on the account the
        // app reads.
        Server.start().account(name).tickets.add(ticket);
    }

    @Test public void refreshPaintsAccountLinesPlansNewsNoticeAndReplyCount() throws Exception {
        staffReply();
        // With no newer release, the banner carries the service's notice.
        JSONObject catalogue = Server.start().catalogue;
        JSONObject release = catalogue.getJSONObject("release");
        String latest = release.getString("android");
        // Pinning the android release to the app's own version removes the update offer, so the
        // banner carries the notice. The finally block restores the catalogue, which later tests
        // share, even if opening Home fails.
        release.put("android", "1.6.17");
        try {
            home = Host.home();
        } finally {
            release.put("android", latest);
        }
        assertEquals(catalogue.getString("notice"), text(R.id.update_text));
        assertEquals(View.VISIBLE, home.findViewById(R.id.update_banner).getVisibility());
        assertEquals(name + " · 尚未购买套餐", text(R.id.member_state));
        assertEquals(text(R.id.member_state), text(R.id.account_line));
        assertEquals(View.VISIBLE, home.findViewById(R.id.member_banner).getVisibility());
        // Taiwan's only member is down, so five lines; Hong Kong is named by its preferred member.
        LinearLayout nodes = box(R.id.nodes);
        assertEquals(5, nodes.getChildCount());
        assertEquals("香港 02", ((TextView) nodes.getChildAt(0).findViewById(R.id.node_name)).getText().toString());
        // The catalogue yields one subscription plan with three period chips, and one pack.
        assertEquals(1, box(R.id.plan_subs).getChildCount());
        assertEquals(3, ((LinearLayout) box(R.id.plan_subs).getChildAt(0).findViewById(R.id.plan_options)).getChildCount());
        assertEquals(1, box(R.id.plan_packs).getChildCount());
        assertEquals(2, box(R.id.news_box).getChildCount());
        assertEquals("新增韩国线路", ((TextView) box(R.id.news_box).getChildAt(0).findViewById(R.id.news_title)).getText().toString());
        assertEquals(View.GONE, home.findViewById(R.id.news_empty).getVisibility());
        assertEquals(home.getString(R.string.tickets) + "（1）", text(R.id.row_ticket));
    }

    @Test public void anActiveAccountShowsItsDaysLeftWithoutTheMembershipBanner() throws Exception {
        Host.activate(name);
        home = Host.home();
        assertEquals(home.getString(R.string.active_left, name, 30), text(R.id.member_state));
        assertEquals(View.GONE, home.findViewById(R.id.member_banner).getVisibility());
    }

    @Test public void newerReleaseIsOfferedAndAFailedSignerCheckOpensTheDownloadPage() {
        home = Host.home();
        // A newer release is offered in the banner. When its signer check fails, the banner
        // reports the failure and an ACTION_VIEW intent opens the download page.
        Host.await(() -> text(R.id.update_text).equals(home.getString(R.string.update_ready, "1.6.18")));
        assertEquals(View.VISIBLE, home.findViewById(R.id.update_banner).getVisibility());
        home.findViewById(R.id.update_open).performClick();
        Host.await(() -> text(R.id.update_text).equals(home.getString(R.string.update_failed)));
        Intent browser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://vpn-app.example/download", browser.getDataString());
    }

    @Test public void anEndedSessionReturnsToSignInAndDropsTheToken() throws Exception {
        home = Host.home();
        // Logging the token out on the server ends the session without the app knowing; only the
        // next poll finds out.
        Api.requestLogout(Api.prefs(home).getString("token", ""));
        poll();
        Host.await(home::isFinishing);
        assertEquals(AuthActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // The token is removed from prefs entirely, not left blank.
        assertFalse(Api.prefs(home).contains("token"));
    }

    @Test public void redeemShowsTheServiceRefusal() {
        home = Host.home();
        ((TextView) home.findViewById(R.id.cdkey)).setText(" GIFT-2024 ");
        home.findViewById(R.id.redeem).performClick();
        Host.await(() -> text(R.id.redeem_status).equals("兑换码无效或已被使用"));
        assertEquals(" GIFT-2024 ", text(R.id.cdkey));
    }

    @Test public void aChosenPeriodIsKeptAcrossRefreshesAndOpensPay() throws Exception {
        home = Host.home();
        // The highlighted period is chosen until the user picks another.
        assertEquals(home.getString(R.string.pay_now, "68"), text(R.id.plan_open));
        LinearLayout chips = box(R.id.plan_subs).getChildAt(0).findViewById(R.id.plan_options);
        assertEquals(home.getString(R.string.plan_term_month, "25"), ((TextView) chips.getChildAt(0)).getText().toString());
        chips.getChildAt(0).performClick();
        assertEquals(home.getString(R.string.pay_now, "25"), text(R.id.plan_open));
        staffReply();
        // A poll repaints the page; waiting for the ticket count proves the repaint happened, so a
        // price still at 25 shows the chosen period was kept.
        poll();
        Host.await(() -> text(R.id.row_ticket).equals(home.getString(R.string.tickets) + "（1）"));
        assertEquals(home.getString(R.string.pay_now, "25"), text(R.id.plan_open));
        home.findViewById(R.id.plan_open).performClick();
        Intent pay = shadowOf(home).getNextStartedActivity();
        assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
        // The pay intent carries the chosen period: plan id 1, its name, price 25 and 30 days.
        assertEquals(1, pay.getIntExtra("plan_id", 0));
        assertEquals("标准套餐", pay.getStringExtra("name"));
        assertEquals("25", pay.getStringExtra("price"));
        assertEquals(30, pay.getIntExtra("days", 0));
    }
}
