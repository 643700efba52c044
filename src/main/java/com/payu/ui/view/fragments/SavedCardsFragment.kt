/*
 * Shows a list of saved cards, lets the user expand or collapse it, open a manage screen, add a
 * new card, and delete a card after confirming in a bottom sheet. Arguments read in onCreate
 * choose the mode. onCreateView builds a fragment-scoped SavedCardsViewModel from the card list
 * and an activity-scoped SharedCardsViewModel that carries navigation events, then wires one small
 * observer class to each LiveData, and each observer updates one view or dialog. Deletion runs in
 * order: a request to show the sheet stores the selected card and its position, the sheet is bound
 * from that card, the confirm tap starts the delete, and the delete result removes the card from
 * the list and shows a success dialog. Dialog, progress and snackbar state sit in
 * ConnectivityDialogHelper's global fields, so this fragment resets them when its view and the
 * fragment itself are destroyed.
 */
package com.payu.ui.view.fragments

import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.payu.base.listeners.OnFetchImageListener
import com.payu.base.models.CardScheme
import com.payu.base.models.ImageParam
import com.payu.base.models.PaymentMode
import com.payu.base.models.SavedCardOption
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.adapters.SavedCardsAdapter
import com.payu.ui.model.managers.NetworkManager
import com.payu.ui.model.models.NavigationEvent
import com.payu.ui.model.utils.AnalyticsTracker
import com.payu.ui.model.utils.ConnectivityDialogHelper
import com.payu.ui.model.widgets.RoundedCornerBottomSheet
import com.payu.ui.viewmodel.SavedCardsViewModel
import com.payu.ui.viewmodel.SavedCardsViewModelFactory
import com.payu.ui.viewmodel.SharedCardsViewModel
import java.util.LinkedList

/**
 * Implements the bottom sheet callback and the adapter's action listener, so both the sheet and
 * the card list call back into this fragment.
 */
