/*
 * Supplies "uk" as the default app language through an instance getter.
 */
package com.galmevio.shifu.view.utils.constants;

public class Constants {

    private static final String DEFAULT_APP_LANGUAGE = "uk";

    public String getDefaultAppLanguage() {
        return DEFAULT_APP_LANGUAGE;
    }
}
