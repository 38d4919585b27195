/*
 * A Retrofit interface for LiqPay, plus helpers that build its signed form fields. A caller builds
 * the request JSON with createCheckoutParams or createCheckStatusParams. It then sends
 * createBase64Data of that JSON as data and createSignature of the same JSON as signature to
 * checkout or request. Both helpers serialise the JSONObject separately, so it must not change
 * between the two calls or the data and signature disagree.
 */
package com.galmevio.shifu.epayments.liqpay.api

import android.util.Base64

import io.reactivex.Single

import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

import java.security.MessageDigest

/**
 * LiqPay's API 3: each call posts `data` (base64 of the JSON request) and its `signature`.
 */
interface ILiqPayApi {

    /**
     * Gson fills status from the reply's status field; for example {"status":"success"} gives
     * "success".
     */
    class StatusResponse(val status: String)

    /** Answers with the checkout page that LiqPay redirects to. */
    @FormUrlEncoded
    @POST("api/3/checkout")
    fun checkout(@Field("data") data: String, @Field("signature") signature: String): Single<Response<ResponseBody>>

    @FormUrlEncoded
    @POST("api/request")
    fun request(@Field("data") data: String, @Field("signature") signature: String): Single<StatusResponse>

    companion object {

        const val BASE_URL = "https://www.liqpay.ua/"

        val ALLOWED_CARD_NETWORKS = listOf("MASTERCARD", "VISA")

        /** A null parameter is left out of the request. */
        fun createCheckoutParams(publicKey: String, orderId: String, amount: String, description: String,
                                 paytypes: String?, statusUrl: String?, recipientPhone: String?): JSONObject {
            // JSONObject.put with a null value removes the key, which is how null paytypes,
            // statusUrl or recipientPhone drop out of the request.
            return JSONObject()
                    .put("version", 3)
                    .put("public_key", publicKey)
                    .put("action", "pay")
                    .put("amount", amount)
                    .put("currency", "UAH")
                    .put("description", description)
                    .put("order_id", orderId)
                    .put("paytypes", paytypes)
                    .put("server_url", statusUrl)
                    .put("phone", recipientPhone)
        }

        fun createCheckStatusParams(publicKey: String, orderId: String): JSONObject {
            return JSONObject()
                    .put("action", "status")
                    .put("version", 3)
                    .put("public_key", publicKey)
                    .put("order_id", orderId)
        }

        fun createBase64Data(request: JSONObject): String {
            // NO_WRAP keeps the base64 on a single line. That exact text is what createSignature
            // hashes, so a line break in it would change the signature.
            return Base64.encodeToString(request.toString().toByteArray(), Base64.NO_WRAP)
        }

        /** base64(sha1(private_key + data + private_key)) */
        fun createSignature(request: JSONObject, privateKey: String): String {
            // The private key is placed on both sides of the encoded data: with key "k" and data
            // "D" the hashed text is "kDk".
            val text = privateKey + createBase64Data(request) + privateKey
            val digest = MessageDigest.getInstance("SHA-1").digest(text.toByteArray())
            return Base64.encodeToString(digest, Base64.NO_WRAP)
        }
    }
}
