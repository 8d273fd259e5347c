/*
 * Holds the spinner at the end of the feed list; bind shows it while more items load and removes
 * it from the layout otherwise.
 */
package com.galvira.auroraboard.controller

import android.view.View
import android.widget.ProgressBar

import androidx.recyclerview.widget.RecyclerView

import com.galvira.auroraboard.R

class FeedFooterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val spinner: ProgressBar = itemView.findViewById(R.id.loading)

    fun bind(isLoading: Boolean) {
        when (isLoading) {
            true -> spinner.visibility = View.VISIBLE
            else -> spinner.visibility = View.GONE
        }
    }
}
