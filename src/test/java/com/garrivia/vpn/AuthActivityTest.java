/*
 * Drives AuthActivity under Robolectric against the service server. The tests cover sign-in with a
 * wrong and then a right password, skipping the form when a token is saved, and registering with a
 * mismatched and then a matching second password. They also cover the password eye and its
 * character count, and the brand header hiding while a field has focus. Requests run on worker
 * threads and post their results back to the main looper, so each submit is followed by
 * Host.await, and Host.settle lets those threads end before the next test starts.
 */
package com.garrivia.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import example.service.Server;

@RunWith(RobolectricTestRunner.class)
public class AuthActivityTest {
    @After public void settle() {
        Host.settle();
    }

    /**
     * The server is started before the activity so its requests get answered; setupActivity runs
     * the lifecycle through resume and returns the visible activity.
     */
    private static AuthActivity open() throws Exception {
        Server.start();
        return Robolectric.setupActivity(AuthActivity.class);
    }

    private static String text(AuthActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void type(AuthActivity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    /**
     * Success shows up as the activity finishing itself after starting HomeActivity as its next
     * activity.
     */
    private static void opensHome(AuthActivity activity) {
        Host.await(activity::isFinishing);
        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void signInShowsTheServerErrorThenSavesTheTokenAndOpensHome() throws Exception {
        // Creates an inactive account saved as signed in, then drops its token and name so that
        // the form is shown instead of being skipped.
        String name = Host.signIn(false);
        Api.prefs(Host.app()).edit().remove("token").remove("username").apply();
        AuthActivity activity = open();
        // Surrounding spaces are typed on purpose: the later check that the saved username equals
        // the bare name shows that they get trimmed.
        type(activity, R.id.username, " " + name + " ");
        type(activity, R.id.password, "wrong");
        activity.findViewById(R.id.submit).performClick();
        // Submit is disabled while the request is out, so its re-enabling marks that the failed
        // attempt has come back.
        Host.await(() -> activity.findViewById(R.id.submit).isEnabled());
        assertEquals("用户名或密码错误", text(activity, R.id.auth_status));
        assertFalse(activity.isFinishing());

        type(activity, R.id.password, "secret-1");
        activity.findViewById(R.id.submit).performClick();
        opensHome(activity);
        // The token the server issued is saved under the token key and is 48 characters long.
        assertEquals(48, Api.prefs(activity).getString("token", "").length());
        assertEquals(name, Api.prefs(activity).getString("username", ""));
    }

    @Test public void aSavedTokenSkipsTheForm() {
        Api.prefs(Host.app()).edit().putString("token", "saved").apply();
        // Only create is run, and that is already enough to finish the activity and start
        // HomeActivity because of the saved token.
        AuthActivity activity = Robolectric.buildActivity(AuthActivity.class).create().get();
        assertTrue(activity.isFinishing());
        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void registerChecksTheSecondPasswordThenSignsInAndOpensHome() throws Exception {
        AuthActivity activity = open();
        // The mode switch shows the second-password row and swaps the submit and switch labels. A
        // second click restores sign-in mode and also clears the status line.
        activity.findViewById(R.id.switch_mode).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.again_row).getVisibility());
        assertEquals(activity.getString(R.string.register_enter), text(activity, R.id.submit));
        assertEquals(activity.getString(R.string.back_login), text(activity, R.id.switch_mode));
        // Built from the clock so that repeated runs against the same server do not collide with
        // an existing account.
        String name = "new" + System.nanoTime() % 100000;
        type(activity, R.id.username, name);
        type(activity, R.id.password, "secret-1");
        type(activity, R.id.password_again, "secret-2");
        activity.findViewById(R.id.submit).performClick();
        Host.await(() -> activity.findViewById(R.id.submit).isEnabled());
        assertEquals("两次输入的密码不一致", text(activity, R.id.auth_status));
        activity.findViewById(R.id.switch_mode).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.again_row).getVisibility());
        assertEquals(activity.getString(R.string.login), text(activity, R.id.submit));
        assertEquals(activity.getString(R.string.register), text(activity, R.id.switch_mode));
        assertEquals("", text(activity, R.id.auth_status));
        // Back in register mode, the typed username and first password are still in place, so only
        // the second password needs retyping for the submit to succeed.
        activity.findViewById(R.id.switch_mode).performClick();

        type(activity, R.id.password_again, "secret-1");
        activity.findViewById(R.id.submit).performClick();
        opensHome(activity);
        assertEquals(name, Api.prefs(activity).getString("username", ""));
        assertEquals(48, Api.prefs(activity).getString("token", "").length());
    }

    @Test public void theEyeShowsThePasswordAndTheCountFollowsTheTyping() throws Exception {
        AuthActivity activity = open();
        EditText password = activity.findViewById(R.id.password);
        ImageView eye = activity.findViewById(R.id.password_eye);
        TextView count = activity.findViewById(R.id.password_count);
        assertEquals(View.GONE, count.getVisibility());
        password.setText("abc");
        assertEquals(View.VISIBLE, count.getVisibility());
        assertEquals(activity.getString(R.string.typed_count, 3), count.getText().toString());
        // The caret is set to 2 so the check below proves that toggling the eye keeps the
        // selection.
        password.setSelection(2);

        eye.performClick();
        // Showing the password drops the password transformation and switches both the icon and
        // its description to the hide variants; the second click reverses all three.
        assertFalse(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        assertEquals(R.drawable.ic_eye_off, shadowOf(eye.getDrawable()).getCreatedFromResId());
        assertEquals(activity.getString(R.string.hide_password), eye.getContentDescription());
        assertEquals(2, password.getSelectionEnd());
        eye.performClick();
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        assertEquals(R.drawable.ic_eye, shadowOf(eye.getDrawable()).getCreatedFromResId());
        assertEquals(activity.getString(R.string.show_password), eye.getContentDescription());

        // An empty field hides the count again.
        password.setText("");
        assertEquals(View.GONE, count.getVisibility());
    }

    @Test public void theBrandHidesWhileAFieldHasFocus() throws Exception {
        AuthActivity activity = open();
        View brand = activity.findViewById(R.id.auth_brand);
        assertEquals(View.VISIBLE, brand.getVisibility());
        activity.findViewById(R.id.username).requestFocus();
        assertEquals(View.GONE, brand.getVisibility());
        activity.findViewById(R.id.password).requestFocus();
        // Idling 200 ms after focus moves from one field to the other checks that the brand does
        // not come back in that gap. Moving focus to submit then does bring it back within the
        // same delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.GONE, brand.getVisibility());
        activity.findViewById(R.id.submit).requestFocus();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.VISIBLE, brand.getVisibility());
    }
}
