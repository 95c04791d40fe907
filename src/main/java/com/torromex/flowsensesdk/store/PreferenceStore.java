/*
 * Central access to the SDK's settings: plain flags, counters and version values live in the
 * default SharedPreferences, while identifiers, push state and tokens go through
 * SecurePreferences. All callers share a process-wide instance created with the application
 * context. Every accessor reads or writes the backing store directly, so there is no cache to
 * invalidate. getAuthToken is the one method with a real flow: it prefers a token from the
 * manifest metadata and otherwise moves a plainly stored token into secure storage. When the
 * result is invalid, it stops the periodic location scheduler and returns an empty string.
 */
package com.torromex.flowsensesdk.store;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.torromex.flowsensesdk.LocationService.PeriodicLocationScheduler;
import com.torromex.flowsensesdk.Logger;
import com.torromex.flowsensesdk.payload.StringUtils;
import com.torromex.flowsensesdk.secure.SecurePreferences;

/**
 * Provides access to the SDK's key-value settings, stored in {@link android.content.SharedPreferences}
 * or in secure storage.
 */
public class PreferenceStore {

    private static PreferenceStore instance = null;
    private Context context;
    /**
     * Reassigned on every access; it carries no state between calls.
     */
    private SharedPreferences preferences;
    private int counter = 0;

    /**
     * Stores the context as given, unlike getInstance, which passes the application context.
     */
    public PreferenceStore(Context context) {
        this.context = context;
    }

    public static synchronized PreferenceStore getInstance(Context context) {
        if (instance == null) {
            instance = new PreferenceStore(context.getApplicationContext());
        }

        return instance;
    }

    public boolean isSentryAllowed() {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Error reporting stays allowed unless it was explicitly turned off.
        return preferences.getBoolean("FSSentryAllowed",true);
    }

    public String getDefaultValue() {
        return "";
    }

    public String getPackageName() {
        return context.getPackageName();
    }

