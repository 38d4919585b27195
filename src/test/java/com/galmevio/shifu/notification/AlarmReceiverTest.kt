/*
 * Robolectric tests for AlarmReceiver. Each test sends a broadcast with a notificationType extra
 * and an optional order_id, then reads the posted notification and the Intent its tap would fire.
 * Before each test the app's process importance is set to cached, that is background.
 * basketInForegroundShowsInAppReminder switches it to foreground, where a toast replaces the
 * notification. Preferences are written straight into the file PreferencesManager reads, so a
 * stored user number, review link and language steer the outcome.
 */
package com.galmevio.shifu.notification

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import com.galmevio.shifu.R
import com.galmevio.shifu.data.preference.PreferencesManager
import com.galmevio.shifu.notification.notification.AlarmReceiver
import com.galmevio.shifu.view.activity.impl.EstimateActivity
import com.galmevio.shifu.view.activity.impl.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AlarmReceiverTest {

    private val context = RuntimeEnvironment.getApplication()
    /**
     * This is the same file and mode PreferencesManager opens, so values written here are what the
     * receiver reads.
     */
    private val preferences = context.getSharedPreferences(PreferencesManager.PREFERENCES_NAME, Context.MODE_PRIVATE)
    private val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))

    @Before
    fun inBackground() = appImportance(RunningAppProcessInfo.IMPORTANCE_CACHED)

    private fun appImportance(importance: Int) {
        // Replaces the running-process list with a single entry for this package at the given
        // importance.
        shadowOf(context.getSystemService(ActivityManager::class.java)).setProcesses(listOf(RunningAppProcessInfo().apply {
            processName = context.packageName
            this.importance = importance
        }))
    }

    private fun receive(type: String, orderId: String? = null) {
        // The explicit component sends the broadcast to AlarmReceiver alone, and a null orderId is
        // put as a null extra.
        context.sendBroadcast(Intent(context, AlarmReceiver::class.java)
                .putExtra("notificationType", type).putExtra("order_id", orderId))
        // Idling the main looper delivers the broadcast, so onReceive has run before any
        // assertion.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * single() fails unless exactly one notification was posted.
     */
    private fun posted(): Notification = notifications.allNotifications.single()

    private fun text(notification: Notification) = notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    /**
     * The saved Intent is what tapping the notification would launch.
     */
    private fun tap(): Intent = shadowOf(posted().contentIntent).savedIntent

    @Test
    fun basketInBackgroundPostsNotificationThatOpensBasket() {
        receive("basket")
        assertEquals("Your food is waiting in the basket", text(posted()))
        assertEquals(MainActivity::class.java.name, tap().component!!.className)
        assertEquals("click", tap().getStringExtra("basket"))
    }

    @Test
    fun basketInForegroundShowsInAppReminder() {
        appImportance(RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
        receive("basket")
        assertTrue(notifications.allNotifications.isEmpty())
        assertEquals("Your food is waiting in the basket", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun orderingNeedsStoredUserNumberAndOpensEstimate() {
        // With no stored user number, the ordering type posts nothing.
        receive("ordering", "42")
        assertTrue(notifications.allNotifications.isEmpty())

        // commit() writes synchronously, so the next broadcast already sees the number.
        preferences.edit().putString(PreferencesManager.KEY_USER_NUMBER, "380501234567").commit()
        receive("ordering", "42")
        assertEquals("Thank you for your order!", text(posted()))
        assertEquals(EstimateActivity::class.java.name, tap().component!!.className)
        assertEquals("42", tap().getStringExtra("order_id"))
    }

    @Test
    fun monoReviewOpensStoredReviewLink() {
        preferences.edit().putString(PreferencesManager.KEY_REVIEW_LINK, "https://review.example/shifu").commit()
        receive("mono_review")
        assertEquals(Intent.ACTION_VIEW, tap().action)
        assertEquals("https://review.example/shifu", tap().dataString)
    }

    @Test
    fun unknownTypePostsAppName() {
        // An unrecognised type still posts a notification, showing the app name and opening
        // MainActivity.
        receive("promo")
        assertEquals("Shifu", text(posted()))
        assertEquals(MainActivity::class.java.name, tap().component!!.className)
    }

    @Test
    fun localizeStringPrefersStoredLanguageOverDefault() {
        val receiver = AlarmReceiver()
        // With no stored language the default "uk" applies and gives the Ukrainian text. After
        // "en" is stored, the English text is returned.
        assertEquals("Дякуємо за замовлення!", receiver.getLocalizeString(context, R.string.thank_to_order))

        preferences.edit().putString(PreferencesManager.KEY_APP_LANGUAGE, "en").commit()
        assertEquals("Thank you for your order!", receiver.getLocalizeString(context, R.string.thank_to_order))
    }
}
