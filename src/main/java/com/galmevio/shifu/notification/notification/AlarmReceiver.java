/*
 * Turns an alarm broadcast into a status-bar notification, choosing its text and the screen it
 * opens from the notificationType extra. onReceive picks a case, wraps the target intent in a back
 * stack and a PendingIntent, and makes sure the channel exists on Android 8 and later. It then
 * posts under id 0, so each new alert replaces the last one. Preferences and constants are taken
 * from the Kodein container when the receiver is constructed. isAppForeground lets the basket case
 * hand off to MainActivity while the app is on screen, and getLocalizeString resolves a string
 * resource in the chosen app language.
 */
package com.galmevio.shifu.notification.notification;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.github.salomonbrys.kodein.TypesKt;
import com.galmevio.shifu.R;
import com.galmevio.shifu.data.preference.IPreferencesManager;
import com.galmevio.shifu.di.KodeinX;
import com.galmevio.shifu.view.activity.impl.EstimateActivity;
import com.galmevio.shifu.view.activity.impl.MainActivity;
import com.galmevio.shifu.view.activity.impl.OrderReviewActivity;
import com.galmevio.shifu.view.utils.constants.Constants;

import java.util.List;
import java.util.Locale;

public class AlarmReceiver extends BroadcastReceiver{

    /**
     * This is the same id as the channel PushNotificationUtil creates, so both kinds of
     * notification share one channel and whichever registration came first set its settings.
     */
    private static final String CHANNEL_ID = "com.ithinkers.norisushistudio";

    private final IPreferencesManager mPref = KodeinX.kodein.Instance(TypesKt.TT(IPreferencesManager.class), null);
    private final Constants mConst = KodeinX.kodein.Instance(TypesKt.TT(Constants.class), null);

    public AlarmReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String type = intent.getStringExtra("notificationType");
        String contentText;
        Intent notificationIntent;

        switch (type) {
            case "basket":
                // While the app is visible the basket reminder is shown by the activity itself
                if (isAppForeground(context)) {
                    MainActivity.generateBasketPush(context);
                    return;
                }
                contentText = context.getString(R.string.food_is_in_the_basket);
                notificationIntent = new Intent(context,  MainActivity.class);
                notificationIntent.putExtra("basket", "click");
                break;
            case "ordering":
                // Order notifications are dropped when no user number is stored, whether it is
                // null or empty.
                if (TextUtils.isEmpty(mPref.getUserNumber())) return;
                contentText = context.getString(R.string.thank_to_order);
                notificationIntent = new Intent(context, EstimateActivity.class);
                notificationIntent.putExtra("order", "click");
                // The order id is passed on only when present, so otherwise the opened screen gets
                // no order_id extra at all.
                String orderId = intent.getStringExtra("order_id");
                if (orderId != null) notificationIntent.putExtra("order_id", orderId);
                break;
            case "order_review":
                contentText = context.getString(R.string.thank_to_order);
                notificationIntent = new Intent(context,  OrderReviewActivity.class);
                orderId = intent.getStringExtra("order_id");
                if (orderId != null) notificationIntent.putExtra("order_id", orderId);
                break;
            case "mono_review":
                contentText = context.getString(R.string.thank_to_order);
                // Opens the stored review link with whatever handles ACTION_VIEW for that URI,
                // instead of an app screen.
                notificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mPref.getReviewLink()));
                orderId = intent.getStringExtra("order_id");
                if (orderId != null) notificationIntent.putExtra("order_id", orderId);
                break;
            default:
                contentText = context.getResources().getString(R.string.app_name);
                notificationIntent = new Intent(context,  MainActivity.class);
        }

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // The parents declared for EstimateActivity go under the target intent whichever case
        // chose it, so Back from the opened screen leads through that stack.
        stackBuilder.addParentStack(EstimateActivity.class);
        stackBuilder.addNextIntent(notificationIntent);
        // FLAG_IMMUTABLE exists only from API 23. With request code 0 and FLAG_UPDATE_CURRENT,
        // each alert reuses the one PendingIntent and swaps in the latest extras.
        final int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                : PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, flag);

        // The vibration pattern alternates delay and on spans in milliseconds: wait 1 s, vibrate 1
        // s, pause 1 s, vibrate 1 s, pause 1 s.
        Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle(context.getResources().getString(R.string.app_name))
                .setAutoCancel(true)
                .setContentText(contentText)
                .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                .setSmallIcon(R.mipmap.ic_launcher)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(contentText))
                .setContentIntent(pendingIntent)
                .build();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // This runs on every alarm and re-registers the same id. An existing channel keeps the
        // importance, sound and vibration it was first created with.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, "NotificationDemo", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        notificationManager.notify(0, notification);
    }

    /**
     * Returns true only when a running process named exactly like this package has foreground
     * importance. A missing ActivityManager or process list counts as background.
     */
    private boolean isAppForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) return false;

        List<ActivityManager.RunningAppProcessInfo> runningProcess = am.getRunningAppProcesses();
        if (runningProcess == null) return false;
        String currentContextPkg =context.getPackageName();

        for (ActivityManager.RunningAppProcessInfo processInfo : runningProcess) {
            if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND){
                if (processInfo.processName.equals(currentContextPkg)) return true;
            }
        }

        return false;
    }

    /**
     * The stored app language wins whenever it is set, and the default from Constants is used only
     * when none is stored. Example: default "en" with stored "uk" gives "uk"; default "en" with
     * stored null gives "en"; both null falls back to the context's own resources.
     */
    public String getLocalizeString(Context context, int id) {
        String locale = mConst.getDefaultAppLanguage();
        String appLanguage = mPref.getAppLanguage();
        if (locale == null || appLanguage != null) {
            locale = appLanguage;
        }

        if (locale != null) {
            // Copies the current configuration so that only the locale changes and the passed
            // context's resources stay untouched.
            Configuration conf = new Configuration(context.getResources().getConfiguration());
            conf.setLocale(new Locale(locale));
            Context localizedContext = context.createConfigurationContext(conf);
            return localizedContext.getResources().getString(id);
        } else {
            return context.getString(id);
        }
    }

}
