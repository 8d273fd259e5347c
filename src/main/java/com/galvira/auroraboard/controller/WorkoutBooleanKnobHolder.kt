/*
 * Binds one on/off item to a row that holds a title and a switch. The switch state is taken from
 * item.current, and user toggles are written back through setOn.
 */
package com.galvira.auroraboard.controller

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.galvira.auroraboard.R

class WorkoutBooleanKnobHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val title: TextView = itemView.findViewById(R.id.title)
    private val toggle: SwitchCompat = itemView.findViewById(R.id.value)
    private var item: BooleanKnobItem? = null

    fun bind(item: BooleanKnobItem) {
        this.item = item

        // Set the title of the item.
        title.text = item.title

        // Update the switch.
        toggle.setOnCheckedChangeListener(null)
        // Only a current value of exactly 1 shows as on; 0, 2 or any other value shows as off.
        toggle.isChecked = item.current == 1
        // The listener is set only after isChecked, which keeps the programmatic change from
        // reaching setOn. It reads this.item when the click happens, so it follows the latest
        // bind.
        toggle.setOnCheckedChangeListener { _, isChecked ->
            this.item?.setOn(isChecked)
        }
    }

}
