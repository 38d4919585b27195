/*
 * Runs a LiqPay payment, either through the Google Pay sheet or through a LiqPay checkout page
 * opened in a browser tab, and hands a status string back to the caller. A caller builds the
 * launch intent with newIntent, which carries a parcelable Data. onCreate restores Data and any
 * pending order id, and starts checkout only on a fresh launch. The card path sends a signed
 * checkout request, opens the resulting URL and stores the order id in checkId, so that onStart
 * polls its status when the user returns; the Google Pay path starts polling from
 * onActivityResult. All Rx work shares one composite disposable, released in onDestroy.
 */
package com.galmevio.shifu.epayments.liqpay

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable

import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabsIntent

import butterknife.ButterKnife
import butterknife.OnClick

import com.github.salomonbrys.kodein.instance
import com.google.android.gms.wallet.AutoResolveHelper
import com.google.android.gms.wallet.IsReadyToPayRequest
import com.google.android.gms.wallet.PaymentDataRequest
import com.galmevio.shifu.R
import com.galmevio.shifu.data.net.api.firebaseAPI.responces.CardPaymentSystem
import com.galmevio.shifu.data.net.rxjava.RxCompositeDisposable
import com.galmevio.shifu.data.utils.AppLogger
import com.galmevio.shifu.di.KodeinX
import com.galmevio.shifu.epayments.GooglePayUtil
import com.galmevio.shifu.epayments.liqpay.api.ILiqPayApi

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

open class PayLiqPayActivity : AppCompatActivity() {

    data class Data(val liqPay: CardPaymentSystem.LiqPay,
                    val phone: String,
                    val sum: Double,
                    val orderId: String,
                    val description: String,
                    val statusUrl: String = "",
                    val googlePay: Boolean = false
    ) : Parcelable {

        override fun describeContents(): Int {
            return 0
        }

        /**
         * Fields are written in declaration order, starting with the nested LiqPay, and
         * createFromParcel reads them back in exactly this order. Reordering either side would
         * shift every later value. The boolean goes out as the int 1 or 0.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            liqPay.writeToParcel(parcel, flags)
            parcel.writeString(phone)
            parcel.writeDouble(sum)
            parcel.writeString(orderId)
            parcel.writeString(description)
            parcel.writeString(statusUrl)
            parcel.writeInt(if (googlePay) 1 else 0)
        }

        companion object {

            @JvmField
            val CREATOR: Parcelable.Creator<Data> = object : Parcelable.Creator<Data> {

                override fun createFromParcel(`in`: Parcel): Data {
                    // Each readString()!! throws if the parcel held a null string; writeToParcel
                    // only ever writes the non-null properties.
                    return Data(
                            CardPaymentSystem.LiqPay.CREATOR.createFromParcel(`in`),
                            `in`.readString()!!,
                            `in`.readDouble(),
                            `in`.readString()!!,
                            `in`.readString()!!,
                            `in`.readString()!!,
                            `in`.readInt() != 0
                    )
                }

                override fun newArray(size: Int): Array<Data?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    companion object {

        const val EXTRA_PAYMENT_STATUS = "status"
        const val STATUS_UNKNOWN = "unknown"
        const val STATUS_SUCCESS = "success"
        const val STATUS_WAIT_ACCEPT = "wait_accept"
        const val STATUS_HOLD_WAIT = "hold_wait"
        const val STATUS_CANCEL = "canceled"
        const val STATUS_ERROR = "error"

        private const val GOOGLE_PAY_REQUEST_CODE = 1
        /**
         * Raw failure status from the LiqPay status response; checkStatus maps it to STATUS_ERROR
         * before returning it to the caller.
         */
        private const val LIQPAY_FAILURE = "failure"

        private const val ARG_DATA = "data"
        private const val ARG_CHECK_ID = "checkId"

        fun newIntent(context: Context, data: Data): Intent {
            val intent = Intent(context, PayLiqPayActivity::class.java)
            intent.putExtra(ARG_DATA, data)
            return intent
        }

        /**
         * Runs the install check on the io scheduler and delivers the answer on the main thread,
         * so callers can update the UI directly.
         */
        fun isGooglePayReadyToPay(context: Context): Single<Boolean> {
            return GooglePayUtil.isAppInstalled(context)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
        }
    }