class SavedCardsFragment : Fragment(), View.OnClickListener,
    RoundedCornerBottomSheet.BottomSheetCallback, SavedCardsAdapter.SavedCardActionListener {

    var sharedViewModel: SharedCardsViewModel? = null
    var viewModel: SavedCardsViewModel? = null
    var savedCardsList: RecyclerView? = null
    var savedCardsAdapter: SavedCardsAdapter? = null
    var transparentLayout: RelativeLayout? = null
    var savedCardText: TextView? = null
    var viewMoreCardsLayout: RelativeLayout? = null
    var viewMoreCardsText: TextView? = null
    var manageButton: TextView? = null
    var siSummaryTitle: TextView? = null
    var siSummaryTitleLayout: RelativeLayout? = null
    var addNewCardLayout: RelativeLayout? = null
    var manageSavedOptionsLayout: RelativeLayout? = null
    var savedCardsHeaderLayout: RelativeLayout? = null
    /**
     * When true the add-new-card row stays hidden; it is passed on unchanged to the manage screen
     * opened from onClick.
     */
    var shouldHideAddCard = false
    var deleteBottomSheet: RoundedCornerBottomSheet? = null
    var globalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null
    /**
     * True for the manage screen opened through the manage button; that screen loads cards itself
     * and hides the add-new-card row.
     */
    var shouldShowManageCards: Boolean = false
    /**
     * Which flow opened the screen; only "Cards" and "Sodexo" change the add-card label and
     * visibility below, and any other value leaves them as the view model has them.
     */
    var initiatedFrom: String = "Cards"
    var accessSavedOptionText: TextView?= null
    /**
     * Adapter position of the card being deleted, or null before any delete starts;
     * DeleteResultObserver reads it when the result arrives.
     */
    var selectedPosition: Int? = null
    /**
     * Cards handed in under the "PayUSavedCards" argument; stays empty when the argument is
     * missing, and is passed to the view model factory.
     */
    var savedCards: ArrayList<PaymentMode> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Arguments are optional; with none, the field defaults above stay in place.
        arguments?.run {
            val cards = getParcelableArrayList<PaymentMode>("PayUSavedCards")
            shouldHideAddCard = getBoolean(SHOULD_HIDE_ADD_CARD)
            // Checked with get first so a missing key keeps the default "Cards" instead of
            // becoming the text "null" through toString.
            if (get(KEY_INITIATED_FROM) != null) {
                initiatedFrom =
                    getString(KEY_INITIATED_FROM).toString()
            }
            activity?.let {
                // The event name is built from the flow, e.g. "initiated_from_Sodexo".
                AnalyticsTracker.trackEvent(
                    it.applicationContext,
                    "initiated_from_$initiatedFrom",
                    false
                )
            }
            shouldShowManageCards = getBoolean(KEY_SHOULD_SHOW_MANAGE_CARDS)
            if (cards != null) {
                savedCards = cards
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_card, container, false)

        savedCardsList = view.findViewById(R.id.rcvSavedCards)
        transparentLayout = view.findViewById(R.id.rvTransparent)
        viewMoreCardsLayout = view.findViewById(R.id.viewMoreCards)
        manageButton = view.findViewById(R.id.tvManage)
        viewMoreCardsText = view.findViewById(R.id.viewMoreCardsText)
        addNewCardLayout = view.findViewById(R.id.rlHeaderAddNewCard)
        manageSavedOptionsLayout = view.findViewById(R.id.rlManageSavedOptions)
        savedCardsHeaderLayout = view.findViewById(R.id.rlSavedCardsHeader)
        savedCardText = view.findViewById(R.id.tvSavedCardTxt)
        siSummaryTitle = view.findViewById(R.id.tv_si_summary_title)
        siSummaryTitleLayout = view.findViewById(R.id.tv_si_summary_title_layout)
        accessSavedOptionText = view.findViewById(R.id.tvAccessSavedOption)
        manageButton?.setOnClickListener(this)

        activity?.let {
            if (!it.isFinishing && !it.isDestroyed) {
                // Scoped to the activity, so every fragment in that activity gets the same
                // instance; this fragment posts its navigation events on it.
                sharedViewModel = activity?.run {
                    ViewModelProvider(this).get(SharedCardsViewModel::class.java)
                } ?: throw Exception("Invalid Activity")
                val args = HashMap<String, ArrayList<PaymentMode>>()
                args.put("PayUSavedCards", savedCards)
                // Scoped to this fragment and built by the factory from the card list keyed
                // "PayUSavedCards".
                viewModel = ViewModelProvider(
                    this, SavedCardsViewModelFactory(
                        this@SavedCardsFragment.activity!!.application,
                        args
                    )
                ).get(SavedCardsViewModel::class.java)
                // The manage screen fetches cards itself and starts in the loading state; LiveData
                // hands these values to the observers below only once the fragment is started.
                if (shouldShowManageCards) {
                    viewModel?.loadCards()
                    viewModel?.showProgress?.value = true
                    viewModel?.showTransparent?.value = true
                    viewModel?.showManageOptions?.value = true
                    viewModel?.showAddCard?.value = true
                }
            }
        }


        transparentLayout?.viewTreeObserver?.addOnGlobalLayoutListener(
            TransparentLayoutListener()
        )

        // Observers tied to the fragment itself stay registered until it is destroyed, while those
        // tied to viewLifecycleOwner are removed together with the view.
        viewModel?.showProgress?.observe(this,
            ProgressObserver()
        )
        viewModel?.showTransparent?.observe(this,
            TransparentObserver()
        )
        viewModel?.showAddCard?.observe(this,
            AddCardObserver()
        )
        viewModel?.showManageOptions?.observe(this,
            ManageOptionsObserver()
        )
        viewModel?.showSiSummary?.observe(viewLifecycleOwner,
            SiSummaryObserver()
        )

        viewModel?.showDeleteSheet?.observe(viewLifecycleOwner,
            DeleteSheetObserver()
        )

        viewModel?.deleteResult?.observe(this,
            DeleteResultObserver()
        )
        viewModel?.deleteLoading?.observe(this,
            DeleteLoadingObserver()
        )
        viewModel?.cardsError?.observe(this,
            CardsErrorObserver()
        )
        viewModel?.savedCardsHeader?.observe(this,
            SavedCardsHeaderObserver()
        )
        viewModel?.viewMore?.observe(this,
            ViewMoreObserver()
        )
        viewModel?.savedCardsLoaded?.observe(this,
            CardsLoadedObserver()
        )
        viewModel?.cardsReady?.observe(this,
            CardsReadyObserver()
        )
        viewModel?.cardsCount?.observe(this,
            CardsCountObserver()
        )
        viewModel?.cardsSize?.observe(this,
            CardsSizeObserver()
        )
        viewModel?.addNewCardText?.observe(this,
            AddNewCardTextObserver()
        )
        viewModel?.addCardVisible?.observe(this,
            AddCardVisibleObserver()
        )
        viewModel?.viewMoreVisible?.observe(this,
            ViewMoreVisibleObserver()
        )
        sharedViewModel?.shareResult?.observe(viewLifecycleOwner, NavigationObserver())

        // The chosen label reaches accessSavedOptionText through AddNewCardTextObserver.
        viewModel?.let {
            when(initiatedFrom) {
                "Cards" -> it.addNewCardText.value = it.resources.getString(R.string.payu_add_new_card_small)
                "Sodexo" -> it.addNewCardText.value = it.resources.getString(R.string.payu_add_new_sodexo_card_small)

            }
        }


        // addCardVisible drives accessSavedOptionText through AddCardVisibleObserver, while
        // showAddCard drives the add-new-card row.
        viewModel?.let {
            when(initiatedFrom) {
                "Cards" -> it.addCardVisible.value = true
                "Sodexo" -> it.addCardVisible.value = false
            }
        }

        viewMoreCardsLayout?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                activity?.let {
                    if (!it.isFinishing) {
                        // The label on screen picks the analytics name: the view-more string logs
                        // "View More", and any other text logs "View less".
                        val text = "${viewMoreCardsText?.text}"
                        val data = if (text == it.applicationContext.getString(R.string.payu_view_more_cards))
                            "View More"
                        else
                            "View less"
                        AnalyticsTracker.trackEvent(
                            it.applicationContext,
                            data,
                            shouldShowManageCards
                        )
                    }
                }
                // The view model receives the current label and decides the new expanded or
                // collapsed state from it.
                viewModel?.toggleViewMore("${viewMoreCardsText?.text}")
            }
        })

        addNewCardLayout?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                activity?.let {
                    if (!it.isFinishing) {
                        AnalyticsTracker.trackEvent(
                            it.applicationContext,
                            "Add Card",
                            false
                        )
                    }
                }
                // Navigation goes through the shared view model, and the add-card screen receives
                // initiatedFrom under KEY_INITIATED_FROM.
                sharedViewModel?.navigationEvent?.value = NavigationEvent().apply {
                    fragment = AddNewCardFragment().apply {
                        arguments = Bundle().apply {
                            putSerializable(
                                KEY_INITIATED_FROM,
                                this@SavedCardsFragment.initiatedFrom
                            )
                        }
                    }
                }
            }
        })
        // The row shows only in the normal list when adding is allowed; e.g. shouldHideAddCard
        // false with shouldShowManageCards true gives GONE.
        if (!shouldHideAddCard && !shouldShowManageCards) {
            addNewCardLayout?.visibility = View.VISIBLE
        } else {
            addNewCardLayout?.visibility = View.GONE
        }

        activity?.let {
            if (!it.isFinishing && !it.isDestroyed) {
                // The adapter starts with an empty list that CardsLoadedObserver fills later;
                // sharedViewModel!! relies on it having been set above under the same activity
                // check.
                savedCardsList?.layoutManager =
                    LinearLayoutManager(it)
                savedCardsAdapter =
                    SavedCardsAdapter(context, sharedViewModel!!, this,
                        ArrayList(), false
                    )
                savedCardsList?.adapter = savedCardsAdapter
            }
        }
        return view
    }

    private inner class AddNewCardTextObserver : Observer<String?> {
        override fun onChanged(value: String?) {
            if (!value.isNullOrEmpty()) {
                accessSavedOptionText?.text = value
            }
        }

    }

    /**
     * Only the manage text registers this listener. A tap opens another SavedCardsFragment in
     * manage mode, passing the view model's current card list and the same hide-add-card flag.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tvManage -> {
                activity?.let {
                    if (!it.isFinishing)
                        AnalyticsTracker.trackEvent(
                            it.applicationContext,
                            "Manage",
                            false
                        )
                }
                sharedViewModel?.navigationEvent?.value = NavigationEvent()
                    .apply {
                        fragment =
                            SavedCardsFragment().apply {
                                arguments = Bundle().apply {
                                    putParcelableArrayList(
                                        "PayUSavedCards",
                                        this@SavedCardsFragment.viewModel?.savedCardList
                                    )
                                    putBoolean(
                                        SHOULD_HIDE_ADD_CARD,
                                        this@SavedCardsFragment.shouldHideAddCard
                                    )
                                    putBoolean(
                                        KEY_SHOULD_SHOW_MANAGE_CARDS,
                                        true
                                    )
                                }
                            }
                    }
            }
        }
    }

    /**
     * The return inside the inline let exits onChanged. Events are dropped while the activity is
     * finishing or destroyed, but are still forwarded when there is no activity at all. A forwarded
     * result is cleared to null, which is skipped, so the observer added when the view is created
     * again does not replay it.
     */
    private inner class NavigationObserver : Observer<NavigationEvent?> {
        override fun onChanged(event: NavigationEvent?) {
            event ?: return
            activity?.let { activity ->
                if (activity.isFinishing || activity.isDestroyed)
                    return
            }
            sharedViewModel?.navigationEvent?.value = event
            sharedViewModel?.shareResult?.value = null
        }
    }

    private inner class DeleteResultObserver :
        Observer<Pair<SavedCardOption?, String?>?> {
        /**
         * A result is handled once: it is cleared to null, which is skipped, so an observer added
         * when the view is created again does not replay it. The sheet and open dialogs are
         * dismissed first, so the success dialog below is the only one left on screen. The card is
         * removed only when a position was recorded and it is not NO_POSITION.
         */
        override fun onChanged(result: Pair<SavedCardOption?, String?>?) {
            result ?: return
            viewModel?.deleteResult?.value = null
            deleteBottomSheet?.dismiss()

            ConnectivityDialogHelper.dismissAll()

            if (!shouldShowManageCards) {
                addNewCardLayout?.visibility = View.VISIBLE
            }
            siSummaryTitle?.visibility = View.VISIBLE

            selectedPosition?.let {
                if (it != RecyclerView.NO_POSITION) {
                    viewModel?.removeCardFromList(it)
                    viewModel?.setCardsView()
                }
            }
            activity?.let { ctx ->
                val msg = "${result.first?.cardName} has been deleted"
                ConnectivityDialogHelper.showDialog(
                    ctx,
                    getString(R.string.payu_success),
                    msg, getString(R.string.payu_ok_text)
                ) { dialog, _ ->
                    dialog.dismiss()
                }
            }

            // If the list is expanded, toggling with the current label collapses it after the
            // removal.
            if (viewMoreCardsText?.text == resources.getString(R.string.payu_view_less)) {
                viewModel?.toggleViewMore("${viewMoreCardsText?.text}")
            }

        }
    }

    /**
     * True shows a progress dialog unless the activity is finishing; false or null dismisses it.
     */
    private inner class DeleteLoadingObserver : Observer<Boolean?> {
        override fun onChanged(loading: Boolean?) {
            if (loading == true) {
                activity?.let {
                    if (!it.isFinishing) {
                        ConnectivityDialogHelper.showProgressDialog(it, null)
                    }
                }
            } else {
                ConnectivityDialogHelper.dismissProgress()
            }
        }
    }

    /**
     * Updates run on the UI thread and are skipped once the activity is going away. While loading,
     * the list, manage button and add-new-card row are hidden; when loading ends only the list is
     * shown again and the two header backgrounds are reset.
     */
    private inner class ProgressObserver : Observer<Boolean?> {
        override fun onChanged(loading: Boolean?) {
            activity?.let { context ->
                if (!context.isDestroyed && !context.isFinishing) {
                    context.runOnUiThread {
                        if (loading == true) {
                            manageButton?.visibility = View.GONE
                            savedCardsList?.visibility = View.GONE
                            addNewCardLayout?.visibility = View.GONE
                        } else {
                            savedCardsList?.visibility = View.VISIBLE
                            manageSavedOptionsLayout?.setBackgroundResource(Color.TRANSPARENT)
                            savedCardsHeaderLayout?.setBackgroundResource(Color.TRANSPARENT)
                        }
                    }
                }
            }
        }
    }

    /**
     * A null value counts as false, so the overlay is shown.
     */
    private inner class TransparentObserver : Observer<Boolean?> {
        override fun onChanged(value: Boolean?) {
            activity?.let { context ->
                if (!context.isDestroyed && !context.isFinishing) {
                    context.runOnUiThread {
                        // Hide the transparent layout while loading
                        transparentLayout?.visibility = if (value == true)
                            View.GONE
                        else
                            View.VISIBLE
                    }
                }
            }
        }
    }

    /**
     * Drives the add-new-card row; null hides it.
     */
    private inner class AddCardObserver : Observer<Boolean?> {
        override fun onChanged(visible: Boolean?) {
            this@SavedCardsFragment.addNewCardLayout?.visibility = if (visible == true)
                View.VISIBLE
            else
                View.GONE
        }
    }

    private inner class ViewMoreVisibleObserver : Observer<Boolean?> {
        override fun onChanged(visible: Boolean?) {
            viewMoreCardsLayout?.visibility = if (visible == true)
                View.VISIBLE
            else
                View.GONE
        }
    }

    private inner class AddCardVisibleObserver : Observer<Boolean?> {
        override fun onChanged(visible: Boolean?) {
            accessSavedOptionText?.visibility = if (visible == true)
                View.VISIBLE
            else
                View.GONE
        }
    }

    private inner class ManageOptionsObserver : Observer<Boolean?> {
        override fun onChanged(visible: Boolean?) {
            manageSavedOptionsLayout?.visibility = if (visible == true)
                View.VISIBLE
            else
                View.GONE
        }
    }

    /**
     * Shows or hides the summary title and its container together; null hides both.
     */
    private inner class SiSummaryObserver : Observer<Boolean?> {
        override fun onChanged(visible: Boolean?) {
            siSummaryTitle?.visibility = if (visible == true)
                View.VISIBLE
            else
                View.GONE
            siSummaryTitleLayout?.visibility = if (visible == true)
                View.VISIBLE
            else
                View.GONE
        }
    }

    /**
     * A value is handled once: it is cleared to null, which is skipped, so an observer added when
     * the view is created again does not reopen the sheet. Otherwise the value is ignored. The
     * selected card drives the sheet, and a card that cannot be found is passed as NO_POSITION.
     */
    private inner class DeleteSheetObserver : Observer<Boolean?> {
        override fun onChanged(show: Boolean?) {
            show ?: return
            viewModel?.showDeleteSheet?.value = null
            viewModel?.selectedCard?.let { deleteCard ->
                selectedPosition = viewModel?.getCardPosition(deleteCard)
                deleteCard?.let { card ->
                    showDeleteConfirmation(selectedPosition ?: RecyclerView.NO_POSITION, card)
                }
            }
        }

    }

    /**
     * Any non-null error hides the list and shows a long toast with the no-saved-card text and the
     * error on a second line.
     */
    private inner class CardsErrorObserver : Observer<String?> {
        override fun onChanged(error: String?) {
            error?.let {
                savedCardsList?.visibility = View.GONE
                activity?.let { context ->
                    if (!context.isFinishing)
                        Toast.makeText(
                            context.applicationContext,
                            "${viewModel?.resources?.getString(R.string.payu_no_saved_card)} \n${it}",
                            Toast.LENGTH_LONG
                        ).show()
                }
            }
        }

    }

    /**
     * A null or empty header keeps the text already shown.
     */
    private inner class SavedCardsHeaderObserver : Observer<String?> {
        override fun onChanged(value: String?) {
            if (!value.isNullOrEmpty()) {
                savedCardText?.text = value
            }
        }
    }

    /**
     * Only null is skipped; an empty label is still applied.
     */
    private inner class ViewMoreObserver : Observer<String?> {
        override fun onChanged(text: String?) {
            text?.let {
                viewMoreCardsText?.text = it
            }
        }
    }

    /**
     * Replaces the adapter's content with the loaded list, passing the view model's tenure value
     * along with it.
     */
    private inner class CardsLoadedObserver : Observer<LinkedList<SavedCardOption>?> {
        override fun onChanged(cards: LinkedList<SavedCardOption>?) {
            cards?.let {
                savedCardsAdapter?.setSavedCardAdapter(
                    it, viewModel?.tenure
                )
            }
        }
    }

    /**
     * Any non-null value, true or false, rebuilds the card view.
     */
    private inner class CardsReadyObserver : Observer<Boolean?> {
        override fun onChanged(ready: Boolean?) {
            ready?.let {
                viewModel?.setCardsView()
            }
        }
    }

    /**
     * If the count differs from the current cardsSize, the list is first toggled using the current
     * label; e.g. cardsSize 5 and count 4 toggles, then visibility is updated for 4. A null count
     * counts as 0.
     */
    private inner class CardsCountObserver : Observer<Int?> {
        override fun onChanged(count: Int?) {
            if (viewModel?.cardsSize?.value != count) {
                viewModel?.toggleViewMore("${viewMoreCardsText?.text}")
            }
            viewModel?.updateViewMoreVisibility(count ?: 0)
        }
    }

    private inner class CardsSizeObserver : Observer<Int?> {
        override fun onChanged(size: Int?) {
            viewModel?.updateViewMoreVisibility(size ?: 0)
        }

    }

    /**
     * Removes itself on the first global layout pass and does nothing else, so it runs once for
     * each view it is added to.
     */
    private inner class TransparentLayoutListener : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            transparentLayout?.let {
                it.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        }
    }

    /**
     * Handles the confirm tap in the delete sheet; of the constructor parameters only the bottom
     * sheet is kept.
     */
    private inner class DeleteConfirmClickListener(
        cardNumber: TextView?, bankName: TextView?,
        cardScheme: TextView?, issuerIcon: ImageView?, yesText: TextView?,
        bottomSheet: RoundedCornerBottomSheet, noText: Button?
    ) : View.OnClickListener {

        private val bottomSheet: RoundedCornerBottomSheet? = bottomSheet

        override fun onClick(view: View?) {
            activity?.let {
                if (!it.isFinishing)
                    AnalyticsTracker.trackActionEvent(
                        it.applicationContext,
                        "Yes", "Delete Card"
                    )
            }
            // The fragment must be attached, because context!! throws otherwise.
            if (ConnectivityDialogHelper.isNetworkAvailable(context!!)) {
                ConnectivityDialogHelper.dismissAll()
                // Setting deleteLoading to true shows the progress dialog through
                // DeleteLoadingObserver; the card is the one stored in selectedCard by
                // showDeleteConfirmation, and the view model is handed to the API layer with it.
                viewModel?.let { model ->
                    model.deleteLoading.value = true
                    model.selectedCard?.let { card ->
                        SdkUiInitializer.apiLayer?.deleteSavedOption(card, model)
                    }
                }
            } else {
                // When offline, the sheet closes, a connectivity receiver is registered on the
                // application context and stored in NetworkManager, and a no-internet snackbar is
                // shown.
                bottomSheet?.dismiss()
                val applicationContext = context!!.applicationContext
                val receiver = NetworkManager.ConnectivityReceiver()
                NetworkManager.connectivityReceiver = receiver
                applicationContext?.registerReceiver(
                    receiver,
                    IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION)
                )
                ConnectivityDialogHelper.showSnackbar(
                    resources.getString(R.string.payu_no_internet_connection),
                    R.drawable.payu_no_internet, activity
                )
            }
        }

    }

    /**
     * Fills the sheet from the view model's selected card; with no card selected it returns early
     * and leaves the views unfilled.
     */
    override fun bindDeleteSheetView(view: View, bottomSheet: RoundedCornerBottomSheet) {
        val ivCardIssuerIcon = view.findViewById<ImageView>(R.id.ivCardIssuerIcon)
        val tvBankName = view.findViewById<TextView>(R.id.tvBankName)
        val tvCardType = view.findViewById<TextView>(R.id.tvCardScheme)
        val tvCardNumber = view.findViewById<TextView>(R.id.tvCardNumber)
        val tvYes = view.findViewById<TextView>(R.id.tvYes)
        val btnNo = view.findViewById<Button>(R.id.btnNo)
        val selectedCard = viewModel?.selectedCard ?: return
        var maskedCardNumber = selectedCard.cardNumber
        // AMEX numbers are grouped 4-6-rest, e.g. "123456789012345" gives "1234 567890 12345".
        // Other known schemes get a space after every four characters unless that group ends the
        // string, e.g. "1234567812345678" gives "1234 5678 1234 5678".
        when (selectedCard.cardBinInfo?.cardScheme) {
            CardScheme.AMEX -> {
                maskedCardNumber =
                    "${maskedCardNumber?.substring(0, 4)} ${maskedCardNumber?.substring(4, 10)} ${
                        maskedCardNumber?.substring(
                            10
                        )
                    }"
            }
            // Without a known scheme the number is shown as stored
            null -> {}
            else -> maskedCardNumber = maskedCardNumber?.replace(Regex("....(?!$)"), "$0 ")
        }
        tvCardNumber.text = maskedCardNumber
        // A null, empty or all-whitespace bank name hides the label instead of showing it.
        if (selectedCard.bankName?.trim()?.isNotEmpty() == true)
            tvBankName.text = selectedCard.bankName
        else
            tvBankName.visibility = View.GONE
        tvCardType.text = selectedCard.cardBinInfo?.cardType?.typeName

        tvCardType.visibility = View.VISIBLE
        // The issuer icon is fetched through the API layer with a placeholder drawable, and the
        // listener sets the bitmap once it is generated.
        val imageParams = ImageParam(
            selectedCard,
            true,
            R.drawable.payu_cards_placeholder
        )
        SdkUiInitializer.apiLayer?.getImageForPaymentOption(imageParams, object :
            OnFetchImageListener {
            override fun onImageGenerated(bitmap: Bitmap) {
                ivCardIssuerIcon.setImageBitmap(bitmap)
            }

        })

        tvYes.setOnClickListener(
            DeleteConfirmClickListener(
                tvCardNumber,
                tvBankName,
                tvCardType,
                ivCardIssuerIcon,
                tvYes,
                bottomSheet,
                btnNo
            )
        )
        // No logs an analytics event and dismisses the sheet held in deleteBottomSheet.
        btnNo.setOnClickListener {
            activity?.let {
                if (!it.isFinishing)
                    AnalyticsTracker.trackActionEvent(
                        it.applicationContext,
                        "No", "Delete Card"
                    )
            }
            deleteBottomSheet?.dismiss()
        }

    }

    /**
     * Nothing happens on cancel; the stored selection stays until the next delete starts.
     */
    override fun onDeleteCancelled() {
    }

    /**
     * Shows the delete sheet only while the activity is alive and registers this fragment as its
     * callback. The position and card are recorded in every case; bindDeleteSheetView, the confirm
     * tap and the delete result all read them.
     */
    override fun showDeleteConfirmation(deleteIndex: Int, savedCardOption: SavedCardOption) {
        activity?.let {
            if (!it.isFinishing && !it.isDestroyed) {
                deleteBottomSheet = RoundedCornerBottomSheet().apply {
                    arguments = Bundle().apply {
                        putInt("layoutId", R.layout.layout_delete_saved_option)
                    }
                    show(
                        this@SavedCardsFragment.activity!!.supportFragmentManager,
                        "savedCardBottomSheet"
                    )
                    setCallback(this@SavedCardsFragment)
                }
            }
        }

        selectedPosition = deleteIndex
        viewModel?.selectedCard = savedCardOption
        viewModel?.selectedCardToken = savedCardOption.cardToken
    }

    /**
     * Resets the helper's global snackbar and progress counters.
     */
    override fun onDestroy() {
        super.onDestroy()
        ConnectivityDialogHelper.snackbarCount = 0
        ConnectivityDialogHelper.progressCount = 0
    }

    /**
     * Helper dialogs still on screen are dismissed and their global references cleared; a snackbar
     * or dialog that is not showing keeps its reference.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        if (ConnectivityDialogHelper.snackbar != null) {
            if (ConnectivityDialogHelper.snackbar?.isShown == true) {
                ConnectivityDialogHelper.snackbar?.dismiss()
                ConnectivityDialogHelper.snackbar = null
                ConnectivityDialogHelper.snackbarMessage = null
                ConnectivityDialogHelper.snackbarAction = null
            }
        }
        if (ConnectivityDialogHelper.progressDialog != null) {
            if (ConnectivityDialogHelper.progressDialog?.isShowing == true) {
                ConnectivityDialogHelper.progressDialog?.dismiss()
                ConnectivityDialogHelper.progressDialog = null
            }
        }
    }

    /**
     * Argument keys read in onCreate; KEY_INITIATED_FROM is also put into the add-card screen's
     * arguments, and the other two into the manage screen's.
     */
    companion object {

        internal const val SHOULD_HIDE_ADD_CARD = "should_hide_add_card"
        internal const val KEY_SHOULD_SHOW_MANAGE_CARDS = "should_show_manage_cards"
        internal const val KEY_INITIATED_FROM = "initiated_from"

    }
}
