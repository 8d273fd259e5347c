/*
 * Holds one RecyclerView row showing a section title, and resolves the title text through the row
 * view's own context.
 */
package com.galvira.auroraboard.controller

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galvira.auroraboard.R

internal class SectionTitleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val label: TextView = itemView.findViewById(R.id.label)

    fun bind(sectionTitle: SectionTitle) {
        label.text = sectionTitle.getText(itemView.context)
    }
}
