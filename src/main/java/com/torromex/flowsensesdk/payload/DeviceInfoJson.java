/*
 * Builds the device-info JSON from values held in PreferenceStore, using Gson's JsonObject. The
 * store is fetched once in the constructor, and its getters are called on every build.
 */
package com.torromex.flowsensesdk.payload;

import android.content.Context;

import com.torromex.flowsensesdk.store.PreferenceStore;
import com.google.gson.JsonObject;

public class DeviceInfoJson {

    private PreferenceStore prefs;

    public DeviceInfoJson(Context context) {
        prefs = PreferenceStore.getInstance(context);
    }

    private JsonObject buildDeviceInfo() {
        JsonObject devicePayload = new JsonObject();

        devicePayload.addProperty("os_device_id", prefs.getDefaultValue());
        devicePayload.addProperty("install_uuid", prefs.getDeviceUniqueId());
        devicePayload.addProperty("sdk_version", prefs.getSdkVersion());
        devicePayload.addProperty("app_name", prefs.getPackageName());

        devicePayload.addProperty("advertising_id", prefs.getAdvertisingId());
        devicePayload.addProperty("push_token", prefs.getPushToken());
        devicePayload.addProperty("ad_enabled", prefs.isAdEnabled());
        devicePayload.addProperty("is_location_on", prefs.isLocationOn());

        devicePayload.addProperty("os_model", prefs.getOsVersionLabel());
        devicePayload.addProperty("partner_user_id", prefs.getPartnerUserId());
        devicePayload.addProperty("app_version", prefs.getAppVersionName());

        return devicePayload;
    }

    /**
     * old_advertising_id is added only when the argument is non-empty, so null and "" both give
     * just the base fields.
     */
    public String buildDeviceInfoJson(String oldAdvertisingId) {
        JsonObject devicePayload = buildDeviceInfo();

        if (StringUtils.isNotEmpty(oldAdvertisingId)) {
            devicePayload.addProperty("old_advertising_id", oldAdvertisingId);
        }

        return devicePayload.toString();
    }
}
