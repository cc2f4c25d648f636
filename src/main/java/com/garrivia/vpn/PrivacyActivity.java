/*
 * Consent gate shown before AuthActivity. Once "privacy_ok" is saved, later launches pass straight
 * through without inflating the layout; rejecting closes every activity in the task.
 */
package com.garrivia.vpn;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class PrivacyActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Look.applyTheme(this);
        super.onCreate(savedInstanceState);
        // setContentView is skipped when consent is already stored.
        if (Api.prefs(this).getBoolean("privacy_ok", false)) {
            openNext();
            return;
        }
        setContentView(R.layout.activity_privacy);
        findViewById(R.id.privacy_accept).setOnClickListener(view -> {
            Api.prefs(this).edit().putBoolean("privacy_ok", true).apply();
            openNext();
        });
        findViewById(R.id.privacy_reject).setOnClickListener(view -> finishAffinity());
    }

    private void openNext() {
        startActivity(new Intent(this, AuthActivity.class));
        // Finishing removes this screen, so Back from AuthActivity does not return here.
        finish();
    }
}
