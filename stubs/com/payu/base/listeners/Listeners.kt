// Stand-in for the outside base library's listeners, through which its api layer answers.
package com.payu.base.listeners

import android.graphics.Bitmap
import com.payu.base.models.PaymentMode

interface OnFetchImageListener {
    fun onImageGenerated(bitmap: Bitmap)
}

interface OnDeleteSavedOptionListener {
    fun onDeleteSuccess(message: String)
    fun onDeleteError(message: String)
}

interface OnFetchSavedCardsListener {
    fun onSavedCardsFetched(savedCards: ArrayList<PaymentMode>)
    fun onFetchError(message: String)
}
