/*
 * Tests the support ticket screen against the example service. The page is found by position. Its
 * second child opens the new-ticket form, and its third holds the ticket list whose first row
 * first() reads. send waits for a newer AlertDialog, fills its trailing text fields and presses
 * the positive button. The tests create, open and answer a ticket, and check that service errors,
 * from an empty reply to an expired token, replace the list.
 */
package com.garrivia.vpn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import example.service.Account;
import example.service.Server;

@RunWith(RobolectricTestRunner.class)
public class TicketActivityTest {
    @After public void settle() {
        Host.settle();
    }

    private TicketActivity tickets;
    private LinearLayout page;

    private void open() {
        tickets = Robolectric.setupActivity(TicketActivity.class);
        ViewGroup content = tickets.findViewById(android.R.id.content);
        // The content view's first child wraps the page LinearLayout, which is its first child in
        // turn.
        page = (LinearLayout) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    private String first() {
        LinearLayout list = (LinearLayout) page.getChildAt(2);
        // Returns an empty string while the list has no rows, so waiting callers always get a
        // value to compare.
        return list.getChildCount() == 0 ? "" : ((TextView) list.getChildAt(0)).getText().toString();
    }

    /** Waits for a dialog newer than the given one, fills its last fields and sends it. */
    private AlertDialog send(AlertDialog before, String... fields) {
        // Comparing with the previous dialog skips one already shown; passing null accepts the
        // first dialog.
        Host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ViewGroup form = (ViewGroup) shadowOf(dialog).getView();
        for (int i = 0; i < fields.length; i++) {
            ((TextView) form.getChildAt(form.getChildCount() - fields.length + i)).setText(fields[i]);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    @Test public void aTicketIsCreatedOpenedAndAnswered() throws Exception {
        String name = Host.signIn(false);
        open();
        Host.await(() -> first().equals(tickets.getString(R.string.ticket_empty)));
        page.getChildAt(1).performClick();
        AlertDialog created = send(null, "No traffic", "Nothing loads");
        Host.await(() -> first().startsWith("No traffic\n"));
        Account.Ticket ticket = Server.start().account(name).tickets.get(0);
        // Adds a staff reply on the server side so opening the ticket shows it in the thread.
        ticket.messages.add(new Account.Message(true, "Try Japan"));
        ((LinearLayout) page.getChildAt(2)).getChildAt(0).performClick();
        AlertDialog thread = send(created, " Still slow ");
        ViewGroup form = (ViewGroup) shadowOf(thread).getView();
        // Each message is shown with its speaker prefix and followed by a blank line, oldest
        // first.
        assertEquals("我： Nothing loads\n\n客服： Try Japan\n\n", ((TextView) form.getChildAt(0)).getText().toString());
        Host.await(() -> ticket.messages.size() == 3);
        // The reply was typed with surrounding spaces and is expected stored trimmed.
        assertEquals("Still slow", ticket.messages.get(2).body);
    }

    @Test public void serviceErrorsReplaceTheList() throws Exception {
        String name = Host.signIn(false);
        Account.Ticket ticket = new Account.Ticket(1, "Slow");
        ticket.messages.add(new Account.Message(false, "Slow at night"));
        Server.start().account(name).tickets.add(ticket);
        open();
        Host.await(() -> first().startsWith("Slow\n"));
        ((LinearLayout) page.getChildAt(2)).getChildAt(0).performClick();
        // A blank reply is refused, and the service's error takes the list's first row.
        send(null, "  ");
        Host.await(() -> first().equals("回复内容不能为空"));
        // An invalid token makes the next load fail with the service's expired-login error, shown
        // in the list.
        Api.prefs(tickets).edit().putString("token", "expired").apply();
        open();
        Host.await(() -> first().equals("登录已失效，请重新登录"));
    }
}
