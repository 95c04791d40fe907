/*
 * Checks what happens when Firebase hands FSFirebaseService a new token. With the API reachable,
 * the token reaches the device record and PreferenceStore. With the API URL pointed at a closed
 * port, the FSFailedPushToken flag is set and the token waits in SecurePreferences under
 * FSPTResend, while the stored token stays unchanged.
 */
package com.torromex.flowsensesdk.PushNotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.preference.PreferenceManager;

import com.google.firebase.FirebaseApp;
import com.torromex.ApiTestBase;
import com.torromex.flowsensesdk.PushNotification.FCM.FSFirebaseService;
import com.torromex.flowsensesdk.TorromexSdk;
import com.torromex.flowsensesdk.secure.SecurePreferences;
import com.torromex.flowsensesdk.store.PreferenceStore;

import org.junit.Test;
import org.robolectric.Robolectric;

/** A refreshed push token is uploaded for the registered device. */
public class PushTokenTest extends ApiTestBase {

    private void register() throws Exception {
        TorromexSdk.start2("torromex", app);
        settle();
    }

    /** Firebase announces a new token to the messaging service. */
    private void refreshToken(String token) throws Exception {
        FirebaseApp.initializeApp(app);
        // The NEW_TOKEN action with a "token" extra is how Firebase delivers a fresh token to a
        // messaging service.
        Intent intent = new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", token);
        Robolectric.buildService(FSFirebaseService.class, intent).create().startCommand(0, 1);
        settle();
    }

    @Test
    public void newTokenReachesTheApiAndIsStored() throws Exception {
        register();
        refreshToken("rotated-token-1");

        PreferenceStore store = PreferenceStore.getInstance(app);
        assertEquals("rotated-token-1",
                api.devices().get(store.getDeviceUniqueId()).get("push_token").getAsString());
        assertEquals("rotated-token-1", store.getPushToken());
    }

    @Test
    public void serverDownKeepsTheTokenForAResend() throws Exception {
        // Kept so the finally block can restore it. Later tests in the same JVM read the same
        // system property.
        String apiUrl = System.getProperty("flowsense.api.url");
        register();
        // Port 1 on localhost refuses connections, so this upload fails. The test relies on the
        // SDK reading the URL when the request is made, after registration already used the real
        // one.
        System.setProperty("flowsense.api.url", "http://localhost:1");
        try {
            refreshToken("rotated-token-2");
        } finally {
            System.setProperty("flowsense.api.url", apiUrl);
        }

        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("FSFailedPushToken", false));
        assertEquals("rotated-token-2", SecurePreferences.getString2("FSPTResend", null, app));
        assertNotEquals("rotated-token-2", PreferenceStore.getInstance(app).getPushToken());
    }
}
