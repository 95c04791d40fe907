/*
 * Takes the data map of an incoming push, passes it as a Bundle to the host app's callback
 * receiver, and then acts on it. Pushes not marked as Torromex go to the Cordova plugin by
 * reflection. For Torromex pushes, the "data" JSON is parsed and the push is handled by its "type"
 * code. All work starts in the constructor, which runs the broadcast, then tracking, then
 * dispatch; trackPushArrival stores pushUuid before dispatchAction runs, so showNotification can
 * attach it to a general notification. Actions write PreferenceStore or SharedPreferences flags,
 * start AsyncTasks or services, or build a NotificationData that goes to a registered listener and
 * to PushNotificationTask.
 */
package com.torromex.flowsensesdk.PushNotification.FCM;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.torromex.flowsensesdk.TorromexSdk;
import com.torromex.flowsensesdk.LocationService.GetInstantLocation;
import com.torromex.flowsensesdk.LocationService.PeriodicLocationScheduler;
import com.torromex.flowsensesdk.Logger;
import com.torromex.flowsensesdk.PushNotification.NotificationData;
import com.torromex.flowsensesdk.PushNotification.PushNotificationListener;
import com.torromex.flowsensesdk.PushNotification.PushNotificationManager;
import com.torromex.flowsensesdk.PushNotification.PushNotificationTask;
import com.torromex.flowsensesdk.events.EventTracker;
import com.torromex.flowsensesdk.geofence.GeofenceDao;
import com.torromex.flowsensesdk.geofence.GeofenceDatabase;
import com.torromex.flowsensesdk.network.RemoveGeofencesTask;
import com.torromex.flowsensesdk.network.UpdateGeofencesTask;
import com.torromex.flowsensesdk.secure.SecurePreferences;
import com.torromex.flowsensesdk.store.PreferenceStore;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Forwards every push to the host's callback receiver, then handles Torromex pushes by their
 * "type" code.
 */
public class PushMessageHandler {

  /**
   * Values of the "type" field in the push's data JSON. dispatchAction switches on them, and any
   * other value, including the -1 used when the field is absent, does nothing.
   */
  private static final int GENERAL_PUSH = 0;
  private static final int GEOFENCE_DELETE_PUSH = 1;
  private static final int GEOFENCE_UPDATE = 2;
  private static final int GEOFENCE_DELETE = 3;
  private static final int GEOFENCE_RESYNC_PUSH = 4;
  private static final int GEO_TRACKING_ENABLE = 5;
  private static final int GEO_TRACKING_DISABLE = 6;
  private static final int GEO_ASYNC_UPDATE = 7;
  private static final int GEO_SENTRY_ENABLE = 8;
  private static final int GEO_SENTRY_DISABLE = 9;
  private static final int SERVER_KILL_PUSH = 666;
  private static final int SERVER_START_PUSH = 667;
  private static final int SDK_KILL_PUSH = 668;

  /**
   * Set by trackPushArrival from "push_uuid" and later copied into NotificationData by
   * showNotification; it stays empty if showNotification is called on an instance that never
   * tracked a push.
   */
  private String pushUuid = "";

  /**
   * Does all of its work on construction, so the caller needs no further method call. Each map
   * entry becomes a String extra, so the callback receiver and handlePush see the same keys and
   * values.
   */
  public PushMessageHandler(Context context, Map<String, String> messageData) {
    Bundle bundle = new Bundle();
    Iterator<Map.Entry<String, String>> iterator = messageData.entrySet().iterator();
    while (iterator.hasNext()) {
      Map.Entry<String, String> entry = iterator.next();
      bundle.putString(entry.getKey(), entry.getValue());
    }

    // Class name of the host's receiver, read from secure preferences. If the name is empty or
    // unknown, the broadcast either reaches no receiver or throws; in both cases handlePush still
    // runs after the catch.
    String receiverLocation = SecurePreferences.getString2("FSCallbackReceiver", "", context.getApplicationContext());
    try {
      final Intent newIntent = new Intent();
      newIntent.putExtras(bundle);
      newIntent.setComponent(new ComponentName(context.getApplicationContext(), receiverLocation));
      context.getApplicationContext().sendBroadcast(newIntent);
    } catch (Exception e) {
      Log.e("TorromexSDK", "Could not call push callback receiver");
      e.printStackTrace();
    }
    handlePush(context, bundle);
  }

