/*
 * Stores one login token string in the app's default shared preferences under "login_token",
 * looking up the preferences through the application instance's base context on every call.
 */
package com.torromex.flowsenseapp.storage;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.torromex.flowsenseapp.Application.TorromexApp;

public class LoginTokenStore {

    public String getLoginToken() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(TorromexApp.getInstance().getBaseContext());
        // Returns null when no token has been saved yet.
        return sharedPref.getString("login_token", null);
    }

    public void setLoginToken(String token) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(TorromexApp.getInstance().getBaseContext());
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("login_token", token);
        // apply() writes to disk asynchronously, but a following getLoginToken already sees the
        // new value.
        editor.apply();
    }
}
