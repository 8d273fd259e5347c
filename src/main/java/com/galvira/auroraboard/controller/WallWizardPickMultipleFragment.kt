/*
 * Serves as the base for wizard steps where several options can be toggled at once. Subclasses
 * supply data through the abstract hooks. onActivityCreated calls populateData first, then sets
 * the introduction and inflates one row per index from 0 to getItemCount() - 1 into the list. Each
 * row's checkmark follows isSelected when the row is built and afterwards is flipped locally on
 * tap, with onSelect or onUnselect reported 100 ms later.
 */
package com.galvira.auroraboard.controller

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.galvira.auroraboard.R

abstract class WallWizardPickMultipleFragment : WallWizardStepFragment() {
    abstract fun populateData()
    abstract fun getIntroductionText(): String
    abstract fun getItemCount(): Int
    abstract fun getLabelFor(index: Int): String
    open fun getLockedFor(index: Int): Boolean = false
    abstract fun getDescriptionFor(index: Int): String
    abstract fun isSelected(index: Int): Boolean
    abstract fun onSelect(index: Int)
    abstract fun onUnselect(index: Int)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_wall_wizard_list, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Runs before any getter, so subclasses can load whatever the count, labels and selection
        // depend on.
        populateData()

        view!!.findViewById<TextView>(R.id.introduction).text = getIntroductionText()

        val listView = view!!.findViewById<LinearLayout>(R.id.list)
        val inflater = layoutInflater
        // With a count of 0 the range is 0..-1 and no rows are added.
        for (i in 0..(getItemCount() - 1)) {
            val option = inflater.inflate(R.layout.list_item_description_checkmark, null)
            val label = option.findViewById<TextView>(R.id.label)
            val lock = option.findViewById<ImageView>(R.id.lock)
            val description = option.findViewById<TextView>(R.id.description)
            val checkmark = option.findViewById<ImageView>(R.id.checkmark)

            label.text = getLabelFor(i)

            lock.visibility = if (getLockedFor(i)) View.VISIBLE else View.GONE

            val descriptionText = getDescriptionFor(i)
            // An empty description hides the line entirely instead of leaving a blank gap.
            if (descriptionText != "") {
                description.text = descriptionText
            }
            else {
                description.visibility = View.GONE
            }

            // Tinting is skipped when the fragment has no context.
            context?.let{
                checkmark.setColorFilter(ContextCompat.getColor(it, R.color.listItemAccessory))
            }
            if (isSelected(i)) {
                checkmark.visibility = View.VISIBLE
            }
            else {
                checkmark.visibility = View.GONE
            }

            val index = i
            option.setOnClickListener {
                // On a tap, the checkmark's current visibility decides the toggle, not isSelected,
                // so the row changes at once. The subclass callback follows 100 ms later on a
                // Handler tied to the current thread's looper.
                if (checkmark.visibility == View.GONE) {
                    checkmark.visibility = View.VISIBLE
                    Handler().postDelayed({
                        onSelect(index)
                    }, 100)
                }
                else {
                    checkmark.visibility = View.GONE
                    Handler().postDelayed({
                        onUnselect(index)
                    }, 100)
                }
            }
            listView.addView(option)
        }
    }
}
