/*
 * Replays server updates that earlier attempts marked as failed. It reads a failure flag for each
 * kind of request and starts the matching task for each flag that is set. The partner user ID flag
 * lives in SecurePreferences and the rest live in default shared preferences.
 * retryCampaignUpdateIfFailed lets the geofence tasks check for a pending campaign retry first and
 * stand down when one starts. RegisterDeviceTask runs resendFailedRequests after a successful
 * registration, and tasks such as UpdateAppVersionTask and UpdatePartnerUserIdTask clear their own
 * flags on success.
 */
package com.torromex.flowsensesdk.network;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.torromex.flowsensesdk.PushNotification.FCM.PushTokenUploader;
import com.torromex.flowsensesdk.partner.PartnerUuidTask;
import com.torromex.flowsensesdk.payload.AdvertisingIdTask;
import com.torromex.flowsensesdk.secure.SecurePreferences;

public class FailedRequestsRetrier {

    /**
     * Returns true only when the campaign flag was set and a retry was started.
     * RemoveGeofencesTask and UpdateGeofencesTask cancel themselves on true, so their request does
     * not run alongside the campaign update.
     */
    public static boolean retryCampaignUpdateIfFailed(Context ctx) {

        android.content.SharedPreferences sets = PreferenceManager.getDefaultSharedPreferences(ctx);
        boolean updateCampaignFailed = sets.getBoolean("FSFailedUpdateCampaign", false);

        if (updateCampaignFailed) {
            new UpdateCampaignTask(ctx).execute();
            return true;
        }

        return false;
    }

    /**
     * Each flag is checked on its own, so one call can start several tasks, and they run
     * asynchronously with no set order between them.
     */
    public void resendFailedRequests(Context context) {

        android.content.SharedPreferences sets = PreferenceManager.getDefaultSharedPreferences(context);

        boolean puidFailed = SecurePreferences.getBoolean2("FSFailedPartnerUserID", false, context);
        if (puidFailed) {

            // A set flag with no stored value starts nothing and leaves the flag as it is.
            String puidToResend = SecurePreferences.getString2("FSPUIDResend", null, context);
            if (puidToResend != null) {
                new UpdatePartnerUserIdTask(context, puidToResend).execute();
            }
        }

        boolean saveOSVersionFailed = sets.getBoolean("FSFailedOSVersion", false);
        if (saveOSVersionFailed) {
            new OsModelTask(context).execute();
        }

        boolean sdkVersionFailed = sets.getBoolean("FSFailedSDKVersion", false);
        if (sdkVersionFailed) {
            new SdkVersionTask(context).execute();
        }

        boolean updatePushTokenFailed = sets.getBoolean("FSFailedPushToken", false);
        if (updatePushTokenFailed) {

            // An empty stored token has nothing to resend, so the flag is cleared instead of being
            // retried on every call.
            String tokenToResend = SecurePreferences.getString2("FSPTResend", "", context);
            if (!tokenToResend.equals("")) {
                new PushTokenUploader(context, tokenToResend).execute();
            } else {
                SharedPreferences.Editor editor = sets.edit();
                editor.putBoolean("FSFailedPushToken", false);
                editor.apply();
            }
        }

        boolean updateCampaignFailed = sets.getBoolean("FSFailedUpdateCampaign", false);
        if (updateCampaignFailed) {
            new UpdateCampaignTask(context).execute();
        }

        boolean updateLocationOnFailed = sets.getBoolean("FSFailedUpdateLocationOn", false);
        if (updateLocationOnFailed) {
            boolean locationOnToResend = sets.getBoolean("FSLocationOnResend", false);
            new LocationOnTask(context, locationOnToResend); // resend desabilitado
        }

        boolean updateAppVersionFailed = sets.getBoolean("FSFailedAppVersion", false);
        if (updateAppVersionFailed) {
            new UpdateAppVersionTask(context).execute();
        }

        // These two tasks start on every call, whether or not anything had failed.
        AdvertisingIdTask task = new AdvertisingIdTask(context);
        task.execute();

        PartnerUuidTask partnerUuidTask = new PartnerUuidTask(context);
        partnerUuidTask.start();

    }

}
