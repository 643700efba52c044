package com.payu.ui.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.payu.ui.model.models.NavigationEvent

/**
 * Scoped to the activity: navigation events for the activity to show, and share results handed on
 * to them.
 */
class SharedCardsViewModel : ViewModel() {
    /**
     * LiveData keeps the last event and hands it to each new observer.
     */
    val navigationEvent = MutableLiveData<NavigationEvent>()
    val shareResult = MutableLiveData<NavigationEvent>()
}
