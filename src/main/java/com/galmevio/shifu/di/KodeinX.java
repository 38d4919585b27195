package com.galmevio.shifu.di;

import com.github.salomonbrys.kodein.Kodein;

/**
 * The app's Kodein container, filled by the Application when it starts.
 */
public final class KodeinX {

    public static Kodein kodein;

    private KodeinX() {
    }
}
