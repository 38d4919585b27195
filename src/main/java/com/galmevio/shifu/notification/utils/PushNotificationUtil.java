/*
 * Inspects the extras Bundle of an incoming push to tell what kind it is, reads the product id
 * from it, and empties it after use. It also builds the notification that reopens MainActivity
 * with those same extras. The check methods only read keys and treat a null Bundle as false, while
 * cleanBundle, getProductId and createNotification expect a non-null one. The key names
 * product_id, title, body and openClientPush form the contract with the push payload.
 */
package com.galmevio.shifu.notification.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.galmevio.shifu.R;
import com.galmevio.shifu.view.activity.impl.MainActivity;
import com.galmevio.shifu.view.utils.TextHelper;

import java.util.ArrayList;

public final class PushNotificationUtil {

    private static final String PUSH_DATA_PRODUCT_ID = "product_id";
    private static final String PUSH_DATA_TITLE = "title";
    private static final String PUSH_DATA_MESSAGE = "body";
    private static final String PUSH_DATA_OPEN_PUSH = "openClientPush";

    @SuppressWarnings("unused")
    public static boolean checkIsPushWithAnalytics(Bundle extras) {
        return extras != null && extras.getString(PUSH_DATA_OPEN_PUSH) != null;
    }

    /**
     * A product push needs all three of product_id, title and body as strings; if any one is
     * missing, this returns false.
     */
    public static boolean checkIsProductNotification(Bundle extras) {
        return extras != null && extras.getString(PUSH_DATA_PRODUCT_ID) != null
                 && extras.getString(PUSH_DATA_TITLE) != null && extras.getString(PUSH_DATA_MESSAGE) != null;
    }

    public static boolean checkIsFirebaseNotification(Bundle extras) {
        return extras != null && extras.getString("google.message_id") != null;
    }

    public static boolean checkIsFirebaseNotificationOnlyForMe(Bundle extras, String userPhone) {
        // The phone is formatted before extras is checked for null. Matching is by suffix of the
        // from value, so the formatted number has to be its trailing part.
        String number = TextHelper.formatPhoneNumber(userPhone);
        return extras != null && extras.getString("google.message_id") != null
                && extras.getString("from") != null && extras.getString("from").endsWith(number);
    }

    public static void cleanBundle(Bundle extras) {
        // Keys are copied first so that removing entries does not change the set being walked.
        for (String key : new ArrayList<>(extras.keySet())) {
            extras.remove(key);
        }
    }

    public static String getProductId(Bundle extras) {
        return extras.getString(PUSH_DATA_PRODUCT_ID);
    }

    public static Notification createNotification(Context context, Bundle extras){
        Intent notificationIntent = new Intent(context, MainActivity.class);
        // Every push extra is forwarded so MainActivity can run the same checks on the intent it
        // receives.
        notificationIntent.putExtras(extras);

        PendingIntent contentIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            final int flags = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            // Request code -1 with FLAG_CANCEL_CURRENT cancels the previous PendingIntent of this
            // kind, so only the newest notification's extras reach MainActivity.
            contentIntent = PendingIntent.getActivity(context, -1, notificationIntent, flags);
        } else {
            final int flags = PendingIntent.FLAG_CANCEL_CURRENT;
            contentIntent = PendingIntent.getActivity(context, -1, notificationIntent, flags);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = context.getString(R.string.app_name);

            // On Android 8 and later the channel, not the builder, decides sound and vibration, so
            // this silent channel overrides setSound below. It shares its id with AlarmReceiver's
            // channel, and whichever creates it first fixes those settings.
            NotificationChannel mChannel = new NotificationChannel("com.ithinkers.norisushistudio", name, NotificationManager.IMPORTANCE_DEFAULT);
            mChannel.setDescription(context.getString(R.string.app_name));
            mChannel.setShowBadge(false);
            mChannel.setSound(null, null);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);

            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (mNotificationManager != null) {
                mNotificationManager.createNotificationChannel(mChannel);
            }
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "com.ithinkers.norisushistudio")
                .setContentIntent(contentIntent)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setWhen(0)
                .setContentTitle(extras.getString(PUSH_DATA_TITLE))
                .setContentText(extras.getString(PUSH_DATA_MESSAGE))
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        return builder.build();
    }

    private PushNotificationUtil() {
    }

    /**
     * These are process-wide static fields with no synchronization; each keeps its value until
     * reassigned or until the process ends.
     */
    public static boolean openPushNotificationList;
    public static String productId;
}
