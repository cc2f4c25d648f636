/*
 * Lists the user's support tickets and opens dialogs to create a ticket or reply to one. Each
 * network call runs on a new background thread with the token saved in Api.prefs and passes its
 * reply through checked() before returning to the UI thread. load() fills the list, open() fetches
 * a ticket's messages for the reply dialog, and send() posts a ticket or reply and then reloads.
 * Any failure replaces the list with a single note holding the error message.
 */
package com.garrivia.vpn;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class TicketActivity extends AppCompatActivity {
    /**
     * Container that show() and empty() clear and refill; it is created in onCreate before load()
     * runs.
     */
    private LinearLayout list;

    @Override protected void onCreate(Bundle state) {
        // Applied before super.onCreate so the activity is created with this theme.
        Look.applyTheme(this);
        super.onCreate(state);
        ScrollView scroll = new ScrollView(this);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (20 * getResources().getDisplayMetrics().density);
        page.setPadding(pad, pad, pad, pad);
        TextView title = new TextView(this);
        title.setText(R.string.tickets);
        title.setTextSize(28f);
        page.addView(title);
        Button add = new Button(this);
        add.setText(R.string.ticket_new);
        // Id 0 means a new ticket throughout compose() and send().
        add.setOnClickListener(v -> compose(0));
        page.addView(add);
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        page.addView(list);
        scroll.addView(page, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(scroll);
        load();
    }

    private void load() {
        // Token is read on the UI thread before the worker starts; when none is stored, the empty
        // default is passed on unchanged.
        String token = Api.prefs(this).getString("token", "");
        new Thread(() -> {
            try {
                // A missing tickets array yields null, which show() treats as an empty list.
                JSONArray tickets = checked(Api.tickets(token)).optJSONArray("tickets");
                runOnUiThread(() -> show(tickets));
            } catch (Exception error) {
                // An exception with no message gives null, and empty() then falls back to the
                // generic empty text.
                runOnUiThread(() -> empty(error.getMessage()));
            }
        }).start();
    }

    /** Api answers a refusal as {"error": ...} without throwing; it fails like any other error here. */
    private static JSONObject checked(JSONObject reply) throws Exception {
        if (reply.has("error")) throw new Exception(reply.optString("error"));
        return reply;
    }

    private void show(JSONArray tickets) {
        list.removeAllViews();
        if (tickets == null || tickets.length() == 0) {
            empty(getString(R.string.ticket_empty));
            return;
        }
        for (int i = 0; i < tickets.length(); i++) {
            JSONObject ticket = tickets.optJSONObject(i);
            // Entries that are not objects are skipped instead of failing the whole list.
            if (ticket == null) continue;
            TextView row = new TextView(this);
            row.setText(ticket.optString("subject") + "\n" + ticket.optString("status_label"));
            row.setTextSize(16f);
            row.setPadding(0, 28, 0, 28);
            // optInt gives 0 when the id is absent, which is the same value compose() uses for a
            // new ticket.
            int id = ticket.optInt("id");
            row.setOnClickListener(v -> open(id));
            list.addView(row);
        }
    }

    private void empty(String text) {
        list.removeAllViews();
        TextView note = new TextView(this);
        note.setText(text == null ? getString(R.string.ticket_empty) : text);
        list.addView(note);
    }

    private void open(int id) {
        String token = Api.prefs(this).getString("token", "");
        new Thread(() -> {
            try {
                JSONObject ticket = checked(Api.ticket(token, id));
                JSONArray messages = ticket.optJSONArray("messages");
                runOnUiThread(() -> compose(id, messages));
            } catch (Exception error) {
                runOnUiThread(() -> empty(error.getMessage()));
            }
        }).start();
    }

    private void compose(int existingId) {
        compose(existingId, null);
    }

    private void compose(int existingId, JSONArray messages) {
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        form.setPadding(pad, pad, pad, pad);
        EditText subject = null;
        // A new ticket gets a subject field. An existing ticket with messages shows the transcript
        // above the reply box. An existing id with null messages shows only the body field.
        if (existingId == 0) {
            subject = new EditText(this);
            subject.setHint(R.string.ticket_subject);
            form.addView(subject);
        } else if (messages != null) {
            StringBuilder thread = new StringBuilder();
            for (int i = 0; i < messages.length(); i++) {
                JSONObject message = messages.optJSONObject(i);
                if (message == null) continue;
                // Staff messages get one prefix and the user's own messages another, and each
                // message is followed by a blank line.
                thread.append(message.optBoolean("staff") ? "客服： " : "我： ")
                        .append(message.optString("body")).append("\n\n");
            }
            TextView existing = new TextView(this);
            existing.setText(thread.toString());
            form.addView(existing);
        }
        EditText body = new EditText(this);
        body.setHint(existingId == 0 ? R.string.ticket_body : R.string.ticket_reply);
        body.setMinLines(3);
        form.addView(body);
        // A copy that can be captured by the button lambda, because subject is reassigned above.
        final EditText finalSubject = subject;
        new AlertDialog.Builder(this)
                .setTitle(existingId == 0 ? R.string.ticket_new : R.string.ticket_reply)
                .setView(form)
                .setPositiveButton(R.string.ticket_send, (dialog, which) ->
                        send(existingId, finalSubject == null ? "" : finalSubject.getText().toString(), body.getText().toString()))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void send(int existingId, String subject, String body) {
        String token = Api.prefs(this).getString("token", "");
        new Thread(() -> {
            try {
                if (existingId == 0) {
                    // Both texts are trimmed on the background thread, not in the dialog.
                    checked(Api.createTicket(token, subject.trim(), body.trim()));
                } else {
                    checked(Api.replyTicket(token, existingId, body.trim()));
                }
                // A successful send reloads the whole list from the server instead of adding the
                // row locally.
                runOnUiThread(this::load);
            } catch (Exception error) {
                runOnUiThread(() -> empty(error.getMessage()));
            }
        }).start();
    }
}
