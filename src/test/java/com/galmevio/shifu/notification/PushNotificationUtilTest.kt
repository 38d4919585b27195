/*
 * Tests PushNotificationUtil's static helpers on plain Bundles from extras(), which stores every
 * value as a string. The checks cover which extras mark a push as an analytics, product or
 * Firebase push, or as one addressed to this user. The remaining tests cover reading and clearing
 * the product id and building the notification, including its channel and tap Intent.
 */
package com.galmevio.shifu.notification

import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle
import com.galmevio.shifu.notification.utils.PushNotificationUtil
import com.galmevio.shifu.view.activity.impl.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushNotificationUtilTest {

    private fun extras(vararg values: Pair<String, String>) = Bundle().apply {
        values.forEach { (key, value) -> putString(key, value) }
    }

    @Test
    fun checksReadThePushExtras() {
        assertTrue(PushNotificationUtil.checkIsPushWithAnalytics(extras("openClientPush" to "1")))
        // A null bundle gives false instead of throwing.
        assertFalse(PushNotificationUtil.checkIsPushWithAnalytics(null))

        assertTrue(PushNotificationUtil.checkIsProductNotification(extras("product_id" to "7", "title" to "Rolls", "body" to "-20%")))
        // A product push needs a body as well as a product_id and a title.
        assertFalse(PushNotificationUtil.checkIsProductNotification(extras("product_id" to "7", "title" to "Rolls")))

        assertTrue(PushNotificationUtil.checkIsFirebaseNotification(extras("google.message_id" to "m1")))
        // A from field alone is not enough to count as a Firebase push; google.message_id is.
        assertFalse(PushNotificationUtil.checkIsFirebaseNotification(extras("from" to "/topics/news")))

        val push = extras("google.message_id" to "m1", "from" to "/topics/380501234567")
        // Brackets, spaces, dashes and "+" in the stored number are ignored, so the formatted and
        // plain forms both match the topic digits. A different number does not match.
        assertTrue(PushNotificationUtil.checkIsFirebaseNotificationOnlyForMe(push, "+38 (050) 123-45-67"))
        assertTrue(PushNotificationUtil.checkIsFirebaseNotificationOnlyForMe(push, "380501234567"))
        assertFalse(PushNotificationUtil.checkIsFirebaseNotificationOnlyForMe(push, "+380671112233"))
    }

    @Test
    fun productIdIsReadAndCleanBundleEmptiesIt() {
        val push = extras("product_id" to "7", "title" to "Rolls")
        assertEquals("7", PushNotificationUtil.getProductId(push))
        // cleanBundle removes every key, not only the product ones.
        PushNotificationUtil.cleanBundle(push)
        assertTrue(push.isEmpty)
    }

    @Test
    fun createNotificationOpensMainActivityWithPushOnSilentChannel() {
        val context = RuntimeEnvironment.getApplication()
        val notification = PushNotificationUtil.createNotification(context,
                extras("title" to "Rolls", "body" to "-20% today", "product_id" to "7"))
        assertEquals("Rolls", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("-20% today", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // The channel has no sound and does not vibrate, so the notification arrives silently.
        val channel = context.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(notification.channelId)
        assertNull(channel.sound)
        assertFalse(channel.shouldVibrate())
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        // The product id is carried into the Intent that opens MainActivity.
        assertEquals("7", tap.getStringExtra("product_id"))
    }
}
