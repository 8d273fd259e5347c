/*
 * Shows one select option row: its title, plus a checkmark that is visible only when bind marks
 * the row selected. Otherwise the checkmark is GONE, so it takes no layout space.
 */
package com.galvira.auroraboard.controller

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.WorkoutTemplateSelectOption

internal class SelectOptionHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val title: TextView = itemView.findViewById(R.id.title)
    private val check: View = itemView.findViewById(R.id.checkmark)

    fun bind(option: WorkoutTemplateSelectOption, selected: Boolean) {
        title.text = option.title
        check.visibility = if (selected) View.VISIBLE else View.GONE
    }
}
