/*
 * Reads three strings from the app's private SharedPreferences file, and each getter returns null
 * while its key is unset. The tests write to the same file through PREFERENCES_NAME and the KEY_
 * constants, so renaming any of them changes what the app reads.
 */
package com.galmevio.shifu.data.preference;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesManager implements IPreferencesManager {

    public static final String PREFERENCES_NAME = "shifu_preferences";
    public static final String KEY_USER_NUMBER = "user_number";
    public static final String KEY_REVIEW_LINK = "review_link";
    public static final String KEY_APP_LANGUAGE = "app_language";

    private final SharedPreferences mPreferences;

    public PreferencesManager(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app's uid.
        mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public String getUserNumber() {
        return mPreferences.getString(KEY_USER_NUMBER, null);
    }

    @Override
    public String getReviewLink() {
        return mPreferences.getString(KEY_REVIEW_LINK, null);
    }

    @Override
    public String getAppLanguage() {
        return mPreferences.getString(KEY_APP_LANGUAGE, null);
    }
}
