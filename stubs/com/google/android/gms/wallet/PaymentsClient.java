// Stand-in for Google Pay (play-services-wallet, not served here): only the members the app calls.
package com.google.android.gms.wallet;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Shows no payment sheet: it answers unpaid, as when the user closes the sheet, unless a test's own
 * call sets {@link #paid}.
 */
public class PaymentsClient {

    public static boolean paid;

    /** The last request handed to the sheet. */
    public static PaymentDataRequest lastRequest;

    PaymentsClient() {
    }

    public Task<Void> loadPaymentData(PaymentDataRequest request) {
        lastRequest = request;
        return paid ? Tasks.forResult(null) : Tasks.forCanceled();
    }
}