    private val disposable = RxCompositeDisposable()

    protected open val api: ILiqPayApi = KodeinX.kodein.instance()

    private var data: Data? = null

    private var progressDialog: ProgressDialog? = null

    /**
     * Order id whose status must be polled. It is set only just before the browser tab opens, and
     * it is saved in instance state so polling resumes after recreation.
     */
    private var checkId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_unipay)
        // Saved state is preferred over the intent extras because onSaveInstanceState stores Data
        // under the same key.
        val args = savedInstanceState ?: intent.extras
        if (args != null) {
            data = args.getParcelable(ARG_DATA)
        }
        checkId = savedInstanceState?.getString(ARG_CHECK_ID)
        // Throws IllegalArgumentException when neither source supplied Data.
        require(data != null)
        ButterKnife.bind(this)
        // On recreation, checkout is not sent again. Only the dialog is restored, and onStart
        // resumes polling if checkId was saved.
        if (savedInstanceState == null) beginCheckout() else showProgress()
    }

    override fun onStart() {
        super.onStart()
        val checkId = checkId
        // Runs when the user comes back from the browser tab. On a first launch checkId is still
        // null, so nothing is polled.
        if (checkId != null) {
            checkStatus(checkId)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable(ARG_DATA, data)
        outState.putString(ARG_CHECK_ID, checkId)
    }

    override fun onDestroy() {
        super.onDestroy()
        disposable.dispose()
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, result: Intent?) {
        super.onActivityResult(requestCode, resultCode, result)
        // AutoResolveHelper delivers the Google Pay outcome under this request code. RESULT_OK
        // polls the order from Data, a user cancel returns STATUS_CANCEL, and any other code
        // returns STATUS_ERROR.
        if (requestCode == GOOGLE_PAY_REQUEST_CODE) {
            when (resultCode) {
                Activity.RESULT_OK -> checkStatus(data!!.orderId)
                Activity.RESULT_CANCELED -> returnStatusAndFinish(STATUS_CANCEL)
                else -> returnStatusAndFinish(STATUS_ERROR)
            }
        }
    }

    @OnClick(R.id.btnCancel)
    @Suppress("unused")
    fun onBtnCancelClick() {
        returnStatusAndFinish(STATUS_CANCEL)
    }

    private fun beginCheckout() {
        showProgress()
        if (data!!.googlePay) {
            payGooglePay()
        } else {
            payCard()
        }
    }

    private fun payCard() {
        val data = data!!
        // An empty statusUrl is passed as null. The request is sent as base64 data plus a
        // signature made with the private key.
        val request = ILiqPayApi.createCheckoutParams(publicKey = data.liqPay.publicKey,
                orderId = data.orderId,
                amount = data.sum.toString(),
                description = data.description,
                paytypes = "gpay",
                statusUrl = data.statusUrl.ifEmpty { null },
                recipientPhone = data.phone)
        val requestData = ILiqPayApi.createBase64Data(request)
        val signature = ILiqPayApi.createSignature(request, data.liqPay.privateKey)

        disposable.add(api.checkout(requestData, signature)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // The response body is not read. The URL of the final request behind the raw
                    // OkHttp response is opened as the checkout page.
                    showCustomTab(it.raw().request().url().toString(), data.orderId)
                }, {
                    // A failed checkout call is logged, reported to Crashlytics and ends the
                    // screen with STATUS_ERROR.
                    AppLogger.e(it)
                    AppLogger.toCrashlytics(it)
                    returnStatusAndFinish(STATUS_ERROR)
                }))
    }

    private fun payGooglePay() {
        val isReadyToPayJson = GooglePayUtil.getIsReadyToPayRequest()
        val isReadyToPayRequest = IsReadyToPayRequest.fromJson(isReadyToPayJson.toString())
        val payRequest = GooglePayUtil.getPaymentDataRequest(priceDouble = data!!.sum,
                liqPayMerchantId = data!!.liqPay.publicKey,
                recipientPhone = data!!.phone,
                allowedCardNetworks = ILiqPayApi.ALLOWED_CARD_NETWORKS,
                liqPayGateway = "liqpay")
        val request = PaymentDataRequest.fromJson(payRequest.toString())
        val client = GooglePayUtil.createPaymentsClient(this)
        val task = client.loadPaymentData(request)

        // Shows the Google Pay sheet when the task needs user input; the result arrives in
        // onActivityResult.
        AutoResolveHelper.resolveTask(task, this, GOOGLE_PAY_REQUEST_CODE)
    }

    private fun showCustomTab(url: String, id: String) {
        val uri = Uri.parse(url)
        val customTabsIntent = CustomTabsIntent.Builder().build()
        // Set before launching so that onStart, on return from the browser, knows which order to
        // poll.
        checkId = id
        // With Chrome installed, the custom tab is pinned to it. Otherwise a plain ACTION_VIEW
        // lets any browser open the page.
        if (isChromeInstalled()) {
            customTabsIntent.intent.setPackage("com.android.chrome")
            customTabsIntent.launchUrl(this, uri)
        } else {
            val intentLaunch = Intent(Intent.ACTION_VIEW, uri)
            startActivity(intentLaunch)
        }
    }

    private fun checkStatus(id: String) {
        val data = data!!
        val request = ILiqPayApi.createCheckStatusParams(publicKey = data.liqPay.publicKey, orderId = id)
        val requestData = ILiqPayApi.createBase64Data(request)
        val signature = ILiqPayApi.createSignature(request, data.liqPay.privateKey)
        // Data and signature are built once and reused on every tick. Every 500 ms a status
        // request goes out; a failed request becomes STATUS_UNKNOWN, so it does not end the
        // stream. The filter drops every status except success, wait_accept and failure, so
        // polling continues until one of these arrives. If none passes for 10 minutes, timeout
        // errors into the error branch.
        disposable.add(Observable.interval(500, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .flatMap {
                    api.request(requestData, signature)
                            .map { it.status }
                            .onErrorReturn { STATUS_UNKNOWN }
                            .toObservable()
                }
                .filter { it == STATUS_SUCCESS || it == STATUS_WAIT_ACCEPT || it == LIQPAY_FAILURE }
                .timeout(10, TimeUnit.MINUTES)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ status ->
                    disposable.dispose()
                    // The composite disposal just above stops the interval, so only the first
                    // terminal status is handled. success and wait_accept pass through unchanged;
                    // failure becomes STATUS_ERROR.
                    returnStatusAndFinish(if (status == LIQPAY_FAILURE) STATUS_ERROR else status)
                }, {
                    // Reached on the 10-minute timeout, because request errors were already turned
                    // into STATUS_UNKNOWN upstream.
                    AppLogger.e(it)
                    AppLogger.toCrashlytics(it)
                    returnStatusAndFinish(STATUS_ERROR)
                }))
    }

    private fun showProgress() {
        // The null check keeps repeated calls from stacking dialogs, for example when recreation
        // calls this again. Making the dialog non-cancelable stops Back from dismissing it.
        if (progressDialog == null) {
            val progressDialog = ProgressDialog(this)
            progressDialog.setTitle(R.string.please_wait)
            progressDialog.setMessage(getString(R.string.loadings))
            progressDialog.setCancelable(false)
            progressDialog.show()
            this.progressDialog = progressDialog
        }
    }

    private fun hideProgress() {
        progressDialog?.cancel()
        progressDialog = null
    }

    private fun returnStatusAndFinish(status: String) {
        hideProgress()
        val intent = Intent()
        intent.putExtra(EXTRA_PAYMENT_STATUS, status)
        // The result code is always RESULT_OK, even for a cancel or an error, so callers must read
        // EXTRA_PAYMENT_STATUS to learn the outcome.
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    private fun isChromeInstalled(): Boolean {
        val pm = packageManager
        var installed = false
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent, which leaves
            // installed false.
            pm.getPackageInfo("com.android.chrome", 0)
            installed = true
        } catch (e: PackageManager.NameNotFoundException) {
            // Chrome is not installed
        }
        return installed
    }
}
