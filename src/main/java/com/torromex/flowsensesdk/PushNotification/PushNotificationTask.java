package com.torromex.flowsensesdk.PushNotification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.torromex.flowsensesdk.Receivers.NotificationDismissed;
import com.torromex.flowsensesdk.Logger;
import com.torromex.flowsensesdk.R;
import com.torromex.flowsensesdk.network.ImageLoader;
import com.torromex.flowsensesdk.payload.StringUtils;

import java.util.ArrayList;
import java.util.Random;

/**
 * Downloads the push images in doInBackground, off the main thread. onPostExecute then builds and
 * posts the notification on the main thread. The execute() arguments are passed along but never
 * read.
 */
public class PushNotificationTask extends AsyncTask<String, Void, Void> {
    private NotificationData pushMessage; // data of the push
    private Bitmap bigIcon; // bitmap for the big notification icon
    private Bitmap bigPicture; // bitmap for the big notification image
    private boolean silent = false; // if the notification is silent
    private ArrayList<Bitmap> carouselBitmaps = new ArrayList<>(); // bitmaps for the carousel
    private Context context; // Base Context for the notification



    /**
     * ImageLoader is initialised here, before doInBackground can fetch any image. silent stays
     * false, so below Android O a default sound is set.
     */
    public PushNotificationTask(NotificationData pushMessage, Context context) {
        //init the image loader for the context
        ImageLoader.init(context);
        //set the push message
        this.pushMessage = pushMessage;
        this.context = context;
    }

    /**
     * silent only takes effect below Android O. From O on, sound comes from the notification
     * channel.
     */
    public PushNotificationTask(NotificationData pushMessage, boolean silent, Context context) {
        ImageLoader.init(context); //init the image loader for the context
        this.silent = silent; //set the silent flag
        this.pushMessage = pushMessage;
        this.context = context;
    }

