/*
 * Inflates a layout whose root is a single TextView and sets its text once, from the origin
 * argument.
 */
package com.payu.ui.view.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.payu.ui.R

/**
 * The add-card screen. Its title names the origin it was opened from, "Cards" or "Sodexo".
 */
class AddNewCardFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val title = inflater.inflate(R.layout.fragment_add_new_card, container, false) as TextView
        // Only the exact value "Sodexo" picks the Sodexo text; missing arguments and any other
        // origin give the plain add-card text.
        title.setText(
            if (arguments?.getString(SavedCardsFragment.KEY_INITIATED_FROM) == "Sodexo")
                R.string.payu_add_new_sodexo_card_small
            else
                R.string.payu_add_new_card_small
        )
        return title
    }
}
