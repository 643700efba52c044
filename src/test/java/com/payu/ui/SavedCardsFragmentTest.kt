/*
 * Robolectric tests open SavedCardsActivity through startSavedCards and check what a user would
 * see. They read the texts of shown views in depth-first order, the fragment in the content
 * container and the lines logged under "AnalyticsTracker". The api layer posts its answers to the
 * main looper, so a step that needs an answer calls idle first. A step checked before idle sees
 * the state while the request is still pending.
 */
package com.payu.ui

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import com.payu.base.BaseApiLayer
import com.payu.base.models.SavedCardOption
import com.payu.ui.model.managers.NetworkManager
import com.payu.ui.model.models.NavigationEvent
import com.payu.ui.model.utils.ConnectivityDialogHelper
import com.payu.ui.model.widgets.RoundedCornerBottomSheet
import com.payu.ui.view.activities.SavedCardsActivity
import com.payu.ui.view.fragments.AddNewCardFragment
import com.payu.ui.view.fragments.SavedCardsFragment
import com.payu.ui.viewmodel.SharedCardsViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SavedCardsFragmentTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var api: BaseApiLayer
    private lateinit var activity: SavedCardsActivity

    @Before
    fun reset() {
        // These singletons' fields outlive a test, and a counter left above 0 would keep the next
        // test's progress dialog or snackbar from showing.
        ConnectivityDialogHelper.dismissAll()
        NetworkManager.connectivityReceiver = null
    }

    /**
     * Runs the main-looper tasks due within 100 ms, which delivers the api layer's posted fetch,
     * delete and image answers.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    private fun launch(cards: ArrayList<SavedCardOption> = sampleCards(), extras: Bundle = Bundle()) {
        activity = startSavedCards(cards, extras)
        // Read after each launch, since startSavedCards puts a new api layer in place every time.
        api = SdkUiInitializer.apiLayer!!
    }

    private fun shown() = shownViews(activity.window.decorView)
    private fun texts() = shown().filterIsInstance<TextView>().map { it.text.toString() }
    private fun isShown(id: Int) = activity.findViewById<View>(id).isShown
    private fun tap(id: Int) = activity.findViewById<View>(id).performClick().also { idle() }
    private fun screen() = activity.supportFragmentManager.findFragmentById(android.R.id.content)
    private fun logged(event: String) = ShadowLog.getLogsForTag("AnalyticsTracker").any { it.msg == event }

    private fun openSheet(row: Int): View {
        // row counts only the delete buttons on screen, so with the list collapsed, row 0 is Amex
        // and row 1 is Visa.
        shown().filter { it.id == R.id.btnDelete }[row].performClick()
        idle()
        val sheet = activity.supportFragmentManager.findFragmentByTag("savedCardBottomSheet")
        return (sheet as RoundedCornerBottomSheet).requireView()
    }

    private fun sheetText(sheet: View, id: Int) = sheet.findViewById<TextView>(id).text.toString()

    @Test
    fun showsSavedCardsCollapsedToTwo() {
        launch()
        // Three cards collapse to the first two, so Mastercard is missing and "View more cards"
        // follows the second row.
        assertEquals(listOf("Saved cards", "Manage", "Add a new card", "Amex card", "378282246310005",
            "Delete", "Visa card", "4111111111111111", "Delete", "View more cards", "+ Add card"),
            texts().take(11))
        assertTrue(logged("initiated_from_Cards flag=false"))
    }

    @Test
    fun originAndFlagsDecideTheAddCardViews() {
        // Each launch replaces activity and api, so the second bundle is checked on a fresh
        // screen.
        launch(extras = Bundle().apply { putString("initiated_from", "Sodexo") })
        assertFalse(isShown(R.id.tvAccessSavedOption))
        assertTrue(isShown(R.id.rlHeaderAddNewCard))
        launch(extras = Bundle().apply { putBoolean("should_hide_add_card", true) })
        assertTrue(isShown(R.id.tvAccessSavedOption))
        assertFalse(isShown(R.id.rlHeaderAddNewCard))
    }

    @Test
    fun viewMoreExpandsAndCollapses() {
        launch()
        // Expanding shows the third card and relabels the row, so the second tap reads "View less"
        // and collapses the list again.
        tap(R.id.viewMoreCards)
        assertTrue(texts().containsAll(listOf("Mastercard", "View less")))
        assertTrue(logged("View More flag=false"))
        tap(R.id.viewMoreCards)
        assertFalse(texts().contains("Mastercard"))
        assertTrue(texts().contains("View more cards"))
        assertTrue(logged("View less flag=false"))
    }

    @Test
    fun viewMoreRowHiddenForTwoCards() {
        // With 2 cards the count is not above 2, so the row stays hidden.
        launch(ArrayList(sampleCards().take(2)))
        assertFalse(isShown(R.id.viewMoreCards))
    }

    @Test
    fun addCardOpensTheAddCardScreenAndBackReturns() {
        launch()
        tap(R.id.rlHeaderAddNewCard)
        val addCard = screen() as AddNewCardFragment
        // With no origin given, the add-card screen gets "Cards", so its title is the plain
        // add-card text.
        assertEquals("Cards", addCard.requireArguments().getString("initiated_from"))
        assertEquals("Add a new card", (addCard.requireView() as TextView).text.toString())
        assertTrue(logged("Add Card flag=false"))
        activity.onBackPressed()
        idle()
        assertTrue(screen() is SavedCardsFragment)
    }

    @Test
    fun manageLoadsTheCardsFromTheApiLayer() {
        launch()
        // executePendingTransactions applies only fragment changes, so the fetch is still
        // unanswered and the list stays hidden until idle delivers the cards.
        activity.findViewById<View>(R.id.tvManage).performClick()
        activity.supportFragmentManager.executePendingTransactions()
        assertFalse(isShown(R.id.rcvSavedCards))
        idle()
        assertTrue(isShown(R.id.rcvSavedCards))
        assertTrue(isShown(R.id.rlManageSavedOptions))
        assertTrue(isShown(R.id.rlHeaderAddNewCard))
        assertFalse(isShown(R.id.tvManage))
        assertTrue(texts().contains("Visa card"))
        assertTrue(logged("Manage flag=false"))
    }

    @Test
    fun cardsFailingToLoadShowTheError() {
        // In manage mode an empty api list makes the fetch fail, and the error shows as a long
        // toast after the "No saved cards found" line.
        launch(ArrayList(), Bundle().apply { putBoolean("should_show_manage_cards", true) })
        assertFalse(isShown(R.id.rcvSavedCards))
        assertEquals("No saved cards found \nNo saved cards for this user", ShadowToast.getTextOfLatestToast())
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().duration)
    }

    @Test
    fun shareResultsAreShownUnlessTheActivityIsFinishing() {
        // Runs twice, each time with a new activity: a finishing activity must ignore the share
        // result, while a live one shows its fragment on the back stack.
        for (finishing in listOf(true, false)) {
            launch()
            if (finishing) activity.finish()
            ViewModelProvider(activity).get(SharedCardsViewModel::class.java).shareResult.value =
                NavigationEvent().apply { fragment = AddNewCardFragment() }
            idle()
            assertEquals(!finishing, screen() is AddNewCardFragment)
        }
        // Back pops the fragment added by the second run and returns to the list.
        activity.onBackPressed()
        idle()
        assertTrue(screen() is SavedCardsFragment)
    }

    @Test
    fun yesDeletesTheCard() {
        launch()
        val sheet = openSheet(0)
        // The sheet groups an Amex number 4-6-5 and shows the bank and the type name taken from
        // the card's bin info.
        assertEquals("3782 822463 10005", sheetText(sheet, R.id.tvCardNumber))
        assertEquals("American Express Bank", sheetText(sheet, R.id.tvBankName))
        assertEquals("Credit card", sheetText(sheet, R.id.tvCardScheme))
        assertNotNull(sheet.findViewById<ImageView>(R.id.ivCardIssuerIcon).drawable)
        sheet.findViewById<View>(R.id.tvYes).performClick()
        // The progress dialog appears at once, before idle delivers the posted delete answer.
        assertTrue(ConnectivityDialogHelper.progressDialog!!.isShowing)
        idle()
        assertFalse(api.savedCards.any { it.cardName == "Amex card" })
        assertFalse(texts().contains("Amex card"))
        assertTrue(texts().containsAll(listOf("Visa card", "Mastercard")))
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("Amex card has been deleted",
            dialog.findViewById<TextView>(android.R.id.message).text.toString())
        assertTrue(logged("Delete Card: Yes"))
        // After the add-card screen and back, the list holds the two remaining cards, so the
        // view-more row is hidden, and assertSame shows that no second alert was raised.
        tap(R.id.rlHeaderAddNewCard)
        activity.onBackPressed()
        idle()
        assertTrue(texts().containsAll(listOf("Visa card", "Mastercard")))
        assertFalse(isShown(R.id.viewMoreCards))
        assertSame(dialog, ShadowDialog.getLatestDialog())
    }

    @Test
    fun noKeepsTheCard() {
        launch()
        openSheet(1).findViewById<View>(R.id.btnNo).performClick()
        idle()
        // No closes the sheet without a delete, so the api layer still holds all 3 cards.
        assertNull(activity.supportFragmentManager.findFragmentByTag("savedCardBottomSheet"))
        assertEquals(3, api.savedCards.size)
        assertTrue(texts().contains("Visa card"))
        assertTrue(logged("Delete Card: No"))
    }

    @Test
    fun failedDeleteKeepsTheCard() {
        launch()
        // An empty api list means the delete finds no token and answers with an error; the
        // progress dialog is cleared and the row stays.
        api.savedCards.clear()
        openSheet(0).findViewById<View>(R.id.tvYes).performClick()
        idle()
        assertNull(ConnectivityDialogHelper.progressDialog)
        assertTrue(texts().contains("Amex card"))
    }

    @Suppress("DEPRECATION")
    @Test
    fun offlineShowsTheSnackbarUntilTheNetworkIsBack() {
        launch()
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivity.activeNetworkInfo
        // With no active network, Yes closes the sheet, registers the receiver and shows the
        // snackbar instead of deleting.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        openSheet(0).findViewById<View>(R.id.tvYes).performClick()
        idle()
        assertNull(activity.supportFragmentManager.findFragmentByTag("savedCardBottomSheet"))
        val receiver = NetworkManager.connectivityReceiver!!
        assertTrue(shadowOf(app).registeredReceivers.any { it.broadcastReceiver === receiver })
        assertTrue(ConnectivityDialogHelper.snackbar!!.isShown)
        assertTrue(texts().contains("No internet connection"))
        assertEquals(3, api.savedCards.size)
        shadowOf(connectivity).setActiveNetworkInfo(network)
        // Restoring the network and broadcasting CONNECTIVITY_ACTION lets the receiver take the
        // snackbar away and unregister itself.
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        idle()
        assertNull(ConnectivityDialogHelper.snackbar)
        assertFalse(shadowOf(app).registeredReceivers.any { it.broadcastReceiver === receiver })
    }

    @Test
    fun sheetGroupsNumbersByScheme() {
        // This card has no bin info and a blank bank name, so its number is shown ungrouped and
        // the bank row is hidden, while Visa is grouped 4-4-4-4.
        val unknown = SavedCardOption("6011000990139424", "Other card", "token-other", " ", null)
        launch(arrayListOf(sampleCards()[1], unknown))
        var sheet = openSheet(0)
        assertEquals("4111 1111 1111 1111", sheetText(sheet, R.id.tvCardNumber))
        sheet.findViewById<View>(R.id.btnNo).performClick()
        idle()
        sheet = openSheet(1)
        assertEquals("6011000990139424", sheetText(sheet, R.id.tvCardNumber))
        assertEquals(View.GONE, sheet.findViewById<View>(R.id.tvBankName).visibility)
    }
}
