/*
 * Builds the JSON requests for Google Pay API version 2 and the client that receives them.
 * getIsReadyToPayRequest and getPaymentDataRequest both start from baseRequest and add one CARD
 * method built by cardPaymentMethod. The payment request then adds gateway tokenization and a
 * final total in UAH. isAppInstalled looks up the Google Pay app's package lazily inside a Single.
 */
package com.galmevio.shifu.epayments

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager

import com.galmevio.shifu.epayments.liqpay.api.ILiqPayApi
import com.google.android.gms.wallet.PaymentsClient
import com.google.android.gms.wallet.Wallet
import com.google.android.gms.wallet.WalletConstants

import io.reactivex.Single

import org.json.JSONArray
import org.json.JSONObject

import java.util.Locale

/**
 * Google Pay API version 2 requests, paid through a payment gateway.
 */
object GooglePayUtil {

    private const val GOOGLE_PAY_PACKAGE = "com.google.android.apps.walletnfcrel"

    private val ALLOWED_AUTH_METHODS = listOf("PAN_ONLY", "CRYPTOGRAM_3DS")

    /**
     * Nothing runs until the Single is subscribed to. The lookup then runs on the subscriber's
     * thread and turns NameNotFoundException into false instead of an error.
     */
    fun isAppInstalled(context: Context): Single<Boolean> {
        return Single.fromCallable {
            try {
                context.packageManager.getPackageInfo(GOOGLE_PAY_PACKAGE, 0)
                true
            } catch (e: PackageManager.NameNotFoundException) {
                false
            }
        }
    }

    fun getIsReadyToPayRequest(): JSONObject {
        // The readiness check always uses ILiqPayApi.ALLOWED_CARD_NETWORKS, not a caller's list,
        // and carries no tokenization.
        return baseRequest().put("allowedPaymentMethods", JSONArray().put(cardPaymentMethod(ILiqPayApi.ALLOWED_CARD_NETWORKS)))
    }

    /** recipientPhone has no place in Google Pay's request. */
    @Suppress("UNUSED_PARAMETER")
    fun getPaymentDataRequest(priceDouble: Double, liqPayMerchantId: String, recipientPhone: String,
                              allowedCardNetworks: List<String>, liqPayGateway: String): JSONObject {
        // Google Pay hands the card token to the named gateway, and gatewayMerchantId is filled
        // with whatever the caller passes as liqPayMerchantId.
        val tokenization = JSONObject()
                .put("type", "PAYMENT_GATEWAY")
                .put("parameters", JSONObject()
                        .put("gateway", liqPayGateway)
                        .put("gatewayMerchantId", liqPayMerchantId))
        val transactionInfo = JSONObject()
                .put("totalPrice", String.format(Locale.US, "%.2f", priceDouble))
                .put("totalPriceStatus", "FINAL")
                .put("currencyCode", "UAH")
        return baseRequest()
                .put("allowedPaymentMethods", JSONArray().put(cardPaymentMethod(allowedCardNetworks)
                        .put("tokenizationSpecification", tokenization)))
                .put("transactionInfo", transactionInfo)
    }

    fun createPaymentsClient(activity: Activity): PaymentsClient {
        // The environment is fixed to production here and cannot be changed by callers.
        return Wallet.getPaymentsClient(activity, Wallet.WalletOptions.Builder()
                .setEnvironment(WalletConstants.ENVIRONMENT_PRODUCTION)
                .build())
    }

    private fun baseRequest(): JSONObject {
        return JSONObject().put("apiVersion", 2).put("apiVersionMinor", 0)
    }

    private fun cardPaymentMethod(allowedCardNetworks: List<String>): JSONObject {
        return JSONObject()
                .put("type", "CARD")
                .put("parameters", JSONObject()
                        .put("allowedAuthMethods", JSONArray(ALLOWED_AUTH_METHODS))
                        .put("allowedCardNetworks", JSONArray(allowedCardNetworks)))
    }
}
