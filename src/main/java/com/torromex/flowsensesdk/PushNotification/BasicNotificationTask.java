/*
 * Shows one push notification in two phases: doInBackground downloads the optional big picture and
 * big icon from their URLs on a worker thread, then onPostExecute builds and posts the
 * notification on the main thread using whatever bitmaps were obtained. buildNotification resolves
 * the small icon, creates a channel on Android O and later when none was passed in, and picks a
 * style from the picture or summary text. It then sets the accent color and attaches tap, dismiss
 * and action-button intents. Tap and action intents go to IntermediateActivity with a shared
 * options Bundle and a NotificationData built here. The dismiss intent goes to the
 * NotificationDismissed receiver with the push UUID.
 */
package com.torromex.flowsensesdk.PushNotification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.JsonObject;
import com.torromex.flowsensesdk.Receivers.NotificationDismissed;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Random;

/**
 * Constructor arguments are fixed inputs, while the two bitmaps, channel and notificationData are
 * filled in during execution; as an AsyncTask, an instance can be executed only once.
 */
public class BasicNotificationTask extends AsyncTask<String, Void, Void> {

    private String appUri;
    private Context context;
    private String bigIconUrl;
    /**
     * Set by downloadImages and left null when no URL is given or both download attempts fail,
     * which lets buildNotification fall back to bigIconResName.
     */
    private Bitmap bigIconBitmap;
    private String bigPictureUrl;
    /**
     * Set by downloadImages; when non-null it selects BigPictureStyle over the summary-text
     * styles.
     */
    private Bitmap bigPictureBitmap;
    private String title;
    private String text;
    private String smallIconName;
    private String summaryText;
    /**
     * Drawable name used for the large icon only when bigIconBitmap is null; it is compared with
     * equals, so the empty string, not null, means none.
     */
    private String bigIconResName;
    /**
     * Either fs_no_action (no content intent), empty (IntermediateActivity with
     * fs_no_activity_flag) or an activity name handed on to IntermediateActivity.
     */
    private String activity;
    /**
     * Parsed with Color.parseColor; null or empty selects the app's ic_push_color_fs color
     * resource instead.
     */
    private String color;
    private String storeLink;
    private String pushUuid;
    private String channelName;
    private String channelId;
    private Bundle intentExtras;
    /**
     * When null on Android O and later, buildNotification creates and registers a channel and
     * stores it here.
     */
    private NotificationChannel channel;
    private ArrayList<Bundle> actionButtons;
    /**
     * Built inside buildNotification before any activity intent is created, because
     * buildActivityIntent and the action-button intents read it.
     */
    private NotificationData notificationData;

    /**
     * Only stores the arguments; nothing is downloaded or shown until execute runs the task.
     * channelName comes before channelId in the parameter list, the reverse of the field order.
     */
    public BasicNotificationTask(Context context, String title, String text, String smallIconName,
                                 String summaryText, String bigIconResource, String activity, String bigPictureUrl,
                                 String bigIconUrl, String pushUuid, Bundle intentExtras,
                                 String appUri, String storeLink, NotificationChannel channel, ArrayList<Bundle> actionButtons, String color, String channelName, String channelId) {
        this.context = context;
        this.title = title;
        this.text = text;
        this.smallIconName = smallIconName;
        this.summaryText = summaryText;
        this.bigIconResName = bigIconResource;
        this.activity = activity;
        this.bigPictureUrl = bigPictureUrl;
        this.bigIconUrl = bigIconUrl;
        this.pushUuid = pushUuid;
        this.intentExtras = intentExtras;
        this.appUri = appUri;
        this.storeLink = storeLink;
        this.channel = channel;
        this.actionButtons = actionButtons;
        this.color = color;
        this.channelId = channelId;
        this.channelName = channelName;
    }

    /**
     * Wraps a tap intent for IntermediateActivity; it writes the activity name into the caller's
     * options Bundle, so that Bundle changes across calls, and attaches notificationData, which
     * must already be built. The request code is random below 10000 so separate notifications
     * usually get separate PendingIntents.
     */
    private PendingIntent buildActivityIntent(String activity, Bundle options) {
        // build a Bundle to pass values to the intermediate activity
        Intent intent = new Intent("com.torromex.flowsensesdk.PushNotification.IntermediateActivity");
        intent.setClass(context, IntermediateActivity.class);
        options.putString("activity", activity);
        intent.putExtra("pushOptions",options);
        intent.putExtra("activity", activity);
        intent.putExtra("notification", notificationData);
        return PendingIntent.getActivity(context, new Random().nextInt(10000), intent, 0);
    }

