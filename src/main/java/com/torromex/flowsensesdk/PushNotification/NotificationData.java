/*
 * Holds one received push and is Serializable so it can travel as an intent extra. Most fields are
 * plain strings; the payload and buttons stay as raw JSON text that getPayload, toBundle and
 * getButtons parse on each call. For carousel pushes, actions and index track the current slide,
 * which advance and previous move. resolveIcon and the channel getters supply fallbacks when
 * fields are unset.
 */
package com.torromex.flowsensesdk.PushNotification;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import com.torromex.flowsensesdk.Logger;
import com.torromex.flowsensesdk.R;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationData implements Serializable {
    private String title;
    private String subtitle;
    private String body;
    private String ticker;
    private String imageUrl;
    private String iconName;
    private String category;
    private String tag;
    private String pushUuid;
    /**
     * Raw JSON object text, parsed anew on each getPayload or toBundle call.
     */
    private String payloadJson;
    private String deeplink;
    /**
     * Raw JSON array of button objects, read only by getButtons.
     */
    private String buttonsJson;
    private String storePackage;
    private String extra;
    private String channelName;
    private String channelId;
    /**
     * IntermediateActivity passes this id to NotificationManager.cancel.
     */
    private int notificationId;
    private long timestamp;

    // Multiple notification functionality
    private ArrayList<String> actions;
    /**
     * advance and previous keep this in 0..size-1; setIndex does not check it.
     */
    private int index = 0;

    public NotificationData(){
    }

    /**
     * Tries three sources, each only while resId is still 0, getIdentifier's not-found value.
     * First it tries the named drawable or ic_push_fs in the host app. Next it tries the Firebase
     * default_notification_icon meta-data, and last the SDK's own drawable.
     */
    public int resolveIcon(Context context) {
        Resources res = context.getResources();
        String pkgName = context.getPackageName();
        int resId;
        if (iconName != null && !iconName.equals("")) {
            resId = res.getIdentifier(iconName, "drawable", pkgName);
        } else {
            resId = res.getIdentifier("ic_push_fs", "drawable", pkgName);
        }
        if (resId == 0){
            try {
                ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                Bundle bundle = app.metaData;
                if (bundle != null) {
                    // Bundle.getInt returns 0 for an absent key, which leaves resId at 0 for the
                    // last step.
                    resId = bundle.getInt("com.google.firebase.messaging.default_notification_icon");
                }
                Logger.log(1, "Using firebase icon.");
            } catch (PackageManager.NameNotFoundException e) {

            }
        }
        if (resId == 0){
            Log.e("TorromexSDK", "Please specify the default small icon according to docs: ic_push_fs!");
            Log.i("TorromexSDK", "Using torromex default icon as small icon");
            resId = R.drawable.ic_default_notification_fs;
        }
        return resId;
    }

    /**
     * Example: with 3 actions, index 2 becomes 3, then 3 % 3 = 0. actions must be non-null and
     * non-empty, since an empty list divides by zero.
     */
    public void advance(){
        index++;
        index = index%actions.size();
    }

    /**
     * Adding size before the modulo keeps the result non-negative, because Java's % takes the
     * dividend's sign. With 3 actions, index 0 becomes -1, then 2, then 2 % 3 = 2.
     */
    public void previous(){
        index--;
        index += actions.size();
        index = index%actions.size();
    }

    public void setNotificationId(int id){this.notificationId = id;}

    public int getNotificationId(){ return this.notificationId; }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    /**
     * Falls back only on null; an empty string is returned as is.
     */
    public String getChannelId() {
        if (this.channelId == null) {
            return "com.torromex.flowsensesdk.notif_channel";
        }
        return this.channelId;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public String getChannelName() {
        if (this.channelName == null) {
            return "Default Channel";
        }
        return this.channelName;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getExtra() {
        return this.extra;
    }

    public void setStorePackage(String storePackage) {
        this.storePackage = storePackage;
    }

    public String getStorePackage() {
        return this.storePackage;
    }

    public void setDeeplink(String deeplink) {
        this.deeplink = deeplink;
    }

    public String getDeeplink() {
        return this.deeplink;
    }

    public void setButtonsJson(String buttonsJson){
        this.buttonsJson = buttonsJson;
    }

    public void setPayloadJson(String payloadJson){this.payloadJson = payloadJson;}

    public void setCategory(String category) {
        this.category = category;
    }

    public String getCategory() {
        return this.category;
    }

    public void setTicker(String ticker) {
        this.ticker = ticker;
    }

    public String getTicker() {
        return ticker;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }

    public void setBody(String body) {
        this.body = body;
    }

    /**
     * Never returns null.
     */
    public String getBody() {
        if (this.body == null) {
            return "";
        }
        return this.body;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public ArrayList<String> getActions() {
        return actions;
    }

    /**
     * Stores the list reference itself, so objects made by copy() share it.
     */
    public void setActions(ArrayList<String> actions) {
        this.actions = actions;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setTitle(String title){
        this.title = title;
    }

    public void setSubtitle(String subtitle){
        this.subtitle = subtitle;
    }

    public void setIconName(String iconName){
        this.iconName = iconName;
    }

    public void setImageUrl(String url){
        this.imageUrl = url;
    }

    public void setPushUuid(String pushUuid){
        this.pushUuid = pushUuid;
    }

    /**
     * Gson returns null for a null string, and IntermediateActivity checks for that before use.
     */
    public JsonObject getPayload(){
        Gson g = new Gson();
        Type t = new TypeToken<JsonObject>() {}.getType();
        return g.fromJson(this.payloadJson, t);
    }

    /**
     * Top-level values go through JsonElement.toString, so strings keep their JSON quotes:
     * {"a":"b"} maps key a to "b" with the quote marks, and nested objects stay JSON text. With a
     * null payloadJson, json is null and entrySet throws.
     */
    public Bundle toBundle() {
        Bundle extras = new Bundle();
        Gson g = new Gson();
        Type t = new TypeToken<JsonObject>() {}.getType();
        JsonObject json = g.fromJson(this.payloadJson, t);
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            extras.putString(entry.getKey(), entry.getValue().toString());
        }
        return extras;
    }

    /**
     * Copies field by field but shares the actions list, so only index differs when one of the two
     * is advanced.
     */
    public NotificationData copy(){
        NotificationData copy = new NotificationData();
        copy.setTitle(this.title);
        copy.setSubtitle(this.subtitle);
        copy.setIconName(this.iconName);
        copy.setImageUrl(this.imageUrl);
        copy.setTicker(this.ticker);
        copy.setCategory(this.category);
        copy.setBody(this.body);
        copy.setTag(this.tag);
        copy.setPushUuid(this.pushUuid);
        copy.setPayloadJson(this.payloadJson);
        copy.setChannelId(this.channelId);
        copy.setChannelName(this.channelName);
        copy.setDeeplink(this.deeplink);
        copy.setStorePackage(this.storePackage);
        copy.setButtonsJson(this.buttonsJson);
        copy.setExtra(this.extra);
        copy.setActions(this.actions);
        copy.setTimestamp(this.timestamp);
        copy.setNotificationId(this.notificationId);
        copy.setIndex(this.index);
        return copy;
    }

    public String getTitle(){
        return this.title;
    }

    public String getSubtitle(){
        return this.subtitle;
    }

    public String getImageUrl(){
        return this.imageUrl;
    }

    public String getPushUuid(){
        return this.pushUuid;
    }

    /**
     * Renames payload keys to the ones IntermediateActivity reads: partner_tag to partnerTag,
     * dont_dismiss to keepPush, is_dismiss_button to isDismissButton, open_app to openApp.
     * Optional keys default to empty or false. A missing id or text, or unparseable JSON, ends the
     * loop and returns only the buttons read so far, possibly none.
     */
    public ArrayList<Bundle> getButtons(){
        ArrayList<Bundle> buttons = new ArrayList<Bundle>();
        try {
            JSONArray jsonArray = new JSONArray(this.buttonsJson);
            JSONObject actionJson;
            for (int i=0; i < jsonArray.length(); i++) {
                actionJson = jsonArray.getJSONObject(i);
                Bundle button = new Bundle();
                String icon = actionJson.optString("icon", "");
                String extra = actionJson.optString("extra", "");
                String partnerTag = actionJson.optString("partner_tag", "");
                String deeplink = actionJson.optString("deeplink", "");
                boolean dont_dismiss = actionJson.optBoolean("dont_dismiss", false);
                boolean is_dismiss_button = actionJson.optBoolean("is_dismiss_button", false);
                boolean open_app = actionJson.optBoolean("open_app", false);
                button.putString("id", actionJson.getString("id"));
                button.putString("text", actionJson.getString("text"));
                button.putString("deeplink", deeplink);
                button.putString("partnerTag", partnerTag);
                button.putString("extra", extra);
                button.putString("icon", icon);
                button.putBoolean("keepPush", dont_dismiss);
                button.putBoolean("isDismissButton", is_dismiss_button);
                button.putBoolean("openApp", open_app);
                buttons.add(button);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e("TorromexSDK", ex.toString());
        }
        return buttons;
    }
}
