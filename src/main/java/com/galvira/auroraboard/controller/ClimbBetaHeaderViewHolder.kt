/*
 * Binds the header row: a text view shows the suggested caption, and a button sends that caption
 * to the listener.
 */
package com.galvira.auroraboard.controller

import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.galvira.auroraboard.R

class ClimbBetaHeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private var suggestedCaption: String? = null
    private var listener: OnClimbBetaHeaderListener? = null

    /**
     * The click handler is attached once and reads the fields at tap time, so rebinding changes
     * what a later tap sends; a tap before the first bind does nothing.
     */
    init {
        itemView.findViewById<Button>(R.id.launch_instagram_button).also {
            it.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val caption = suggestedCaption ?: return
                    listener?.onLaunchInstagramButtonClicked(caption)
                }
            })
        }
    }

    /**
     * Call on every bind; it stores the caption and listener for the button and shows the caption.
     */
    fun setSuggestedCaption(suggestedCaption: String, listener: OnClimbBetaHeaderListener) {
        this.suggestedCaption = suggestedCaption
        this.listener = listener

        itemView.findViewById<TextView>(R.id.suggested_caption).also {
            it.text = suggestedCaption
        }
    }

}
