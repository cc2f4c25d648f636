/*
 * Shows one form for both login and registration and, once the server returns a token, saves it
 * and moves to the home screen; a saved non-empty token skips the form. switchMode flips a single
 * flag that relabels the form and decides in submit whether register or login is called. That call
 * runs on a worker thread and reports back on the UI thread through show on failure or openHome on
 * success. While any field has focus the brand view is hidden and the focused field is scrolled
 * into view with extra room below it.
 */
package com.garrivia.vpn;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

public class AuthActivity extends AppCompatActivity {
    private EditText username, password, passwordAgain;
    private TextView status, hint;
    private Button submit;
    /**
     * false means login mode; only switchMode changes it.
     */
    private boolean registering = false;

    @Override protected void onCreate(Bundle state) {
        Look.applyTheme(this);
        super.onCreate(state);
        // Returning before setContentView means no view is bound in this path; openHome finishes
        // the activity right away.
        if (!Api.prefs(this).getString("token", "").isEmpty()) { openHome(); return; }
        setContentView(R.layout.activity_auth);
        username = findViewById(R.id.username); password = findViewById(R.id.password);
        passwordAgain = findViewById(R.id.password_again); status = findViewById(R.id.auth_status);
        hint = findViewById(R.id.auth_hint);
        submit = findViewById(R.id.submit); 
        submit.setOnClickListener(x -> submit());
        findViewById(R.id.switch_mode).setOnClickListener(x -> switchMode());
        bindEye(password, findViewById(R.id.password_eye)); bindEye(passwordAgain, findViewById(R.id.again_eye));
        View brand = findViewById(R.id.auth_brand);
        watchLength(password, findViewById(R.id.password_count));
        watchLength(passwordAgain, findViewById(R.id.again_count));
        View.OnFocusChangeListener focus = (view, has) -> {
            if (has) {
                brand.setVisibility(View.GONE);
                // Posted so the request runs after layout; the rectangle reaches 72dp past the
                // field's bottom so the strip beneath it is brought on screen too.
                view.post(() -> view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight() + dp(72)), true));
            } else {
                // The 120ms delay lets focus land on the next field first, so moving between the
                // three fields never shows the brand again; it returns only when none of them has
                // focus.
                view.postDelayed(() -> { if (!username.hasFocus() && !password.hasFocus() && !passwordAgain.hasFocus()) brand.setVisibility(View.VISIBLE); }, 120);
            }
        };
        username.setOnFocusChangeListener(focus); password.setOnFocusChangeListener(focus); passwordAgain.setOnFocusChangeListener(focus);
    }

    /**
     * The label is hidden at zero length; at five characters it shows typed_count formatted with
     * 5.
     */
    private void watchLength(EditText field, TextView label) {
        field.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence value, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable value) {
                int length = value.length(); label.setVisibility(length == 0 ? View.GONE : View.VISIBLE);
                label.setText(length == 0 ? "" : getString(R.string.typed_count, length));
            }
        });
    }
    /**
     * Converts dp to pixels, e.g. 72dp at density 2.75 gives round(198.0) = 198 pixels.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    /**
     * The field starts masked; each tap on the eye toggles between masked and plain text.
     */
    private void bindEye(EditText field, ImageView eye) {
        field.setTransformationMethod(PasswordTransformationMethod.getInstance());
        eye.setOnClickListener(x -> {
            boolean hidden = field.getTransformationMethod() instanceof PasswordTransformationMethod;
            // The cursor end is captured before the swap and set back afterwards, clamped to the
            // current text length.
            int cursor = field.getSelectionEnd();
            field.setTransformationMethod(hidden ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance());
            if (cursor >= 0) field.setSelection(Math.min(cursor, field.getText().length()));
            // After unmasking the icon changes to ic_eye_off, and back to ic_eye after masking.
            eye.setImageResource(hidden ? R.drawable.ic_eye_off : R.drawable.ic_eye);
            eye.setContentDescription(getString(hidden ? R.string.hide_password : R.string.show_password));
        });
    }

    private void switchMode() {
        registering = !registering;
        findViewById(R.id.again_row).setVisibility(registering ? View.VISIBLE : View.GONE);
        submit.setText(registering ? R.string.register_enter : R.string.login);
        ((Button)findViewById(R.id.switch_mode)).setText(registering ? R.string.back_login : R.string.register);
        hint.setText(registering ? R.string.register_hint : R.string.login_hint);
        status.setText("");
    }

    private void submit() {
        // The username is trimmed but both passwords are sent exactly as typed.
        String name = username.getText().toString().trim();
        String pass = password.getText().toString();
        String again = passwordAgain.getText().toString();
        status.setText(registering ? R.string.registering : R.string.logging_in);
        // Disabled to prevent a second request; only show enables it again, since success leaves
        // this screen.
        submit.setEnabled(false);
        new Thread(() -> {
            try {
                JSONObject result = registering ? Api.register(this, name, pass, again) : Api.login(name, pass);
                // A reply carrying "error" ends the attempt with the server's text; the catch
                // below covers network and parsing failures, falling back to login_failed when the
                // exception has no message.
                if (result.has("error")) { show(result.getString("error")); return; }
                // token must be present or getString throws into the catch; username and active
                // fall back to empty and false. apply writes in the background before home opens.
                Api.prefs(this).edit().putString("token", result.getString("token")).putString("username", result.optString("username")).putBoolean("active", result.optBoolean("active")).apply();
                runOnUiThread(this::openHome);
            } catch (Exception error) { show(error.getMessage() == null ? getString(R.string.login_failed) : error.getMessage()); }
        }).start();
    }

    private void openHome() {
        startActivity(new Intent(this, HomeActivity.class)); finish();
    }

    /**
     * Called from the worker thread, so both view updates are posted to the UI thread.
     */
    private void show(String message) {
        runOnUiThread(() -> { status.setText(message); submit.setEnabled(true); });
    }
}