    /**
     * Generate PendingIntent for the action when a users click on next/previous item of the caroussel.
     *
     * @param pushMessage push message
     * @return pending intent
     */
    private PendingIntent buildCarouselIntent(NotificationData pushMessage, boolean next) {
        Intent intent = new Intent();
        ArrayList<Bundle> buttons = pushMessage.getButtons(); //Get the buttons.

        intent.putExtra("notification", pushMessage.copy()); //Send all the notification infos via the intent
        intent.putExtra("increment", next); //Is next button clicked ?

        //If there is buttons, also add it to the intent
        if (buttons != null) {
            // Buttons travel as nActionButtons plus actionButton0 to actionButtonN-1. For example,
            // two buttons give actionButton0 and actionButton1. The copy above carries them too,
            // and the receiver reposts that copy.
            intent.putExtra("nActionButtons", buttons.size());

            int i = 0;
            for (Bundle button : buttons) {
                intent.putExtra("actionButton" + i, button);
                ++i;
            }
        }

        intent.setClass(context, CarrousselClick.class);
        // unique action so every PendingIntent stays distinct
        intent.setAction(Long.toString(System.currentTimeMillis()));

        return PendingIntent.getBroadcast(context, new Random().nextInt(10000), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Build the notification PendingIntent (generic way).
     *
     * @param activity custom activity to be redirected to
     * @return pending intent
     */
    private PendingIntent buildActivityIntent(String activity) {
        Intent intent = new Intent("com.torromex.flowsensesdk.PushNotification.IntermediateActivity");
        intent.setClass(context, IntermediateActivity.class);
        intent.putExtra("activity", activity); //Pass the custom activity name

        intent.putExtra("notification", pushMessage); //Pass notification data

        // unique action so every PendingIntent stays distinct
        intent.setAction(Long.toString(System.currentTimeMillis()));

        return PendingIntent.getActivity(context, new Random().nextInt(10000), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Build the final notification.
     */
    private void buildNotification() {
        // get the push ID and build a Bundle to pass values to the intermediate activity
        int pushId = pushMessage.getNotificationId();
        Bundle options = new Bundle();
        options.putInt("pushID", pushId);
        options.putString("appURI", pushMessage.getDeeplink());
        options.putString("storeLink", pushMessage.getStorePackage());
        options.putString("pushUUID", pushMessage.getPushUuid());

        NotificationCompat.Builder builder;

        // From Android O the channel decides sound and importance. getChannelId() must name an
        // existing channel, such as one made by createNotificationChannels. silent is only
        // honoured on the pre-O branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            builder = new NotificationCompat.Builder(context, pushMessage.getChannelId());
        else {
            //Configure the notification and build it
            builder = new NotificationCompat.Builder(context);

            // No sound will be played if the push is silent
            if (!silent)
                builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));//Sound of the notification
        }

        // Build the notification
        builder.setSmallIcon(pushMessage.resolveIcon(context))// the small icon
                .setContentTitle(pushMessage.getTitle()) //Sets the title
                .setContentText(pushMessage.getSubtitle()) //Sets the body
                .setPriority(NotificationCompat.PRIORITY_MAX) //Sets the priority of this notification
                .setAutoCancel(true)
                .setDeleteIntent(buildDismissIntent()); //Sets an Intent to send when the user removes the notification.

        String imageUrl = pushMessage.getImageUrl();

        // With text -> big text style, otherwise inbox style
        NotificationCompat.Style style = StringUtils.isNotEmpty(imageUrl)
                ? new NotificationCompat.BigTextStyle().bigText(pushMessage.getImageUrl())
                : new NotificationCompat.InboxStyle(builder);
        builder.setStyle(style);


        // If there is a Carousel push, we build it
        if (!carouselBitmaps.isEmpty()) {
            Logger.log(1, "Carroussel Message");

            // The left and right arrows each get their own broadcast to CarrousselClick. false is
            // sent as "increment" for previous and true for next.
            PendingIntent leftButtonPendingIntent = buildCarouselIntent(pushMessage, false);
            PendingIntent rightButtonPendingIntent = buildCarouselIntent(pushMessage, true);

            RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.fs_carroussel);
            // getIndex() must lie in 0..size-1. Entries follow the order of getActions(), so index
            // 0 is the first action's image.
            contentView.setImageViewBitmap(R.id.carousel_landscape_image, carouselBitmaps.get(pushMessage.getIndex()));
            contentView.setOnClickPendingIntent(R.id.left, leftButtonPendingIntent);
            contentView.setOnClickPendingIntent(R.id.right, rightButtonPendingIntent);
            contentView.setTextViewText(R.id.notificationTitle, pushMessage.getTitle());
            contentView.setTextViewText(R.id.notificationText, pushMessage.getImageUrl());

            style = new NotificationCompat.DecoratedCustomViewStyle();
            builder.setWhen(pushMessage.getTimestamp())
                    .setCustomContentView(contentView)
                    .setStyle(style);
        } else {
            Logger.log(1, "NOT Carroussel Message");

            //Big Picture
            if (bigPicture != null) { //If the push has a big picture
                Logger.log(1, "Big Picture Message");
                style = new NotificationCompat.BigPictureStyle().bigPicture(bigPicture)
                        .setBigContentTitle(pushMessage.getTitle())
                        .setSummaryText(pushMessage.getImageUrl());
                builder.setStyle(style);
            }

            //If the push has a big icon
            if (bigIcon != null) {
                Logger.log(1, "Big Icon URL Message");
                try {
                    builder.setLargeIcon(bigIcon);
                } catch (Exception e) {
                    Log.e("TorromexSDK",e.toString());
                }

                //big icon resource specified
            } else if (StringUtils.isNotEmpty(pushMessage.getCategory())) {
                Logger.log(1, "Big Icon Res Message");

                try {
                    // getCategory() is used as a drawable name, and an unknown name resolves to id
                    // 0. Anything thrown here is only logged.
                    builder.setLargeIcon(
                            BitmapFactory.decodeResource(context.getResources(),
                                    context.getResources()
                                            .getIdentifier(
                                                    pushMessage.getCategory(),
                                                    "drawable",
                                                    context.getPackageName())));
                } catch (Exception e) {
                    Log.e("TorromexSDK",e.toString());
                }
            }
        }

        // getBody() must not be null. "fs_no_action" leaves the notification without a content
        // intent. An empty body opens IntermediateActivity with "fs_no_activity_flag" in place of
        // an activity name.
        if (!pushMessage.getBody().equals("fs_no_action")) {
            //there is a custom activity to launch
            if (!pushMessage.getBody().equals("")) {
                try {
                    builder.setContentIntent(buildActivityIntent(pushMessage.getBody()));
                } catch (Exception e) {
                    Log.i("TorromexSDK", e.toString());
                    //if error set pending intent to an incorrect activity value.
                    builder.setContentIntent(buildActivityIntent("fs_no_activity_flag"));
                }

                //otherwise just build the intent
            } else {
                builder.setContentIntent(buildActivityIntent("fs_no_activity_flag"));
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // -1 marks "no color yet". The same int is opaque white (#FFFFFFFF), so a white push
            // color or resource also counts as unset and falls through to the lookups below.
            int color = -1;
            try {
                //use the push color if set
                if (StringUtils.isNotEmpty(pushMessage.getExtra()))
                    color = Color.parseColor(pushMessage.getExtra());
                else
                    //otherwise load default color
                    color = ContextCompat.getColor(context, context.getResources().
                            getIdentifier("ic_push_color_fs", "color",
                                    context.getPackageName()));
            } catch (Exception e) {
            }
            //if color is still no initialized (and so default one is not set)
            //we check if one is set via firebase
            if (color == -1) {
                try {
                    // If there is no metaData bundle, or the key is absent (getInt returns 0, not
                    // a valid color id), this throws. The catch then leaves color at -1.
                    ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);
                    Bundle bundle = ai.metaData;
                    color = ContextCompat.getColor(context, bundle.getInt("com.google.firebase.messaging.default_notification_color"));
                    Logger.log(1, "Using firebase color.");
                } catch (Exception e) {

                }
            }
            //no default color set for torromex
            if (color == -1) {
                Log.e("TorromexSDK", "Please specify the default color according to docs: ic_push_color_fs!");
                Log.i("TorromexSDK", "Using torromex default color");

                //fall back to black
                color = Color.parseColor("#000000");
            }
            builder.setColor(color);
        }

        //Actions Buttons
        ArrayList<Bundle> buttons = pushMessage.getButtons();
        if (buttons != null && buttons.size() > 0) {
            // Each button gets its own IntermediateActivity intent carrying the whole notification
            // plus that one button. A missing or unknown "icon" name resolves to resource id 0.
            for (Bundle button : buttons) {
                Intent actionIntent = new Intent("com.torromex.flowsensesdk.PushNotification.IntermediateActivity");
                actionIntent.setClass(context, IntermediateActivity.class);
                actionIntent.putExtra("notification", pushMessage);
                actionIntent.putExtra("actionButton", button);
                builder.addAction(
                        context.getResources().getIdentifier(button.getString("icon", ""), "drawable", context.getPackageName()),
                        button.getString("text"),
                        PendingIntent.getActivity(context, new Random().nextInt(10000), actionIntent, PendingIntent.FLAG_UPDATE_CURRENT)

                );
            }
        }

        //display the notification
        NotificationManagerCompat.from(context).notify(pushId, builder.build());
    }

    /**
     * Create a PendingIntent to track a user dismiss push notification
     * @return a PendingIntent with the torromex callback
     */
    private PendingIntent buildDismissIntent() {
        Intent intent = new Intent(context, NotificationDismissed.class);
        intent.putExtra("push_uuid", pushMessage.getPushUuid());
        intent.setAction(Long.toString(System.currentTimeMillis()));

        return PendingIntent.getBroadcast(context, new Random().nextInt(10000), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Download the images of the notification (big picture, big icon and carousel)
     */
    protected Void downloadImages(String... params) {
        //if big picture specify, we download  it
        if (StringUtils.isNotEmpty(pushMessage.getTag())) {
            // getTag() holds the big picture URL and getTicker() the big icon URL. An empty value
            // leaves the matching bitmap null.
            bigPicture = ImageLoader.getBitmap(pushMessage.getTag(), false);
        }

        //if big icon specified, download it
        if (StringUtils.isNotEmpty(pushMessage.getTicker())) {
            bigIcon = ImageLoader.getBitmap(pushMessage.getTicker(), false);
        }

        //get the URL of the carousels (if a carousel exists)
        if (pushMessage.getActions() != null && !pushMessage.getActions().isEmpty()) {
            // One entry is added per action, in the same order, which getIndex() relies on. On a
            // cache miss the image is downloaded and the cache is read again.
            for (String action : pushMessage.getActions()) {
                //try to load the image from the cache
                Bitmap cacheImage = ImageLoader.getBitmap(action, true);
                //if the image is not cached, load it
                if (cacheImage == null) {
                    ImageLoader.download(action);
                }
                //add the bitmap to the list of carousel images
                carouselBitmaps.add(ImageLoader.getBitmap(action, true));
            }
        }

        return null;
    }


    /**
     * When the download is complete, we build the notification.
     */
    protected void showNotification(Void result) {
        buildNotification();
    }

    @Override
    protected Void doInBackground(String... params) {
        return downloadImages(params);
    }

    @Override
    protected void onPostExecute(Void result) {
        showNotification(result);
    }
}
