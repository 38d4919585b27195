/*
 * Static error helpers: e writes a throwable to the Android log under one tag, and toCrashlytics
 * hands it to Crashlytics.
 */
package com.galmevio.shifu.data.utils;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public final class AppLogger {

    private static final String TAG = "Shifu";

    public static void e(Throwable t) {
        // String.valueOf turns a null message into the text "null" instead of passing null as the
        // log text.
        Log.e(TAG, String.valueOf(t.getMessage()), t);
    }

    public static void toCrashlytics(Throwable t) {
        FirebaseCrashlytics.getInstance().recordException(t);
    }

    private AppLogger() {
    }
}
