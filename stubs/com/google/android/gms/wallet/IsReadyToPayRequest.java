// Stand-in for Google Pay (play-services-wallet, not served here): only the members the app calls.
package com.google.android.gms.wallet;

public final class IsReadyToPayRequest {

    public static IsReadyToPayRequest fromJson(String json) {
        return new IsReadyToPayRequest();
    }
}
