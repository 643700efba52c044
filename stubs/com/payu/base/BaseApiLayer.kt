// Stand-in for the outside base library's api layer and the server behind it: it keeps the saved
// cards it is given, answers a fetch with them, deletes by card token and renders the default
// drawable as the image. Like a server reply, each answer comes later on the main thread.
package com.payu.base

import android.content.Context
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import com.payu.base.listeners.OnDeleteSavedOptionListener
import com.payu.base.listeners.OnFetchImageListener
import com.payu.base.listeners.OnFetchSavedCardsListener
import com.payu.base.models.ImageParam
import com.payu.base.models.PaymentMode
import com.payu.base.models.SavedCardOption

class BaseApiLayer(private val context: Context, savedCards: List<SavedCardOption>) {
    val savedCards = ArrayList(savedCards)
    private val handler = Handler(Looper.getMainLooper())

    fun fetchSavedCards(listener: OnFetchSavedCardsListener) {
        handler.post {
            if (savedCards.isEmpty()) listener.onFetchError("No saved cards for this user")
            else listener.onSavedCardsFetched(arrayListOf(PaymentMode(ArrayList(savedCards))))
        }
    }

    fun deleteSavedOption(option: SavedCardOption, listener: OnDeleteSavedOptionListener) {
        handler.post {
            if (savedCards.removeAll { it.cardToken == option.cardToken }) listener.onDeleteSuccess("Card deleted")
            else listener.onDeleteError("Card not found")
        }
    }

    fun getImageForPaymentOption(imageParam: ImageParam, listener: OnFetchImageListener) {
        handler.post {
            listener.onImageGenerated(BitmapFactory.decodeResource(context.resources, imageParam.defaultDrawable))
        }
    }
}