    /**
     * Runs on the main thread after downloadImages; posts under a random id below 100 that is also
     * stored in notificationData and options.
     */
    private void buildNotification() {
        final Resources res = context.getResources();
        final String packageName = context.getPackageName();

        // if no icon was specified, use the default
        int smallIconId = (smallIconName != null && !smallIconName.equals("")) ? res.getIdentifier(smallIconName, "drawable", packageName) : res.getIdentifier("ic_push_fs", "drawable", packageName);

        // getIdentifier returns 0 when the drawable name is unknown, for example a misspelt
        // smallIconName or a missing ic_push_fs, so the application icon is used instead.
        if (smallIconId == 0) {
            Log.e("TorromexSDK", "Please specify the default small icon according to docs: ic_push_fs!");
            Log.i("TorromexSDK","Using application icon as small icon");

            smallIconId = this.context.getApplicationInfo().icon;
        }

        // Applied to the builder only below Android O; from O on, sound is governed by the
        // channel.
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        //set dismiss callback
        Intent dismissIntent = new Intent(this.context, NotificationDismissed.class);
        dismissIntent.putExtra("push_uuid", pushUuid);
        // Dismissing the notification broadcasts push_uuid to NotificationDismissed;
        // FLAG_UPDATE_CURRENT replaces the extras if a matching PendingIntent already exists.
        PendingIntent dismissPendingIntent = PendingIntent.getBroadcast(this.context,
                new Random().nextInt(10000),
                dismissIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder;
        // From Android O a notification needs a channel id, so a channel is ensured before the
        // builder is created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A custom id and name are used only if both are non-null. Otherwise the internal
            // channel id is used with the name "internal channel".
            if (channel == null) {
                String name;
                //by default set it to our internal channel
                String id = "com.torromex.flowsensesdk.notif_channel";
                //set channel name
                name = "internal channel";
                //check if client set his own values
                if (channelId != null && channelName != null) {
                    name = channelName;
                    id = channelId;
                }
                //create the channel

                channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);

                //show notification on locked screen.
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                //vibrates when receiving push notification
                channel.enableVibration(true);

                NotificationManager notificationManager = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                // Registering an id that already exists does not add a second channel.
                notificationManager.createNotificationChannel(channel);
            }
            // In this branch channel is non-null here, either the one passed in or the one just
            // created.
            builder = new NotificationCompat.Builder(this.context, channel.getId());
        }
        else {
            // The pre-O builder takes its sound per notification rather than per channel.
            builder = new NotificationCompat.Builder(this.context)
                    .setSound(soundUri);
        }

        // start building the notification
        builder.setSmallIcon(smallIconId)
                .setContentTitle(this.title)
                .setContentText(this.text)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setAutoCancel(true)
                .setDeleteIntent(dismissPendingIntent);

        //set large icon if defined
        if (bigIconBitmap != null) {
            // A downloaded icon takes precedence over the drawable resource name.
            try {
                builder.setLargeIcon(bigIconBitmap);
            } catch (Exception e) {
                Log.e("TorromexSDK",e.toString());
            }
            //big icon resource specified
        } else if (!bigIconResName.equals("")) {
            // Reached only when no icon was downloaded; the drawable is resolved by name at
            // runtime, and any exception is logged and leaves the large icon unset.
            try {
                final int bigIconResource = res.getIdentifier(bigIconResName, "drawable", packageName);
                Bitmap pushIcon = BitmapFactory.decodeResource(res, bigIconResource);
                builder.setLargeIcon(pushIcon);
            } catch (Exception e) {
                Log.e("TorromexSDK",e.toString());
            }
        }

        // One Bundle shared by the content intent and every action-button intent; later puts of
        // activity, pushID and actionButton land in this same object.
        Bundle options = new Bundle();
        options.putString("appURI", appUri);
        options.putString("storeLink", storeLink);
        options.putString("pushUUID", pushUuid);
        options.putBundle("intentExtras", intentExtras);

