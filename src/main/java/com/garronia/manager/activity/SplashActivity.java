package com.garronia.manager.activity;

import android.content.Intent;
import android.os.Bundle;

import com.garronia.manager.gcm.RegistrationIntentService;
import com.garronia.manager.my.AbstractActivity;
import com.garronia.manager.my.AppController;

/**
 * Starts the push registration, then opens the main screen for a stored member and shop, or the
 * log-in screen.
 */
public class SplashActivity extends AbstractActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        startService(new Intent(this, RegistrationIntentService.class));

        boolean isLoggedIn = AppController.getInstance().getMember() != null && AppController.getInstance().getShop() != null;
        startActivity(new Intent(this, isLoggedIn ? MainActivity.class : LoginActivity.class));
        finish();
    }
}