  /**
   * Sends a "push_arrived" event whose meta holds the numeric type as text, the push_uuid and a
   * local timestamp that includes the zone offset.
   */
  private void trackPushArrival(int type, JSONObject dataJson, Context context) {
    HashMap<String, String> meta = new HashMap<String, String>();
    meta.put("type", String.valueOf(type));
    this.pushUuid = dataJson.optString("push_uuid", "");
    if (this.pushUuid == null) {
      Log.e("TorromexSDK", "Push UUID unspecified");
    }
    meta.put("push_uuid", String.valueOf(this.pushUuid));
    meta.put("timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z").format(new Date()));

    new EventTracker().trackEvent(context, "push_arrived", meta);
  }

  private void handlePush(Context context, Bundle bundle) {
    boolean isFSPush = isTorromexPush(bundle);
    Logger.log(1, "Torromex received push from Torromex: " + isFSPush);

    // Forward other push connectors to the corresponding plugin
    if (!isFSPush) {
      // Non-Torromex pushes go by reflection to the Cordova plugin's sendExtras(Bundle).
      // invoke(null) needs that method to be static. If the plugin class is absent, the exception
      // is only logged.
      try {
        Class cTorromex = Class.forName("com.torromex.cordova.plugin.TorromexPlugin");
        Method sendPush = cTorromex.getMethod("sendExtras", new Class[]{Bundle.class});
        Logger.log(1, "Sending Notification to Cordova");
        sendPush.invoke(null, bundle);
      } catch (Exception e) {
        Log.e("TorromexSDK", e.toString());
      }
      return;
    }

    JSONObject dataJson = parsePushData(bundle);
    if (dataJson == null) {
      return;
    }

    // optInt returns -1 when the key is missing or not numeric, and it converts numeric strings,
    // so {"type":"2"} gives 2, which is GEOFENCE_UPDATE.
    int type = dataJson.optInt("type", -1);

    if (type == -1) {
      Log.e("TorromexSDK", "Push Type unspecified");
    }
    // An unspecified type is still tracked with type "-1" and then reaches the default branch,
    // which does nothing.
    trackPushArrival(type, dataJson, context);
    dispatchAction(type, bundle, context);
  }

  /**
   * Geofence types only choose actionHandler, which runs once after the switch; every other type
   * acts directly inside its case.
   */
  private void dispatchAction(int type, Bundle bundle, Context context) {
    AsyncTask<Object, Object, List<Object>> actionHandler = null;
    switch (type) {
      // Starts an update task right away and runs the remove task after the switch, so a single
      // push of this type triggers both.
      case GEOFENCE_DELETE_PUSH:
        new UpdateGeofencesTask(context).execute();
        actionHandler = new RemoveGeofencesTask(context);
        break;
      case GEOFENCE_UPDATE:
        actionHandler = new UpdateGeofencesTask(context);
        break;
      case GEOFENCE_DELETE:
        actionHandler = new RemoveGeofencesTask(context);
        break;
      // Resync deletes all stored geofences and sets FSLastModifiedInsert to 0 before
      // UpdateGeofencesTask runs, so the update starts from an empty store and a zeroed marker.
      case GEOFENCE_RESYNC_PUSH:
        // Clear geofence database
        GeofenceDao geofenceDao = GeofenceDao.getInstance(GeofenceDatabase.getInstance(context));
        geofenceDao.deleteAll();

        // Clear FSLastModifiedInsert of DefaultSharedPreferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putLong("FSLastModifiedInsert", 0);
        edit.apply();

        actionHandler = new UpdateGeofencesTask(context);
        break;
      // Types 5 and 6 switch whether general pushes are shown; 666 and 667 switch tracking.
      case GEO_TRACKING_ENABLE:
        PreferenceStore.getInstance(context).setPushAllowed(true);
        break;
      case GEO_TRACKING_DISABLE:
        PreferenceStore.getInstance(context).setPushAllowed(false);
        break;
      case GEO_ASYNC_UPDATE:
        // Below Android O, a GetInstantLocation service is started with isFromPush set; on O and
        // later this type does nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
          Intent getLocation = new Intent(context, GetInstantLocation.class);
          getLocation.putExtra("isFromPush", true);
          context.startService(getLocation);
        }
        break;
      case GEO_SENTRY_ENABLE:
        PreferenceStore.getInstance(context).setSentryAllowed(true);
        break;
      case GEO_SENTRY_DISABLE:
        PreferenceStore.getInstance(context).setSentryAllowed(false);
        break;
      // 666 stops only the periodic location scheduler, 667 starts tracking again, and 668 goes
      // further by calling stopAllServices.
      case SERVER_KILL_PUSH:
        PeriodicLocationScheduler.getInstance(context).stopScheduler();
        break;
      case SERVER_START_PUSH:
        TorromexSdk.startLocationTracking(context);
        break;
      case SDK_KILL_PUSH:
        TorromexSdk.stopAllServices(context);
        break;
      // Only type 0 shows a notification, and showNotification still drops it when push display is
      // turned off.
      case GENERAL_PUSH:
        showNotification(bundle, context);
        break;
      default:
        break;
    }

    if (actionHandler == null) {
      return;
    }
    actionHandler.execute();
  }

  /**
   * new Boolean(String) gives true only for "true" in any letter case. A missing "is_torromex" key
   * gives false, so such pushes go to the Cordova plugin.
   */
  private boolean isTorromexPush(Bundle bundle) {
    try {
      return new Boolean((String) bundle.get("is_torromex"));
    } catch (Exception e) {
      Log.e("TorromexSDK", e.toString());
    }
    return false;
  }

  /**
   * A missing "data" key or text that is not a JSON object throws. The error is logged and null is
   * returned, so handlePush ends without tracking or dispatch.
   */
  private JSONObject parsePushData(Bundle bundle) {
    String dataString = (String) bundle.get("data");

    try {
      return new JSONObject(dataString);
    } catch (Exception e) {
      Log.e("TorromexSDK", e.toString());
    }
    return null;
  }

  /**
   * Builds a NotificationData from bundle keys and the "data" JSON and creates the channel on
   * Android O and later. It hands the data to the listener and to PushNotificationTask only when
   * push display is allowed; the id and channel are set before that check.
   */
  public void showNotification(Bundle bundle, Context context) {
    ArrayList<String> carroussel = new ArrayList<String>();

    String title = bundle.getString("title", "");
    String subtitle = bundle.getString("small_message", "");
    String iconName = bundle.getString("small_icon", "");
    String imageUrl = bundle.getString("big_message", "");
    String ticker = bundle.getString("big_icon", "");
    String category = bundle.getString("action", "");
    String tag = bundle.getString("push_image_url", "");
    String extra =  bundle.getString("push_image_icon_url", "");
    String channelName = bundle.getString("channel_name", null);
    String channelId = bundle.getString("channel_id", null);
    String actionButtons = "[]";
    String bgColor = bundle.getString("bg_color", "");

    NotificationData notifData = new NotificationData();
    // Each push draws a new id from 0 to 999.
    notifData.setNotificationId(new Random().nextInt(1000));
    notifData.setChannelName(channelName);
    notifData.setChannelId(channelId);

    // Create Notification Channel for Android O
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      createNotificationChannel(notifData, context);
    }

    // Parsed again here, separately from parsePushData. If parsing fails, deeplink and store link
    // stay empty, actionButtons stays "[]" and intentExtras stays "{}".
    JSONObject torromexData = null;
    try {
      torromexData = new JSONObject((String) bundle.get("data"));
    } catch (Exception e) {
      Log.e("TorromexSDK", e.getMessage());
    }

    String intentExtras = "{}";
    String deeplink = "";
    String storePackage = "";
    if (torromexData != null) {
      deeplink = torromexData.optString("app_uri", "");
      storePackage = torromexData.optString("store_link", "");

      // Each optional field has its own try, so a missing "actionButtons" does not stop the
      // carousel or the intent extras from being read.
      try {
        actionButtons = torromexData.getJSONArray("actionButtons").toString();
      } catch (Exception e) {
        Logger.log(1, e.toString());
      }

      try {
        JSONArray jsonArray = torromexData.getJSONArray("carroussel");
        for (int i = 0; i < jsonArray.length(); i++) {
          carroussel.add(jsonArray.getString(i));
        }

        // A non-empty "carroussel" array switches notifData to the carousel channel id and name,
        // while an empty array keeps the channel from the push. This runs after
        // createNotificationChannel, so it changes only the values stored in notifData.
        if (jsonArray.length() > 0) {
          notifData.setChannelId("com.torromex.flowsensesdk.carousel_channel");
          notifData.setChannelName("Carousel Notifications");
        }

      } catch (Exception e) {
        Logger.log(1, e.toString());
      }

      try {
        intentExtras = torromexData.getJSONObject("intent_extras").toString();
      } catch (Exception e) {
        Logger.log(1, e.toString());
      }
    }

    // If push is allowed send it
    PreferenceStore pref = PreferenceStore.getInstance(context);
    // When the flag is off, nothing is done past the channel creation: the listener is not called
    // and no task runs.
    if (pref.isPushAllowed()) {
      notifData.setTitle(title);
      notifData.setSubtitle(subtitle);
      notifData.setIconName(iconName);
      notifData.setImageUrl(imageUrl);
      notifData.setTicker(ticker);
      notifData.setCategory(category);
      notifData.setBody(extra);
      notifData.setTag(tag);
      notifData.setPushUuid(pushUuid);
      notifData.setPayloadJson(intentExtras);
      notifData.setDeeplink(deeplink);
      notifData.setStorePackage(storePackage);
      notifData.setButtonsJson(actionButtons);
      notifData.setExtra(bgColor);
      notifData.setActions(carroussel);
      notifData.setTimestamp(System.currentTimeMillis());

      // If a listener is registered, it gets the same NotificationData instance before
      // PushNotificationTask runs.
      PushNotificationListener pushNotificationListener =
              PushNotificationManager.getInstance().getListener();
      if (pushNotificationListener != null) {
        pushNotificationListener.onPushReceived(notifData);
      }

      new PushNotificationTask(notifData, context).execute();
    }
  }

  /**
   * Falls back to the default id and name when either value is null; for example, id "promo" with
   * a null name uses the default channel. If a channel with the chosen id already exists it is
   * left alone, so importance, visibility and vibration apply only when an id is first created.
   */
  public void createNotificationChannel(NotificationData notifData, Context applicationContext) {
    String channelId;
    String channelName;

    // Use the channel from the notification data only if both its id and name are set
    if(notifData.getChannelName() != null && notifData.getChannelId() != null) {
      channelName = notifData.getChannelName();
      channelId = notifData.getChannelId();
    } else {
      channelName = "Default Channel";
      channelId = "com.torromex.flowsensesdk.notif_channel";
    }

    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
      int importance = NotificationManager.IMPORTANCE_HIGH;
      NotificationManager notificationManager =
        (NotificationManager) applicationContext
          .getSystemService(Context.NOTIFICATION_SERVICE);
      if (notificationManager != null
        && notificationManager.getNotificationChannel(channelId) == null) {
        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        notificationChannel.enableVibration(true);
        notificationManager.createNotificationChannel(notificationChannel);
      }
    }
  }
}
