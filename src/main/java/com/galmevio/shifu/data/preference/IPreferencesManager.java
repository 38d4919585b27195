/*
 * A read-only view of three stored strings: the user's number, a review link and the app language.
 */
package com.galmevio.shifu.data.preference;

public interface IPreferencesManager {

    String getUserNumber();

    String getReviewLink();

    String getAppLanguage();
}
