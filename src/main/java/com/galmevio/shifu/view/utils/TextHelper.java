package com.galmevio.shifu.view.utils;

public final class TextHelper {

    /**
     * Gives the phone number's digits alone, without "+", spaces, brackets or dashes.
     */
    public static String formatPhoneNumber(String phone) {
        return phone.replaceAll("\\D", "");
    }

    private TextHelper() {
    }
}
