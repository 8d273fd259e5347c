package com.galvira.auroraboard.controller

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galvira.auroraboard.R

/**
 * Row for a stepped integer knob; plus and minus are disabled whenever the item reports it cannot
 * move that way.
 */
class WorkoutIntegerKnobHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val title: TextView = itemView.findViewById(R.id.title)
    private val value: TextView = itemView.findViewById(R.id.value)
    private val minus: Button = itemView.findViewById(R.id.btn_minus)
    private val plus: Button = itemView.findViewById(R.id.btn_plus)
    private var item: IntegerKnobItem? = null

    /**
     * Listeners are set once per holder, not in bind, because they act on whichever item is bound
     * when clicked.
     */
    init {
        // Support clicking the minus button.
        minus.setOnClickListener {
            decrement()
        }

        // Support clicking the plus button.
        plus.setOnClickListener {
            increment()
        }
    }

    fun bind(item: IntegerKnobItem) {
        this.item = item

        // Update the item's UI.
        update()
    }

    fun increment() {
        // Nothing to increment if the item is null.
        val item = this.item ?: return

        // Increment and update the item's display.
        item.increment()
        // Redraws right after each step so the value and the button states match the new limits.
        update()
    }

    fun decrement() {
        // Nothing to decrement if the item is null.
        val item = this.item ?: return

        // Decrement and update the item's display.
        item.decrement()
        update()
    }

    private fun update() {
        // Nothing to update if the item is null.
        val item = this.item ?: return

        // Update the item's UI.
        title.text = item.title
        value.text = item.current.toString()
        // Recomputed on every update, so a row recycled for another item never keeps the old
        // limits.
        minus.isEnabled = item.canDecrement()
        plus.isEnabled = item.canIncrement()
    }

}
