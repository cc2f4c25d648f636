/*
 * Payment screen for one plan whose id, name, day count and price come from intent extras. Submit
 * creates an order on a background thread, shows its details and opens any returned pay_url with
 * ACTION_VIEW; the paid and cancel buttons then act on the order id that showOrder stored. Server
 * errors and exceptions all end up as text in the same order box through runOnUiThread. Each
 * request uses the "token" preference.
 */
package com.garrivia.vpn;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

public class PayActivity extends AppCompatActivity {
    private int planId;
    /**
     * Holds the id of the most recently shown order, 0 until one is shown; act sends whatever
     * value is held.
     */
    private int orderId;
    private TextView orderText;
    private View orderBox;
    private RadioGroup method;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Look.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);
        // Falls back to 0 when the extra is absent.
        planId = getIntent().getIntExtra("plan_id", 0);
        TextView plan = findViewById(R.id.pay_plan);
        plan.setText(getString(R.string.plan_days, getIntent().getStringExtra("name"), getIntent().getIntExtra("days", 0)));
        TextView price = findViewById(R.id.pay_price);
        price.setText("¥" + getIntent().getStringExtra("price"));
        orderText = findViewById(R.id.order_text);
        orderBox = findViewById(R.id.order_box);
        method = findViewById(R.id.pay_method);
        findViewById(R.id.pay_back).setOnClickListener(view -> finish());
        findViewById(R.id.pay_submit).setOnClickListener(view -> createOrder());
        findViewById(R.id.order_paid).setOnClickListener(view -> act(true));
        findViewById(R.id.order_cancel).setOnClickListener(view -> act(false));
    }

    private void createOrder() {
        // Read on the UI thread before the worker starts; an empty string when no token is stored.
        String token = Api.prefs(this).getString("token", "");
        new Thread(() -> {
            try {
                // The payment method is always sent as "alipay"; a response carrying an "error"
                // key is shown as a message instead of an order.
                JSONObject result = Api.createOrder(token, planId, "alipay");
                if (result.has("error")) { show(result.getString("error")); return; }
                String payUrl = result.optString("pay_url");
                runOnUiThread(() -> {
                    showOrder(result);
                    // The external viewer opens only for a non-empty pay_url, while the order box
                    // is shown either way.
                    if (!payUrl.isEmpty()) startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(payUrl)));
                });
            } catch (Exception error) { show(error.getMessage() == null ? getString(R.string.order_failed) : error.getMessage()); }
        }).start();
    }

    /**
     * paid true marks the order paid and redraws it from the response; false cancels it and closes
     * the screen.
     */
    private void act(boolean paid) {
        String token = Api.prefs(this).getString("token", "");
        new Thread(() -> {
            try {
                JSONObject result = paid ? Api.markPaid(token, orderId) : Api.cancelOrder(token, orderId);
                if (result.has("error")) { show(result.getString("error")); return; }
                if (paid) runOnUiThread(() -> showOrder(result));
                else runOnUiThread(this::finish);
            } catch (Exception error) { show(error.getMessage() == null ? getString(R.string.order_update_failed) : error.getMessage()); }
        }).start();
    }

    /**
     * Text order: optional message, method and status, number, amount, optional payment note, then
     * the fixed hint, separated by blank lines where sections differ.
     */
    private void showOrder(JSONObject order) {
        orderId = order.optInt("id");
        StringBuilder detail = new StringBuilder();
        detail.append(order.optString("method_name")).append(" · ").append(order.optString("status_label"))
                .append("\n").append(getString(R.string.order_number, order.optString("number")))
                .append("\n").append(getString(R.string.order_amount, order.optString("price")));
        if (!order.optString("payment_note").isEmpty()) detail.append("\n\n").append(order.optString("payment_note"));
        detail.append("\n\n").append(getString(R.string.order_hint));
        // Inserted at position 0 after the rest is built so the message leads; an empty message
        // adds nothing.
        if (!order.optString("message").isEmpty()) detail.insert(0, order.optString("message") + "\n\n");
        orderText.setText(detail.toString());
        orderBox.setVisibility(View.VISIBLE);
    }

    /**
     * Callable from worker threads because the view updates are posted to the UI thread.
     */
    private void show(String message) {
        runOnUiThread(() -> { orderText.setText(message); orderBox.setVisibility(View.VISIBLE); });
    }
}
