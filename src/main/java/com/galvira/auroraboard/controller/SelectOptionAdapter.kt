/*
 * Lists select options in a RecyclerView with at most one row checked, and reports taps to an
 * optional Callback. submit replaces the list and the checked index together, then redraws. Each
 * bound row gets its checkmark and a click listener.
 */
package com.galvira.auroraboard.controller

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.WorkoutTemplateSelectOption

internal class SelectOptionAdapter : RecyclerView.Adapter<SelectOptionHolder>() {

    interface Callback {
        fun onOptionSelected(index: Int, option: WorkoutTemplateSelectOption)
    }

    var callback: Callback? = null

    var options: List<WorkoutTemplateSelectOption> = emptyList()
        private set
    /**
     * -1 matches no position, so no row shows a checkmark.
     */
    private var selectedIndex: Int = -1

    fun submit(options: List<WorkoutTemplateSelectOption>, selectedIndex: Int) {
        this.options = options
        this.selectedIndex = selectedIndex
        // Every row is redrawn, because both the options and the checked row can change in one
        // call.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = options.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SelectOptionHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_item_select_knob_option, parent, false)
        return SelectOptionHolder(view)
    }

    override fun onBindViewHolder(holder: SelectOptionHolder, position: Int) {
        holder.bind(options[position], selected = position == selectedIndex)
        holder.itemView.setOnClickListener {
            // The position is read when the click happens, not when the row was bound, because
            // rows can shift. NO_POSITION means the row has no valid place in the adapter, so the
            // tap is ignored. With no callback set, the tap is ignored as well.
            val pos = holder.bindingAdapterPosition
            if (pos == RecyclerView.NO_POSITION) return@setOnClickListener
            callback?.onOptionSelected(pos, options[pos])
        }
    }
}
