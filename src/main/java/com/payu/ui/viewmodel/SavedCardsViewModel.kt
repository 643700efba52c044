/*
 * Turns a list of payment modes into one flat LinkedList of saved cards and publishes its state
 * through LiveData for the screen to observe. Cards come from the constructor's args at once, or
 * later from loadCards, and both paths go through takeCards. setCardsView and toggleViewMore
 * derive the shown slice and its label from the expanded flag. removeCardFromList keeps the flat
 * list and the payment modes in step. As the delete listener, it reports each successful delete
 * together with selectedCard.
 */
package com.payu.ui.viewmodel

import android.app.Application
import android.content.res.Resources
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.payu.base.listeners.OnDeleteSavedOptionListener
import com.payu.base.listeners.OnFetchSavedCardsListener
import com.payu.base.models.PaymentMode
import com.payu.base.models.SavedCardOption
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import java.util.LinkedList

/**
 * The saved cards of one screen, from the "PayUSavedCards" list of its args or, in manage mode,
 * from the api layer. The list shows its first 2 cards while collapsed and all of them expanded.
 */
class SavedCardsViewModel(
    application: Application,
    args: HashMap<String, ArrayList<PaymentMode>>
) : AndroidViewModel(application), OnDeleteSavedOptionListener {

    val resources: Resources = application.resources
    var savedCardList: ArrayList<PaymentMode>? = null
    var selectedCard: SavedCardOption? = null
    var selectedCardToken: String? = null
    var tenure: String? = null
    /**
     * Holds every payment mode's cards in order; takeCards replaces it as a whole, and only
     * removeCardFromList shortens it.
     */
    private var savedCards = LinkedList<SavedCardOption>()
    /**
     * Starts false, so the first setCardsView shows at most 2 cards.
     */
    private var expanded = false

    val showProgress = MutableLiveData<Boolean>()
    val showTransparent = MutableLiveData<Boolean>()
    val showManageOptions = MutableLiveData<Boolean>()
    val showAddCard = MutableLiveData<Boolean>()
    val showSiSummary = MutableLiveData<Boolean>()
    val showDeleteSheet = MutableLiveData<Boolean>()
    val deleteResult = MutableLiveData<Pair<SavedCardOption?, String?>>()
    val deleteLoading = MutableLiveData<Boolean>()
    val cardsError = MutableLiveData<String>()
    val savedCardsHeader = MutableLiveData<String>()
    val viewMore = MutableLiveData<String>()
    val viewMoreVisible = MutableLiveData<Boolean>()
    val savedCardsLoaded = MutableLiveData<LinkedList<SavedCardOption>>()
    val cardsReady = MutableLiveData<Boolean>()
    val cardsCount = MutableLiveData<Int>()
    val cardsSize = MutableLiveData<Int>()
    val addNewCardText = MutableLiveData<String>()
    val addCardVisible = MutableLiveData<Boolean>()

    init {
        // Without that key nothing is published, and the list stays empty until loadCards answers.
        args["PayUSavedCards"]?.let { takeCards(it) }
    }

    private fun takeCards(cards: ArrayList<PaymentMode>) {
        savedCardList = cards
        // Example: modes holding [A, B] and [C] give [A, B, C], so cardsSize is 3.
        savedCards = cards.flatMapTo(LinkedList()) { it.savedCardOptions }
        cardsSize.value = savedCards.size
        cardsReady.value = true
    }

    /**
     * The answer comes later. Progress goes off before the cards or the error are published.
     */
    fun loadCards() {
        SdkUiInitializer.apiLayer?.fetchSavedCards(object : OnFetchSavedCardsListener {
            override fun onSavedCardsFetched(savedCards: ArrayList<PaymentMode>) {
                showProgress.value = false
                takeCards(savedCards)
            }

            override fun onFetchError(message: String) {
                showProgress.value = false
                cardsError.value = message
            }
        })
    }

    fun setCardsView() {
        savedCardsHeader.value = resources.getString(R.string.payu_saved_cards)
        // Publishes a fresh copy, so observers never hold the list that removeCardFromList
        // changes; with 3 cards, the collapsed view gets the first 2 and the expanded view gets
        // all 3.
        savedCardsLoaded.value = LinkedList(if (expanded) savedCards else savedCards.take(2))
        viewMore.value = resources.getString(
            if (expanded) R.string.payu_view_less else R.string.payu_view_more_cards
        )
    }

    /**
     * [shownText] is the label shown now: "view more" expands the list, any other collapses it.
     */
    fun toggleViewMore(shownText: String) {
        expanded = shownText == resources.getString(R.string.payu_view_more_cards)
        setCardsView()
    }

    fun updateViewMoreVisibility(count: Int) {
        // Example: a count of 2 gives false, 3 gives true.
        viewMoreVisible.value = count > 2
    }

    /**
     * The card's index by token, or -1 (RecyclerView.NO_POSITION) when it is not in the list.
     */
    fun getCardPosition(card: SavedCardOption) =
        savedCards.indexOfFirst { it.cardToken == card.cardToken }

    /**
     * position must lie in 0 until size, because removeAt throws otherwise, including for the -1
     * that getCardPosition returns. Removing by token from savedCardList changes the same lists
     * that came from args or the fetch.
     */
    fun removeCardFromList(position: Int) {
        val card = savedCards.removeAt(position)
        savedCardList?.forEach { mode ->
            mode.savedCardOptions.removeAll { it.cardToken == card.cardToken }
        }
        cardsCount.value = savedCards.size
        cardsSize.value = savedCards.size
    }

    override fun onDeleteSuccess(message: String) {
        deleteLoading.value = false
        // Pairs the message with whatever selectedCard holds when the answer arrives, so
        // selectedCard must be set before the delete starts.
        deleteResult.value = Pair(selectedCard, message)
    }

    override fun onDeleteError(message: String) {
        deleteLoading.value = false
    }
}
