/*
 * Holds a LiqPay public and private key pair so that it can be passed through an Android Parcel.
 * writeToParcel and CREATOR must write and read the two strings in the same order.
 */
package com.galmevio.shifu.data.net.api.firebaseAPI.responces

import android.os.Parcel
import android.os.Parcelable

class CardPaymentSystem {

    data class LiqPay(val publicKey: String,
                      val privateKey: String
    ) : Parcelable {

        override fun describeContents(): Int {
            return 0
        }

        /**
         * The public key goes first and the private key second. createFromParcel reads them back
         * in that order, so swapping either side swaps the keys.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(publicKey)
            parcel.writeString(privateKey)
        }

        companion object {

            @JvmField
            val CREATOR: Parcelable.Creator<LiqPay> = object : Parcelable.Creator<LiqPay> {

                override fun createFromParcel(`in`: Parcel): LiqPay {
                    // The `!!` operators throw if a key was written as null, because the
                    // constructor takes non-null strings.
                    return LiqPay(`in`.readString()!!, `in`.readString()!!)
                }

                override fun newArray(size: Int): Array<LiqPay?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }
}
