// Stand-in for Google Pay (play-services-wallet, not served here): only the members the app calls.
package com.google.android.gms.wallet;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

import java.lang.reflect.Method;

public final class AutoResolveHelper {

    /** Delivers the task's outcome to the activity's onActivityResult under requestCode. */
    public static void resolveTask(Task<?> task, Activity activity, int requestCode) {
        task.addOnCompleteListener(activity, done -> {
            int resultCode = done.isSuccessful() ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
            // onActivityResult is protected, so the stand-in calls it by reflection.
            try {
                Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult",
                        int.class, int.class, Intent.class);
                onActivityResult.setAccessible(true);
                onActivityResult.invoke(activity, requestCode, resultCode, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private AutoResolveHelper() {
    }
}
