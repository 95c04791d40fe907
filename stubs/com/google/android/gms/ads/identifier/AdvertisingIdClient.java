/*
 * Stand-in for Google Play services' advertising id client. The id stays the same for an
 * install; it is read from the same storage as com.google.android.gms.a.a.a_2, so both give the
 * same advertising id.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.google.android.gms.a.a.a_2;

public class AdvertisingIdClient {

    private AdvertisingIdClient() {
    }

    public static Info getAdvertisingIdInfo(Context context) {
        return new Info(a_2.a(context).a());
    }

    public static class Info {

        private final String id;

        Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
