/* Stand-in for Firebase's short-named setup entry point: the same as FirebaseApp.initializeApp. */
package com.google.firebase;

import android.content.Context;

public class b_2 {

    private b_2() {
    }

    public static void a(Context context) {
        FirebaseApp.initializeApp(context);
    }
}
