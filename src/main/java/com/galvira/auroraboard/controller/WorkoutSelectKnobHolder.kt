/*
 * Shows one SelectKnobItem as a title and value row. On a tap, it asks WorkoutKnobsFragment to
 * open a picker for that item at the row's adapter position. bind must run first, because taps are
 * ignored while item is null.
 */
package com.galvira.auroraboard.controller

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galvira.auroraboard.R

class WorkoutSelectKnobHolder(
    itemView: View,
    private val fragment: WorkoutKnobsFragment
) : RecyclerView.ViewHolder(itemView) {
    private val title: TextView = itemView.findViewById(R.id.title)
    private val value: TextView = itemView.findViewById(R.id.value)
    private var item: SelectKnobItem? = null

    init {
        itemView.setOnClickListener { onClick() }
    }

    fun bind(item: SelectKnobItem) {
        this.item = item
        title.text = item.title
        value.text = item.displayValue()
    }

    private fun onClick() {
        item?.let { item ->
            bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION }?.let {
                fragment.openSelectKnobPicker(item, it)
            }
        }
    }
}
