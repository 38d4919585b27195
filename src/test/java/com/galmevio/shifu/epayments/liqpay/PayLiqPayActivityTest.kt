/*
 * Robolectric tests that run PayLiqPayActivity against a local LiqPayServer and the PaymentsClient
 * from the stubs, then read the status string the activity returns in its result Intent. Each test
 * starts a fresh server on a free port and points the liqpay.url system property at it before
 * launch. That works because the ILiqPayApi singleton is built lazily, after the property is set.
 * awaitMain polls while idling the main looper, because network replies arrive on other threads.
 * stopStandIn resets PaymentsClient.paid, a static flag that is shared across tests.
 */
package com.galmevio.shifu.epayments.liqpay

import android.app.Activity
import android.content.pm.PackageInfo
import android.os.Looper
import android.os.Parcel
import android.view.View
import com.galmevio.shifu.R
import com.galmevio.shifu.data.net.api.firebaseAPI.responces.CardPaymentSystem
import com.galmevio.shifu.epayments.liqpay.PayLiqPayActivity.Companion.EXTRA_PAYMENT_STATUS
import com.google.android.gms.wallet.PaymentsClient
import liqpay.LiqPayServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class PayLiqPayActivityTest {

    private val context = RuntimeEnvironment.getApplication()
    private val liqPay = CardPaymentSystem.LiqPay("public-key", "private-key")
    /**
     * Port 0 lets the system choose a free port, and port() reads the chosen one back.
     */
    private val server = LiqPayServer(0, liqPay.publicKey, liqPay.privateKey)

    @Before
    fun pointAppAtStandIn() {
        System.setProperty("liqpay.url", "http://localhost:${server.port()}/")
    }

    @After
    fun stopStandIn() {
        server.stop()
        // paid is static, so a test that sets it would otherwise leak the paid answer into later
        // tests.
        PaymentsClient.paid = false
    }

    /**
     * setup() drives the activity through create, start and resume, so its first payment call is
     * already under way.
     */
    private fun launch(googlePay: Boolean = false) = Robolectric.buildActivity(PayLiqPayActivity::class.java,
            PayLiqPayActivity.newIntent(context, PayLiqPayActivity.Data(liqPay, "+380501234567", 150.0, "order-1",
                    "Sushi set", "https://shop.example/liqpay", googlePay))).setup()

    /**
     * Sleeps 20 ms between checks and idles the main looper each time so that posted callbacks
     * run. It fails with "timed out" after 10 seconds.
     */
    private fun awaitMain(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /**
     * The result Intent is read only after the activity has finished, which is when its status is
     * final.
     */
    private fun status(activity: Activity): String? {
        awaitMain { activity.isFinishing }
        return shadowOf(activity).resultIntent.getStringExtra(EXTRA_PAYMENT_STATUS)
    }

    @Test
    fun cardPaymentOpensCheckoutPageAndReturnsSuccessOncePaid() {
        val controller = launch()
        awaitMain { shadowOf(controller.get()).peekNextStartedActivity() != null }
        val page = shadowOf(controller.get()).nextStartedActivity.data.toString()
        assertEquals("http://localhost:${server.port()}/checkout/order-1", page)

        val (data, signature) = server.orders["order-1"]!!
        val request = JSONObject(String(Base64.getDecoder().decode(data)))
        // The price 150.0 arrives as the string "150.0", unlike the two-decimal total sent to
        // Google Pay.
        mapOf("version" to 3, "public_key" to "public-key", "action" to "pay", "amount" to "150.0", "currency" to "UAH",
                "description" to "Sushi set", "order_id" to "order-1", "server_url" to "https://shop.example/liqpay",
                "phone" to "+380501234567").forEach { (key, value) -> assertEquals(key, value, request.get(key)) }
        // Rebuilds base64(sha1(private key + data + private key)) from the data the server
        // recorded and compares it with the signature that was sent.
        val digest = MessageDigest.getInstance("SHA-1").digest("private-key${data}private-key".toByteArray())
        assertEquals(Base64.getEncoder().encodeToString(digest), signature)

        // Stopping, restarting and recreating the activity while the order is unpaid must neither
        // finish it nor open the checkout page a second time.
        controller.pause().stop().restart()
        val activity = controller.recreate().get()
        // For 1.5 seconds of idling the order stays in the server's "processing" state, so the
        // activity has to keep waiting.
        val unpaidUntil = System.currentTimeMillis() + 1500
        awaitMain { System.currentTimeMillis() > unpaidUntil }
        assertFalse(activity.isFinishing)
        assertEquals(null, shadowOf(activity).nextStartedActivity)
        (URL(page).openConnection() as HttpURLConnection).run {
            requestMethod = "POST"
            assertEquals(200, responseCode)
        }
        assertEquals(PayLiqPayActivity.STATUS_SUCCESS, status(activity))
    }

    @Test
    fun failedCheckoutCallReturnsError() {
        // With the server stopped before launch, the checkout call cannot connect, and the
        // activity must finish with STATUS_ERROR.
        server.stop()
        assertEquals(PayLiqPayActivity.STATUS_ERROR, status(launch().get()))
    }

    @Test
    fun cancelButtonReturnsCanceled() {
        val activity = launch().get()
        activity.findViewById<View>(R.id.btnCancel)!!.performClick()
        assertEquals(PayLiqPayActivity.STATUS_CANCEL, status(activity))
    }

    @Test
    fun dataSurvivesParcel() {
        // The status URL is left out, so the round trip also covers Data's default for that
        // parameter.
        val data = PayLiqPayActivity.Data(liqPay, "380501234567", 99.5, "order-2", "Rolls", googlePay = true)
        val parcel = Parcel.obtain()
        data.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        assertEquals(data, PayLiqPayActivity.Data.CREATOR.createFromParcel(parcel))
    }

    @Test
    fun googlePayGetsLiqPayGatewayRequestAndClosedSheetReturnsCanceled() {
        // The stub PaymentsClient answers canceled while paid is false, just as when the user
        // closes the sheet.
        assertEquals(PayLiqPayActivity.STATUS_CANCEL, status(launch(googlePay = true).get()))
        val request = JSONObject(PaymentsClient.lastRequest.toJson())
        val gateway = request.getJSONArray("allowedPaymentMethods").getJSONObject(0)
                .getJSONObject("tokenizationSpecification").getJSONObject("parameters")
        assertEquals("liqpay", gateway.getString("gateway"))
        assertEquals("public-key", gateway.getString("gatewayMerchantId"))
        // "150.00" is the %.2f formatting of the same 150.0 price.
        assertEquals("150.00", request.getJSONObject("transactionInfo").getString("totalPrice"))
    }

    @Test
    fun paidGooglePaySheetWaitsForLiqPayStatus() {
        PaymentsClient.paid = true
        mapOf("success" to PayLiqPayActivity.STATUS_SUCCESS, "failure" to PayLiqPayActivity.STATUS_ERROR).forEach {
            // Seeds order-1 with empty data and signature and a fixed status. The activity's
            // status call, which is properly signed, then reads that status without any checkout
            // page.
            server.orders["order-1"] = arrayOf("", "", it.key)
            assertEquals(it.value, status(launch(googlePay = true).get()))
        }
    }

    @Test
    fun googlePayIsOfferedOnlyWithItsAppInstalled() {
        // test() subscribes at once, and awaitMain waits for the single Boolean the check emits.
        fun ready(): Boolean {
            val observer = PayLiqPayActivity.isGooglePayReadyToPay(context).test()
            awaitMain { observer.valueCount() == 1 }
            return observer.values()[0]
        }
        // Robolectric's package manager starts without the Google Pay package, so the first check
        // gives false.
        assertFalse(ready())
        shadowOf(context.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.google.android.apps.walletnfcrel"
        })
        assertTrue(ready())
    }
}
