/*
 * Builds the registration form over the content root with the stored session, then attaches a
 * switch listener and a button listener to it; neither listener is kept in a field.
 */
package com.torromex.flowsenseapp;

import android.app.Activity;
import android.os.Bundle;

import com.torromex.flowsenseapp.Application.TorromexApp;
import com.torromex.flowsenseapp.listeners.ButtonClickListener;
import com.torromex.flowsenseapp.listeners.SwitchCheckListener;
import com.torromex.flowsenseapp.storage.LoginTokenStore;
import com.torromex.flowsenseapp.views.RegistrationFormView;

/**
 * Sign-in screen: the submit button follows the terms box, and a good entry opens LoggedActivity.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Read from the application singleton, the same call LoggedActivity uses.
        LoginTokenStore session = TorromexApp.getInstance().getSession();
        RegistrationFormView form = new RegistrationFormView(findViewById(android.R.id.content), session);
        new SwitchCheckListener(form);
        new ButtonClickListener(form, session);
    }
}
