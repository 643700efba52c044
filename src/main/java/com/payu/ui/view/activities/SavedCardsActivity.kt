package com.payu.ui.view.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.payu.ui.view.fragments.SavedCardsFragment
import com.payu.ui.viewmodel.SharedCardsViewModel

/**
 * Start activity: shows the saved cards with the intent's extras as their arguments, then the
 * fragment of every navigation event, on the back stack.
 */
class SavedCardsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only on first creation; after recreation the fragment manager restores the shown
        // fragment.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, SavedCardsFragment().apply { arguments = intent.extras })
                .commit()
        }
        // The model is activity-scoped, so fragments asking for it share these events. LiveData
        // hands the last event to a new observer, so recreation shows that fragment again.
        ViewModelProvider(this).get(SharedCardsViewModel::class.java).navigationEvent.observe(this,
            Observer { event ->
                event?.fragment?.let {
                    // Added to the back stack, so back returns to the saved cards.
                    supportFragmentManager.beginTransaction()
                        .replace(android.R.id.content, it)
                        .addToBackStack(null)
                        .commit()
                }
            })
    }
}
