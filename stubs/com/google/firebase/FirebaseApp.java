/* Stand-in for Firebase's app setup: initializeApp only remembers the application context, which FirebaseInstanceId uses to keep its token. */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private static volatile Context appContext;

    private FirebaseApp() {
    }

    public static void initializeApp(Context context) {
        appContext = context.getApplicationContext();
    }

    /** The context remembered by initializeApp, or null if none was handed yet. */
    public static Context getAppContext() {
        return appContext;
    }
}
