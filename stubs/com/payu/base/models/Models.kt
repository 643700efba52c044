// Stand-in for the outside base library's models, written from what this module calls.
package com.payu.base.models

import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable

enum class CardScheme { VISA, MASTERCARD, AMEX }

enum class CardType(val typeName: String) { CC("Credit card"), DC("Debit card") }

class CardBinInfo(val cardScheme: CardScheme?, val cardType: CardType?) : Serializable

class SavedCardOption(
    val cardNumber: String?,
    val cardName: String?,
    val cardToken: String?,
    val bankName: String?,
    val cardBinInfo: CardBinInfo?
) : Serializable

/** The saved card options of one payment mode. */
class PaymentMode(val savedCardOptions: ArrayList<SavedCardOption>) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeSerializable(savedCardOptions)

    companion object CREATOR : Parcelable.Creator<PaymentMode> {
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        override fun createFromParcel(source: Parcel) =
            PaymentMode(source.readSerializable() as ArrayList<SavedCardOption>)

        override fun newArray(size: Int) = arrayOfNulls<PaymentMode>(size)
    }
}

class ImageParam(val option: SavedCardOption, val flag: Boolean, val defaultDrawable: Int)
