package com.payu.ui

import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.payu.base.BaseApiLayer
import com.payu.base.models.CardBinInfo
import com.payu.base.models.CardScheme
import com.payu.base.models.CardType
import com.payu.base.models.PaymentMode
import com.payu.base.models.SavedCardOption
import com.payu.ui.view.activities.SavedCardsActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Amex, Visa and Mastercard in that order. Three cards make the list start collapsed with a
 * view-more row.
 */
fun sampleCards() = arrayListOf(
    SavedCardOption("378282246310005", "Amex card", "token-amex", "American Express Bank",
        CardBinInfo(CardScheme.AMEX, CardType.CC)),
    SavedCardOption("4111111111111111", "Visa card", "token-visa", "HDFC Bank",
        CardBinInfo(CardScheme.VISA, CardType.DC)),
    SavedCardOption("5555555555554444", "Mastercard", "token-master", "ICICI Bank",
        CardBinInfo(CardScheme.MASTERCARD, CardType.CC))
)

/** The views of [root] that are shown, depth first. */
fun shownViews(root: View): List<View> = if (!root.isShown) emptyList()
else listOf(root) + ((root as? ViewGroup)?.let { group ->
    (0 until group.childCount).flatMap { shownViews(group.getChildAt(it)) }
} ?: emptyList())

/** The host's part: sets the stubs' api layer holding [cards] and opens the saved cards with them. */
fun startSavedCards(cards: ArrayList<SavedCardOption>, extras: Bundle = Bundle()): SavedCardsActivity {
    val app = RuntimeEnvironment.getApplication()
    // Set before the activity is built, so a fetch during setup reaches this layer.
    SdkUiInitializer.apiLayer = BaseApiLayer(app, cards)
    val intent = Intent(app, SavedCardsActivity::class.java).putExtras(extras)
        .putParcelableArrayListExtra("PayUSavedCards", arrayListOf(PaymentMode(cards)))
    // setup() moves the activity through create, start, resume and visible.
    val activity = Robolectric.buildActivity(SavedCardsActivity::class.java, intent).setup().get()
    // Lets posted answers and fragment work finish before callers read the views.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    return activity
}

/**
 * The README's start command: the host's part. Sets the stubs' api layer with three sample cards,
 * opens the saved cards with them and prints the texts shown, one a line.
 */
@RunWith(RobolectricTestRunner::class)
class SavedCardsStart {
    @Test
    fun start() {
        val activity = startSavedCards(sampleCards())
        // Empty texts are skipped.
        shownViews(activity.window.decorView).filterIsInstance<TextView>()
            .filter { it.text.isNotEmpty() }.forEach { println(it.text) }
    }
}