        //random notification id
        int pushNotificationId = new Random().nextInt(100);
        // IntermediateActivity reads the push as NotificationData, with the intent extras as its payload.
        notificationData = new NotificationData();
        // The same random id is used for notify below, so for example 42 is both the posted
        // notification's id and the id IntermediateActivity receives.
        notificationData.setNotificationId(pushNotificationId);
        notificationData.setPushUuid(pushUuid);
        notificationData.setTitle(title);
        notificationData.setSubtitle(text);
        notificationData.setDeeplink(appUri);
        notificationData.setStorePackage(storeLink);
        JsonObject payload = new JsonObject();
        if (intentExtras != null) {
            for (String key : intentExtras.keySet()) {
                // Every extra is flattened to its string form, so an int extra count = 3 becomes
                // {"count":"3"} in the payload and its type is lost.
                payload.addProperty(key, String.valueOf(intentExtras.get(key)));
            }
        }
        notificationData.setPayloadJson(payload.toString());

        // fs_no_action sets no content intent at all.
        if (!activity.equals("fs_no_action")) {
            //there is a custom activity to launch
            if (!activity.equals("")) {
                try {
                    // If building the intent throws, it is rebuilt with the placeholder
                    // fs_no_activity_flag so a content intent is still set.
                    builder.setContentIntent(buildActivityIntent(activity, options));
                } catch (Exception e) {
                    Log.i("TorromexSDK",e.toString());
                    //if error set pending intent to an incorrect activity value.
                    builder.setContentIntent(buildActivityIntent("fs_no_activity_flag", options));
                }

                //otherwise just build the intent
            } else {
                builder.setContentIntent(buildActivityIntent("fs_no_activity_flag", options));
            }
        }

        //summary image
        if (bigPictureBitmap != null) { //If the push have a big picture
            // A downloaded big picture wins over the summary text, which then becomes the expanded
            // caption.
            NotificationCompat.Style bigPic = new NotificationCompat.BigPictureStyle()
                    .bigPicture(bigPictureBitmap)
                    .setBigContentTitle(title)
                    .setSummaryText(summaryText);
            builder.setStyle(bigPic);
            //othierwise a simple summary text
        } else {
            //big text
            if (!summaryText.equals("")) { //If the push have a summary
                // summaryText is compared with equals, so callers pass an empty string rather than
                // null to mean no summary; empty falls through to inbox style.
                try {
                    NotificationCompat.Style bigText = new NotificationCompat.BigTextStyle()
                            .bigText(summaryText);
                    builder.setStyle(bigText);
                } catch (Exception e) {
                    Log.e("TorromexSDK",e.toString());
                }

                //no image or summary on the push
            } else {
                //inbox style
                NotificationCompat.Style inbox = new NotificationCompat.InboxStyle(builder);
                // With neither image nor summary, an InboxStyle with no added lines is attached.
                builder.setStyle(inbox);
            }
        }

        // setColor is applied only from Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Starts as opaque black so a failed parse or missing resource still leaves a defined
            // color.
            int notificationColor = Color.parseColor("#FF000000");
            try {
                if (color != null && !color.equals("")) {
                    // Color.parseColor accepts #RRGGBB, #AARRGGBB and some color names; anything
                    // else throws IllegalArgumentException, caught below, keeping black.
                    notificationColor = Color.parseColor(color);
                } else {
                    // getIdentifier yields 0 when the app has no ic_push_color_fs, and getColor
                    // then throws, which also keeps black.
                    notificationColor = ContextCompat.getColor(context, res.getIdentifier("ic_push_color_fs", "color", packageName));
                }
            } catch (Exception e) {
                Log.e("TorromexSDK",e.toString());
            }

