/*
 * Builds a SavedCardsViewModel from the given application and args for any requested class;
 * because the cast is unchecked, it fits only requests for SavedCardsViewModel.
 */
package com.payu.ui.viewmodel

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.payu.base.models.PaymentMode

class SavedCardsViewModelFactory(
    private val application: Application,
    private val args: HashMap<String, ArrayList<PaymentMode>>
) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        SavedCardsViewModel(application, args) as T
}
