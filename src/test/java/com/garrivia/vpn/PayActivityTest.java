/*
 * Drives the plan payment screen under Robolectric against the example service. A signed-in user
 * opens it with plan extras and submits. The first test checks the order text, the payment link
 * the screen opens, and what the paid and cancel buttons show. The second feeds an unknown plan
 * id, so the service's error fills the order text and no link is started. Host.settle runs after
 * each test.
 */
package com.garrivia.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import example.service.Account;
import example.service.Server;

@RunWith(RobolectricTestRunner.class)
public class PayActivityTest {
    @After public void settle() {
        Host.settle();
    }

    private PayActivity pay;

    /**
     * Builds and fully sets up the activity from an intent carrying plan id, name, price and day
     * count; the price travels as the string "68" and is expected back as ¥68.
     */
    private void open(int planId) {
        Intent intent = new Intent(Host.app(), PayActivity.class).putExtra("plan_id", planId)
                .putExtra("name", "标准套餐").putExtra("price", "68").putExtra("days", 90);
        pay = Robolectric.buildActivity(PayActivity.class, intent).setup().get();
    }

    private String text(int id) {
        return ((TextView) pay.findViewById(id)).getText().toString();
    }

    @Test public void anOrderIsCreatedCheckedAndCancelled() throws Exception {
        String name = Host.signIn(false);
        open(2);
        assertEquals(pay.getString(R.string.plan_days, "标准套餐", 90), text(R.id.pay_plan));
        assertEquals("¥68", text(R.id.pay_price));
        pay.findViewById(R.id.pay_submit).performClick();
        // Submitting works asynchronously, so the test waits until the order text contains "HW"
        // before reading it.
        Host.await(() -> text(R.id.order_text).contains("HW"));
        // Reads the order back from the in-process server, so the number on screen can be compared
        // with the server's own.
        Account.Order order = Server.start().account(name).orders.get(0);
        assertTrue(text(R.id.order_text).contains(pay.getString(R.string.order_number, order.number)));
        // The payment page is expected as a VIEW intent whose URL ends in the order number.
        Intent link = shadowOf(pay).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://service.example/pay/" + order.number, link.getDataString());
        // The service takes no payment: marking it paid shows its answer that the order still waits.
        pay.findViewById(R.id.order_paid).performClick();
        Host.await(() -> text(R.id.order_text).startsWith("尚未收到这笔订单的付款"));
        pay.findViewById(R.id.order_cancel).performClick();
        Host.await(pay::isFinishing);
        // The order object comes from the server itself, so its status shows the cancel without a
        // second lookup.
        assertEquals("cancelled", order.status);
    }

    @Test public void theServiceErrorIsShownInPlaceOfTheOrder() throws Exception {
        Host.signIn(false);
        // Plan id 99 is one the service does not know, so submitting yields its error instead of
        // an order.
        open(99);
        pay.findViewById(R.id.pay_submit).performClick();
        Host.await(() -> text(R.id.order_text).equals("套餐不存在"));
        assertNull(shadowOf(pay).getNextStartedActivity());
        // With no order made, marking paid is refused as well.
        pay.findViewById(R.id.order_paid).performClick();
        Host.await(() -> text(R.id.order_text).equals("订单不存在"));
    }
}