            builder.setColor(notificationColor);
        }

        // Added to options before the action-button loop so each button's intent carries the
        // notification id.
        options.putInt("pushID", pushNotificationId);
        //Actions Buttons
        if (actionButtons != null && actionButtons.size() > 0) {

            // Each iteration overwrites actionButton in the shared options with the current button
            // before wrapping the intent.
            for(Bundle button : actionButtons) {
                final Intent actionIntent = new Intent("com.torromex.flowsensesdk.PushNotification.IntermediateActivity");
                actionIntent.setClass(context,IntermediateActivity.class);
                options.putBundle("actionButton", button);
                actionIntent.putExtra("pushOptions",options);
                actionIntent.putExtra("actionButton", button);
                actionIntent.putExtra("notification", notificationData);
                // The icon is looked up by the button's icon name, giving 0 when it is absent or
                // unknown; the label comes from text, and the request code is random below 10000
                // with FLAG_UPDATE_CURRENT.
                builder.addAction(
                        res.getIdentifier(button.getString("icon", ""), "drawable",packageName),
                        button.getString("text"),
                        PendingIntent.getActivity(this.context, new Random().nextInt(10000), actionIntent, PendingIntent.FLAG_UPDATE_CURRENT)
                );
            }
        }

        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // getSystemService may return null, in which case nothing is posted.
        if (notificationManager != null) {
            notificationManager.notify(pushNotificationId, builder.build());
        }
    }

    /**
     * Runs on the worker thread; params are ignored because the URLs come from fields. Each image
     * gets up to two attempts with 4000 ms connect and read timeouts, and every exception is
     * caught and logged.
     */
    protected Void downloadImages(String... params) {

        if (bigPictureUrl != null && !bigPictureUrl.equals("")) {
            try {
                URL url = new URL(bigPictureUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.setConnectTimeout(4000);
                connection.setReadTimeout(4000);
                connection.connect();
                InputStream input = connection.getInputStream();
                // decodeStream returns null for data it cannot decode instead of throwing, so such
                // a response leaves bigPictureBitmap null with no retry.
                bigPictureBitmap = BitmapFactory.decodeStream(input);
                connection.disconnect();
            } catch (Exception e) {

                //retry with the other image extension
                try {
                    URL url;
                    int urlLength = bigPictureUrl.length();
                    // The last three characters are taken as the extension: a URL ending in jpg is
                    // retried with png, one ending in png is retried with jpg, and any other
                    // ending is retried with those three characters removed.
                    String extension = bigPictureUrl.substring(urlLength - 3, urlLength);
                    String imgUrlBeginning = bigPictureUrl.substring(0,urlLength - 3);
                    if (extension.equals("jpg"))
                        url = new URL(imgUrlBeginning + "png");
                    else if (extension.equals("png"))
                        url = new URL(imgUrlBeginning + "jpg");
                    else
                        url = new URL(imgUrlBeginning);

                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setDoInput(true);
                    connection.setConnectTimeout(4000);
                    connection.setReadTimeout(4000);
                    connection.connect();
                    InputStream input = connection.getInputStream();
                    bigPictureBitmap = BitmapFactory.decodeStream(input);
                    connection.disconnect();

                } catch (Exception e1) {
                    // Both attempts failed, so buildNotification falls back to summary or inbox
                    // style.
                    bigPictureBitmap = null;
                    Log.e("TorromexSDK",e1.toString());
                }

            }
        }

        // Same two-attempt download for the large icon; a null result lets buildNotification use
        // bigIconResName.
        if (bigIconUrl != null && !bigIconUrl.equals("")) {

            try {
                URL url = new URL(bigIconUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.setConnectTimeout(4000);
                connection.setReadTimeout(4000);
                connection.connect();
                bigIconBitmap = BitmapFactory.decodeStream(connection.getInputStream());
                connection.disconnect();

            } catch (Exception e) {

                //retry with the other image extension
                try {
                    URL url;
                    int urlLength = bigIconUrl.length();
                    String extension = bigIconUrl.substring(urlLength - 3, urlLength);
                    String imgUrlBeginning = bigIconUrl.substring(0,urlLength - 3);
                    if (extension.equals("jpg"))
                        url = new URL(imgUrlBeginning + "png");
                    else if (extension.equals("png"))
                        url = new URL(imgUrlBeginning + "jpg");
                    else
                        url = new URL(imgUrlBeginning);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setDoInput(true);
                    connection.setConnectTimeout(4000);
                    connection.setReadTimeout(4000);
                    connection.connect();
                    InputStream input = connection.getInputStream();
                    bigIconBitmap = BitmapFactory.decodeStream(input);
                    connection.disconnect();

                } catch (Exception e1) {
                    bigIconBitmap = null;
                    Log.e("TorromexSDK",e1.toString());
                }
            }
        }

        // The outcome is carried in the bitmap fields, not in the return value.
        return null;
    }

    /**
     * Called from onPostExecute on the main thread with a null result.
     */
    protected void showNotification(Void result) {
        buildNotification();
    }

    @Override
    protected Void doInBackground(String... params) {
        // Worker thread: network work only, no UI calls.
        return downloadImages(params);
    }

    @Override
    protected void onPostExecute(Void result) {
        // Main thread: builds and posts the notification once the downloads have finished or
        // failed.
        showNotification(result);
    }

}
