/*
 * Writes messages to the Android log under the tag "TorromexSDK": level 0 as info and level 2 as
 * error. Any other level, including 1, is dropped.
 */
package com.torromex.flowsensesdk;

import android.util.Log;

/**
 * Purpose:
 * Controls access to logging behaviour
 */
public class Logger {

    public static void log(int level, String message) {
        switch (level) {
            case 0:
                Log.i("TorromexSDK", message);
                break;
            case 2:
                Log.e("TorromexSDK", message);
                break;
        }
    }
}
