/*
 * Starts the SDK with the session's stored login token, asks for fine, coarse and background
 * location, and starts location tracking. It then wires listeners to the status card, the
 * key/value list and the add button. Tracking starts right after the permission request and again
 * once the user answers. Each tap on the add button opens a new dialog whose form adds to the same
 * list.
 */
package com.torromex.flowsenseapp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.torromex.flowsenseapp.Application.TorromexApp;
import com.torromex.flowsenseapp.listeners.ButtonClickListener;
import com.torromex.flowsenseapp.listeners.DataTypeSelectionListener;
import com.torromex.flowsenseapp.storage.LoginTokenStore;
import com.torromex.flowsenseapp.views.AddEntryView;
import com.torromex.flowsenseapp.views.KeyValueListView;
import com.torromex.flowsenseapp.views.StatusCardView;
import com.torromex.flowsensesdk.TorromexSdk;

/**
 * Signed-in screen: starts the SDK with the stored login token and location tracking, and shows
 * the status card, the key/value table and the map.
 */
public class LoggedActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logged);

        LoginTokenStore session = TorromexApp.getInstance().getSession();
        TorromexSdk.start2(session.getLoginToken(), this);
        // Runtime permission requests exist from Marshmallow on; older versions grant permissions
        // at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    "android.permission.ACCESS_BACKGROUND_LOCATION"}, 1);
        }
        // Runs before the user has answered the request above.
        TorromexSdk.startLocationTracking(this);

        View root = findViewById(android.R.id.content);
        new ButtonClickListener(new StatusCardView(root, session), session);
        // Final so the click listener can capture it; every dialog adds to this one list.
        final KeyValueListView keyValues = new KeyValueListView(root);
        new ButtonClickListener(keyValues);
        findViewById(R.id.button_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAddEntry(keyValues);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code and grant results are not read, so tracking is started again after any
        // answer.
        TorromexSdk.startLocationTracking(this);
    }

    private void showAddEntry(KeyValueListView keyValues) {
        View form = getLayoutInflater().inflate(R.layout.add_entry, null);
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setView(form);
        AddEntryView addEntry = new AddEntryView(form);
        // The form gets its dialog, and both listeners get the form, before the dialog is shown.
        addEntry.setDialog(dialog);
        new DataTypeSelectionListener(addEntry);
        new ButtonClickListener(addEntry, keyValues);
        dialog.show();
    }
}
