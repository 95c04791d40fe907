/*
 * Reads the device advertising ID from Google Play services off the main thread, then, back on the
 * main thread, compares it with the stored ID to decide which location request to send. When the
 * ID has changed, the stored persona UUID is cleared first.
 */
package com.torromex.flowsensesdk.payload;

import android.content.Context;
import android.os.AsyncTask;

import com.torromex.flowsensesdk.Logger;
import com.torromex.flowsensesdk.LocationService.PeriodicLocationScheduler;
import com.torromex.flowsensesdk.store.PreferenceStore;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public class AdvertisingIdTask extends AsyncTask<Void, Void, String> {

    private Context context;

    /**
     * Any failure, such as Play services being unavailable, yields null, which applyAdvertisingId
     * ignores.
     */
    protected String fetchAdvertisingId(Void... params) {
        String advertisingId = null;
        try {
            advertisingId = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
        } catch (Exception e) {
            Logger.log(1, "Advertising ID null");
        }

        return advertisingId;
    }

    @Override
    protected String doInBackground(Void... params) {
        return fetchAdvertisingId(params);
    }

    @Override
    protected void onPostExecute(String advertisingId) {
        applyAdvertisingId(advertisingId);
    }

    protected void applyAdvertisingId(String advertisingId) {
        if(advertisingId != null) {
            PreferenceStore prefs = PreferenceStore.getInstance(context);
            String oldAdvertisingId = prefs.getAdvertisingId();
            if (!advertisingId.equals(oldAdvertisingId)) {
                // Delete the persona id
                prefs.setPersonaUuid(null);
                // A non-empty previous ID is passed on to sendLocationRequest; with no stored ID,
                // sendDefaultRequest is used instead.
                if (StringUtils.isNotEmpty(oldAdvertisingId)) {
                    PeriodicLocationScheduler.getInstance(context).sendLocationRequest(oldAdvertisingId);
                } else {
                    PeriodicLocationScheduler.getInstance(context).sendDefaultRequest();
                }
            }
        }
    }

    public AdvertisingIdTask(Context context) {
        this.context = context;
    }
}