    public String getAppVersionName() {
        PackageInfo info = PreferenceStore.getPackageInfo(context);
        // Returns an empty string when package info cannot be read.
        return info != null ? info.versionName : "";
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            // Flag 0 requests no optional fields, which is enough for the version name.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("TorromexSDK", "Error getting package info.", e);
            return null;
        }
    }

    public String getSdkVersion() {
        return "4.0.4.9";
    }

    public String getOsVersionLabel() {
        // The label is built from the API level, so API level 30 gives "Android_30".
        return "Android_" + Build.VERSION.SDK_INT;
    }

    /**
     * A valid manifest token wins outright. Otherwise the plain-preferences token is read and
     * replaced by SecurePreferences.getPartnerToken when that is non-empty, and the result is then
     * weighed against the encrypted "FSPartnerToken" entry.
     */
    public String getAuthToken() {
        String str = readManifestToken();
        if (!StringUtils.isValidToken(str)) {
            str = PreferenceManager.getDefaultSharedPreferences(context).getString("FSPartnerToken", "");
            String tryAuthToken = SecurePreferences.getPartnerToken(context);
            if ((tryAuthToken != null) && (!tryAuthToken.equals(""))) {
                str = tryAuthToken;
            }
            // token from encrypted storage
            String securedToken = SecurePreferences.getString2("FSPartnerToken", "", context);
            // A non-empty candidate is first removed from plain storage. If encrypted storage held
            // nothing, the candidate is saved there only when valid; otherwise the encrypted value
            // takes precedence over the candidate.
            if (!str.equals("")) {
                // delete access token in "normal" list
                PreferenceManager.getDefaultSharedPreferences(context).edit().remove("FSPartnerToken").apply();
                if (securedToken.equals("")) {
                    // store access token in encrypted storage
                    // check if access token is set up correctly
                    boolean isValid = StringUtils.isValidToken(str);
                    if (isValid){
                        SecurePreferences.putStringAndClearLegacy("FSPartnerToken", str, context);
                    }
                } else {
                    str = securedToken;
                }
            } else {
                // With no plain or legacy candidate, the encrypted value is the only source.
                str = securedToken;
            }
        }
        // The token itself is never logged; only a null or empty value is printed as is.
        Logger.log(1, "Auth token: " + (str == null || str.equals("") ? str : "<hidden>"));
        // check if access token is set up correctly
        boolean isValid = StringUtils.isValidToken(str);
        // Whatever its source, an invalid token stops location scheduling, so callers must treat
        // the empty return as "not configured".
        if (!isValid){
            Logger.log(1, "Invalid auth token" );
            // stop the scheduler if there is no valid token available
            PeriodicLocationScheduler.getInstance(context).stopScheduler();
            str = "";
        }
        return str;
    }

    /**
     * Reads the "torromex.api.key" entry from the manifest metadata. Any exception, including a
     * missing metadata bundle, is logged at info level and yields null, which getAuthToken treats
     * as invalid.
     */
    private String readManifestToken() {
        String manifestAuthToken = null;
        try {
            ApplicationInfo ai;
            // GET_META_DATA is needed here; without it ai.metaData is not filled in.
            ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            manifestAuthToken = bundle.getString("torromex.api.key");
            Logger.log(1, "Manifest token: " + (manifestAuthToken != null ? "<hidden>" : "null"));
        } catch (Exception e) {
            Log.i("TorromexSDK", "Authentication not provided in Manifest");
            Log.i("TorromexSDK", e.getMessage());
            return null;
        }
        return manifestAuthToken;
    }
    // determine if ads are enabled or not
    public boolean isAdEnabled() {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Ads stay disabled until setAdEnabled(true) is stored.
        return preferences.getBoolean("FSad_enabled",false);
    }

    public void setAdEnabled(boolean inAdEnabled) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("FSad_enabled", inAdEnabled);
        editor.apply();
    }

    public void setPushAllowed(boolean isEnabled) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("FSPush_Allowed", isEnabled);
        editor.apply();
    }

    public boolean isPushAllowed() {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Push is allowed by default, while isPushEnabled below defaults to false and lives in
        // secure storage.
        return preferences.getBoolean("FSPush_Allowed",true);
    }

    public void setSentryAllowed(boolean isEnabled) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("FSSentryAllowed", isEnabled);
        editor.apply();
    }

    public boolean isPushEnabled() {
        return SecurePreferences.getBoolean2("FSIsPushEnabled", false, context);
    }

    public void setPushEnabled(boolean isPushEnabled) {
        SecurePreferences.putBoolean("FSIsPushEnabled", isPushEnabled, context);
    }

    public void setSentTokenToServer(boolean sentToken) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("FSSentTokenToServer", sentToken);
        editor.apply();
    }

    public boolean isLocationOn() {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean("FSIsLocationOn", false);
    }

    public void setLocationOn(boolean isLocationOn) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("FSIsLocationOn", isLocationOn);
        editor.apply();
    }

    public Long getCheckInFirst() {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // 0 means no first check-in is recorded; resetCheckIn writes this same value.
        return preferences.getLong("FSCheckInFirst", 0L);
    }

    public void setCheckInFirst(Long checkInFirst) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("FSCheckInFirst", checkInFirst);
        editor.apply();
    }

    public Integer getOsVersion() {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Falls back to the running device's API level, so before any save the result equals
        // Build.VERSION.SDK_INT.
        return preferences.getInt("OSVersion", Build.VERSION.SDK_INT);
    }

    public void setOsVersion(Integer osVersion) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("OSVersion", osVersion);
        editor.apply();
    }

    public String getPushToken() {
        return SecurePreferences.getString2("FSPushToken", null, context);
    }

    public void setPushToken(String pushToken) {
        SecurePreferences.putStringAndClearLegacy("FSPushToken", pushToken, context);
    }

    public String getStoredSdkVersion() {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString("FSStoredSDKVersion", "0.0.0.0");
    }

    public void setStoredSdkVersion(String sdkVersion) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("FSStoredSDKVersion", sdkVersion);
        editor.apply();
    }

    public String getInsideGeofence() {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString("FSInsideGeofence", "");
    }

    public boolean hasInsideGeofence() {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // An empty name means inside no geofence; the home and work checks below read this same
        // key.
        return !preferences.getString("FSInsideGeofence", "").equals("");
    }

    public boolean isStopSendingCheckIn() {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean("FSStopSendingCheckIn", false);
    }

    public void setStopSendingCheckIn(boolean stopSending) {
        Log.i("TorromexSDK", "Setting stopSendingCheckIn to " + stopSending);
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("FSStopSendingCheckIn", stopSending);
        editor.apply();
    }

    public void setInsideGeofence(String geofenceName) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("FSInsideGeofence", geofenceName);
        editor.apply();
    }

    public boolean isInsideHome() {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String insideString = preferences.getString("FSInsideGeofence", "");
        // Exact, case-sensitive match on the stored name, so "Home" does not count.
        return insideString.equals("home");
    }

    public boolean isInsideWork() {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String insideString = preferences.getString("FSInsideGeofence", "");
        return insideString.equals("work");
    }

    public void setPartnerToken(String partnerToken) {
        SecurePreferences.putStringAndClearLegacy("FSPartnerToken", partnerToken, context);
    }

    public String getCampaignId() {
        return SecurePreferences.getString2("FSCampaignID", null, context);
    }

    public void setCampaignId(String inCampaignId) {
        SecurePreferences.putStringAndClearLegacy("FSCampaignID", inCampaignId, context);
    }

    public String getPersonaUuid() {
        return SecurePreferences.getString2("FSPersonaUUID", null, context);
    }

    public boolean hasPersonaUuid() {
        PreferenceStore store = PreferenceStore.getInstance(context);
        // Only a null result counts as absent; an empty string counts as a saved UUID.
        return store.getPersonaUuid() != null;
    }

    public void setPersonaUuid(String strValue) {
        SecurePreferences.putStringAndClearLegacy("FSPersonaUUID", strValue, context);
    }

    public String getAdvertisingId() {
        return SecurePreferences.getString2("FSAdvertisingID", null, context);
    }

    public void setAdvertisingId(String strValue) {
       SecurePreferences.putStringSync("FSAdvertisingID", strValue, context);
    }

    public String getPartnerUuid() {
        return SecurePreferences.getString2("FSPartnerUUID", null, context);
    }

    public void setPartnerUuid(String strValue) {
       SecurePreferences.putStringAndClearLegacy("FSPartnerUUID", strValue, context);
    }

    public String getDeviceUniqueId() {
        return SecurePreferences.getString2("FSDeviceUniqueID", null, context);
    }

    public void setDeviceUniqueId(String strValue) {
        SecurePreferences.putStringAndClearLegacy("FSDeviceUniqueID", strValue, context);
    }

    public String getPartnerUserId() {
        // The fallback passed here is an empty string, unlike the null used for the other
        // identifiers.
        return SecurePreferences.getString2("FSPartnerUserID", "", context);
    }

    public void setPartnerUserIdSaved(String strValue) {
       SecurePreferences.putStringAndClearLegacy("FSPartnerUserID", strValue, context);
    }

    public boolean isMonitoringAllowed() {
        // true is passed as the fallback, so monitoring counts as allowed until a false value is
        // stored.
        return SecurePreferences.getBoolean2("FSAllowedMonitoring", true, context);
    }

    /**
     * Lets check-ins be sent again and clears the recorded time of the first check-in.
     */
    public void resetCheckIn() {
        setStopSendingCheckIn(false);
        setCheckInFirst(0L);
    }

    public int getAppUsage(Context context) {
        // Defaults to 1, so the first incrementAppUsage stores 2, and each later call adds one to
        // the stored count.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("FSAppUsage", 1);
    }

    public void incrementAppUsage(Context context) {
        SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        int usages = getAppUsage(context);
        usages++;
        appPreferences.edit().putInt("FSAppUsage", usages).apply();
    }
}
