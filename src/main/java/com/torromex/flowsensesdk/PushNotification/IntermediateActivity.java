/*
 * Handles a tap on a push notification or one of its action buttons, then finishes at once. It
 * reads the serialized NotificationData and the optional button bundle from its intent and tells
 * the registered push listener. It then picks one target (button deeplink or app launch,
 * notification deeplink or store page, a named activity, or the launcher when the app is in the
 * background), records events, starts the target and notifies the Cordova plugin by reflection
 * when present.
 */
package com.torromex.flowsensesdk.PushNotification;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.torromex.flowsensesdk.Logger;
import com.torromex.flowsensesdk.events.EventTracker;
import com.torromex.flowsensesdk.database.EventDatabase;
import com.torromex.flowsensesdk.logging.ErrorReporter;
import com.torromex.flowsensesdk.session.AppUsageMonitor;
import com.google.gson.JsonObject;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class IntermediateActivity extends Activity {

    // Opens the deeplink if the app is installed, otherwise its store page
    private Intent buildLaunchIntent(final String deeplink, final String package_name) {
        Intent intent;
        PackageManager pm = this.getApplicationContext().getPackageManager();
        try {
            // getPackageInfo throws NameNotFoundException when the package isn't installed, and
            // only that exception selects the store branch.
            pm.getPackageInfo(package_name, 0);
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(deeplink));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } catch (PackageManager.NameNotFoundException e) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + package_name));
            // Without a store app, the store page opens in the browser.
            if (intent.resolveActivity(pm) == null) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + package_name));
            }
        }
        return intent;
    }

    /**
     * Returns null for a tap on the notification body; a null result keeps handleIntent out of the
     * button branch.
     */
    private Bundle getActionButton() {
        Bundle extras = this.getIntent().getExtras();
        if (extras != null){
            if (extras.containsKey("actionButton")){
                return extras.getBundle("actionButton");
            }
        }
        return null;
    }

    /**
     * id and text have no default, so a missing key puts null in the map. Bundle.getBoolean yields
     * false for absent keys, and getButtons never writes dismiss. Failures are reported, not
     * thrown, so the redirect still goes ahead.
     */
    private void trackActionButton(Bundle button, String push_uuid){
        try {
            SimpleDateFormat timestamp_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
            Map<String, String> event_data = new HashMap<String, String>();
            event_data.put("timestamp", timestamp_format.format(new Date()));
            event_data.put("push_uuid", push_uuid);
            event_data.put("id", button.getString("id"));
            event_data.put("text", button.getString("text"));
            event_data.put("deeplink", button.getString("deeplink", ""));
            event_data.put("partnerTag", button.getString("partnerTag", ""));
            event_data.put("extra", button.getString("extra", ""));
            event_data.put("icon", button.getString("icon", ""));
            event_data.put("dismiss", button.getBoolean("dismiss")?"true":"false");
            event_data.put("isDismissButton", button.getBoolean("isDismissButton")?"true":"false");
            event_data.put("openApp", button.getBoolean("openApp")?"true":"false");
            EventTracker tracker = new EventTracker();
            tracker.trackEvent(this.getApplicationContext(), "actionButton", event_data);
        } catch (Exception exc){
            ErrorReporter.reportError(this.getApplicationContext(), exc);
        }
    }

    /**
     * Precedence: a button beats the notification deeplink, which beats an activity name, which
     * beats the launcher fallback. load_activity records whether a target was chosen. The extras
     * are cleared even after a failure.
     */
    private void handleIntent(){
        try{
            Logger.log(1, "processNotification");
            // Process push notification extras
            NotificationData notification = (NotificationData) getIntent().getSerializableExtra("notification");
            // A missing notification extra makes notification null, and this call then throws into
            // the outer catch, so nothing is tracked or opened.
            String deeplink = notification.getDeeplink();
            String store_package = notification.getStorePackage();
            String activity = getIntent().getStringExtra("activity");
            String push_uuid = notification.getPushUuid();
            JsonObject fs_extras = notification.getPayload();
            Bundle button = this.getActionButton();
            int notification_id;
            try {
                notification_id = notification.getNotificationId();
            } catch (Exception e) {
                notification_id = 0;
                Logger.log(1, e.getMessage());
            }

            // The listener hears of the open before routing, even if a later step fails.
            PushNotificationListener pushListener = PushNotificationManager.getInstance().getListener();
            if(pushListener != null){
                pushListener.onPushOpened(notification);
            }

            Logger.log(1, "Trying to open app: " + deeplink + ", or store: " + store_package);
            Logger.log(1, "Trying to open action or Activity: " + activity);
            SimpleDateFormat timestamp_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");

            boolean track_click = true;
            boolean load_activity = false;

            // Branches below may replace this intent; a replacement does not carry FSIntentExtras
            // over.
            Intent fs_intent = new Intent();
            String af_extra = null;

            if (fs_extras != null){
                fs_intent.putExtra("FSIntentExtras", fs_extras.toString());
                if (fs_extras.has("af")){
                    try {
                        // JsonElement.toString gives JSON text, so a payload af of "x" yields
                        // af_extra with the quote characters included.
                        af_extra = fs_extras.get("af").toString();
                        Logger.log(1, "AppsFlyer extra: " + af_extra);
                    } catch (Exception e){
                        e.printStackTrace();
                        Log.e("TorromexSDK", e.toString());
                    }
                }
            }

            if (button != null){

                String action_deeplink = button.getString("deeplink", "");
                // openApp is consulted only when the button has an empty deeplink.
                if (!action_deeplink.equals("")) {
                    fs_intent = new Intent(Intent.ACTION_VIEW, Uri.parse(action_deeplink));
                    load_activity = true;
                } else if (button.getBoolean("openApp", false)) {
                    fs_intent = getApplicationContext().getPackageManager().
                            getLaunchIntentForPackage(getApplicationContext().getPackageName());
                    load_activity = true;
                }
                // A non-empty partner tag is saved to the event database before any activity
                // starts.
                String partnerTag = button.getString("partnerTag", "");
                if (!partnerTag.equals("")){
                    EventDatabase event_db = new EventDatabase(this.getApplicationContext());
                    event_db.addTag(partnerTag, true);
                    event_db.save();
                }
                // keepPush comes from dont_dismiss in the payload. When true, the notification
                // stays in the tray and no dismiss event is sent.
                boolean dont_dismiss = button.getBoolean("keepPush", false);
                NotificationManager manager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                if (manager != null){
                    if (dont_dismiss == false) {
                        manager.cancel(notification_id);
                        boolean is_dismiss = button.getBoolean("isDismissButton", false);
                        // Example: isDismissButton true with keepPush false cancels, records
                        // push_dismissed and skips push_clicked. With keepPush true, the
                        // notification stays and push_clicked is recorded.
                        if (is_dismiss) {
                            track_click = false;
                            Map<String, String> event_data = new HashMap<String, String>();
                            event_data.put("push_uuid", String.valueOf(push_uuid));
                            event_data.put("timestamp", timestamp_format.format(new Date()));
                            EventTracker tracker = new EventTracker();
                            tracker.trackPushEvent(this.getApplicationContext(), "push_dismissed", event_data);
                        }
                    }
                }

                this.trackActionButton(button, String.valueOf(push_uuid));
            } else if (deeplink != null && !deeplink.equals("")){
                if (store_package != null && !store_package.equals("")){
                    fs_intent = buildLaunchIntent(deeplink, store_package);
                } else {
                    fs_intent = new Intent(Intent.ACTION_VIEW, Uri.parse(deeplink));
                }
                load_activity = true;
            } else if (activity != null && !activity.equals("fs_no_activity_flag")) {
                ComponentName act = new ComponentName(this.getApplicationContext().getPackageName(), activity);
                fs_intent.setComponent(act);
                load_activity = true;
            } else {
                // The launcher opens only when no usage monitor exists or the app is in the
                // background. In the foreground nothing starts, but the click is still tracked.
                if (AppUsageMonitor.getInstance() == null || AppUsageMonitor.getInstance().isInBackground()) {
                    Logger.log(1, "Should open app");
                    fs_intent = this.getApplicationContext().getPackageManager().
                            getLaunchIntentForPackage(this.getApplicationContext().getPackageName());
                    // getLaunchIntentForPackage returns null when the app has no launcher
                    // activity.
                    if (fs_intent != null) {
                        fs_intent.setPackage(null);
                    }
                    load_activity = true;
                }
            }

            if (track_click) {
                Map<String, String> event_data = new HashMap<String, String>();
                event_data.put("push_uuid", String.valueOf(push_uuid));
                event_data.put("timestamp", timestamp_format.format(new Date()));
                EventTracker tracker = new EventTracker();
                tracker.trackPushEvent(this.getApplicationContext(), "push_clicked", event_data);
            }


            try{
                // af is added after routing, so it rides on whichever intent was finally chosen.
                if (af_extra != null){
                    Logger.log(1, "ADDED AF EXTRAS");
                    fs_intent.putExtra("af", af_extra);
                }
            } catch (Exception e){
                e.printStackTrace();
                Log.e("TorromexSDK", e.toString());
            }
            if (load_activity){
                // Open homepage (or deeplink if available)
                Logger.log(1, "Should Open Activity");
                // CLEAR_TOP with SINGLE_TOP hands the intent to an existing instance of the target
                // and removes activities above it.
                fs_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                fs_intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(fs_intent);
                try {
                    // Class.forName succeeds only when the Cordova plugin class is present;
                    // otherwise the catch logs that this isn't a Cordova app.
                    Class c = Class.forName("com.torromex.cordova.plugin.TorromexPlugin");
                    // cordova method
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putBoolean("FSChangeViewTorromex", true);
                    editor.putString("FSViewToChangeTorromex", activity);
                    editor.apply();
                    Method m = c.getMethod("sendEvent", JSONObject.class, android.content.Context.class);
                    JSONObject obj = new JSONObject();
                    obj.put("action", activity);
                    // The null receiver requires sendEvent to be static. The event's action is the
                    // activity name, which may be null.
                    m.invoke(null, obj, this.getApplicationContext());
                } catch (Exception ignore) {
                    Logger.log(1, "Not a Cordova App");
                }
            }
        } catch (Exception e){
            ErrorReporter.reportError(this.getApplicationContext(), e);
            Log.e("TorromexSDK", e.toString());
        }

        // remove notification from intent
        getIntent().removeExtra("notification");
        getIntent().removeExtra("activity");
        // From here on getIntent() returns null.
        setIntent(null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.log(1,"IntermediateActivity onCreate");
        super.onCreate(savedInstanceState);

        // Process push notification extras
        handleIntent();

        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Logger.log(1,"IntermediateActivity onNewIntent");
        super.onNewIntent(intent);

        // Process push notification extras
        handleIntent();

        finish();
    }
}
