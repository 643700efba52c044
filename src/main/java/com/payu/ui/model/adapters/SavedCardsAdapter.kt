/*
 * Binds saved cards to rows of item_saved_card, showing each card's name and stored number as
 * given, and reports a tap on a row's delete control to the listener with that row's position and
 * card. The adapter holds the list by reference and replaces it only through setSavedCardAdapter,
 * which redraws every row.
 */
package com.payu.ui.model.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.payu.base.models.SavedCardOption
import com.payu.ui.R
import com.payu.ui.viewmodel.SharedCardsViewModel

/**
 * One row a saved card: its name, its stored number and a delete control.
 */
class SavedCardsAdapter(
    private val context: Context?,
    private val sharedViewModel: SharedCardsViewModel,
    private val listener: SavedCardActionListener,
    private var savedCards: List<SavedCardOption>,
    private val flag: Boolean
) : RecyclerView.Adapter<SavedCardsAdapter.ViewHolder>() {

    /**
     * notifyDataSetChanged rebinds every row, so each delete handler gets a fresh position once
     * the list changes.
     */
    fun setSavedCardAdapter(cards: List<SavedCardOption>, tenure: String?) {
        savedCards = cards
        notifyDataSetChanged()
    }

    override fun getItemCount() = savedCards.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_saved_card, parent, false)
    )

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val card = savedCards[position]
        holder.cardName.text = card.cardName
        holder.cardNumber.text = card.cardNumber
        // position is the index at bind time, so it matches savedCards only until the list changes
        // and the rows are bound again.
        holder.delete.setOnClickListener { listener.showDeleteConfirmation(position, card) }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val cardName: TextView = view.findViewById(R.id.tvCardName)
        val cardNumber: TextView = view.findViewById(R.id.tvCardNumber)
        val delete: View = view.findViewById(R.id.btnDelete)
    }

    interface SavedCardActionListener {
        fun showDeleteConfirmation(deleteIndex: Int, savedCardOption: SavedCardOption)
    }
}
