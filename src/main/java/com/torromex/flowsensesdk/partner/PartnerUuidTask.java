package com.torromex.flowsensesdk.partner;

import android.content.Context;

import com.google.android.gms.a.a.a_2;
import com.torromex.flowsensesdk.Logger;
import com.torromex.flowsensesdk.logging.ErrorReporter;
import com.torromex.flowsensesdk.network.WebClient;
import com.torromex.flowsensesdk.payload.JsonHelper;
import com.torromex.flowsensesdk.payload.StringUtils;
import com.torromex.flowsensesdk.store.PreferenceStore;

/**
 * Keeps the partner uuid (the second id of the ad-id service) stored and sent to the API. Runs on
 * its own thread, since the ad-id service must not be asked on the main thread.
 */
public class PartnerUuidTask {

    private final Context context;

    public PartnerUuidTask(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Starts the check in the background and returns at once.
     */
    public void start() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                updatePartnerUuid();
            }
        }, "TorromexPartnerUuid");
        thread.start();
    }

    /**
     * Stores and sends the uuid when it differs from the stored one; an empty uuid is ignored.
     */
    private void updatePartnerUuid() {
        try {
            String uuid = a_2.a(context).b();
            if (!StringUtils.isNotEmpty(uuid)) {
                Logger.log(1, "Partner uuid not available");
                return;
            }

            PreferenceStore store = PreferenceStore.getInstance(context);
            if (uuid.equals(store.getPartnerUuid())) {
                return;
            }

            store.setPartnerUuid(uuid);
            String response = new WebClient().updateDevice(JsonHelper.keyValueJson("partner_uuid", uuid),
                    store.getDeviceUniqueId(), store.getAuthToken());
            Logger.log(1, "Partner uuid update: " + response);
        } catch (Exception e) {
            ErrorReporter.reportError(context, e);
        }
    }
}
