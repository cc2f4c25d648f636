package com.garrivia.vpn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import example.service.Account;
import example.service.Server;

/** What the tests share: the service stand-in, waiting for worker threads, and the system's part. */
final class Host {
    private static final AtomicInteger users = new AtomicInteger();

    private Host() {}

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds; the app's network work runs on its own threads. */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out; tunnel detail: " + VpnTunnel.detail, System.currentTimeMillis() < end);
            try { Thread.sleep(20); } catch (InterruptedException error) { throw new AssertionError(error); }
        }
    }

    /** Lets the app's worker threads end, and post their results, inside the test that started them. */
    static void settle() {
        await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> thread.getName().startsWith("Thread-")));
    }

    /** A new account on the service stand-in, signed in: its token is saved as AuthActivity saves it. */
    static String signIn(boolean active) throws Exception {
        Server.start();
        String name = "user" + users.incrementAndGet() + "-" + System.nanoTime() % 100000;
        JSONObject result = Api.register(app(), name, "secret-1", "secret-1");
        if (active) activate(name);
        Api.prefs(app()).edit().putBoolean("privacy_ok", true).putString("token", result.getString("token"))
                .putString("username", name).apply();
        return name;
    }

    /** Test-only: the membership the service stand-in never grants by itself. */
    static void activate(String name) throws Exception {
        Account account = Server.start().account(name);
        account.planId = 1;
        account.paidUntil = System.currentTimeMillis() + 30L * 86400000L;
    }

    static void expire(String name) throws Exception {
        Server.start().account(name).paidUntil = System.currentTimeMillis() - 86400000L;
    }

    /** The tunnel's shared state, as a fresh process has it. */
    static void reset() {
        VpnTunnel.running = false;
        VpnTunnel.detail = "";
        VpnTunnel.logTail = "";
        ShadowVpnBuilder.reset();
        ShadowResolver.silent.clear();
    }

    /** HomeActivity as it opens for the signed-in account, once its first refresh has painted. */
    static HomeActivity home() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        await(() -> ((LinearLayout) home.findViewById(R.id.nodes)).getChildCount() > 0);
        return home;
    }

    /** The system starting the service the app asked for. */
    static ServiceController<VpnTunnel> startService() {
        Intent intent = shadowOf(app()).getNextStartedService();
        assertTrue("no service started", intent != null);
        return Robolectric.buildService(VpnTunnel.class, intent).create().startCommand(0, 1);
    }
}
