/*
 * Picks the first screen from the saved sign-in state. With a saved QuickBlox member it starts
 * CallService with that member, opens the main screen and closes itself. Without one it stays open
 * and shows a sign-in prompt.
 */
package com.galbeto.whatsup.facechat.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.TextView;

import com.galbeto.sample.core.utils.SharedPrefsHelper;
import com.galbeto.whatsup.facechat.R;
import com.galbeto.whatsup.facechat.services.CallService;
import com.quickblox.users.model.QBUser;

/**
 * Launcher. With a signed-in member saved it starts CallService and opens the main screen;
 * without one it asks to sign in first.
 */
public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        SharedPrefsHelper sharedPrefsHelper = SharedPrefsHelper.getInstance();
        if (sharedPrefsHelper.hasQbUser()) {
            QBUser qbUser = sharedPrefsHelper.getQbUser();
            Log.d("mk_", "splash : signed in as " + qbUser.getLogin());
            CallService.start(this, qbUser);
            AllActivity.start(this, false, null);
            // Closing here takes the splash off the back stack, so Back from the main screen does
            // not come back to it.
            finish();
        } else {
            // In this branch nothing else is started, and the screen just keeps the prompt text.
            TextView splashText = (TextView) findViewById(R.id.splash_text);
            splashText.setText("Please sign in first.");
        }
    }
}
