/*
 * Serves as the base for wizard steps where exactly one option is picked. Like the multiple-choice
 * variant, it calls populateData and then builds a row per index, checking only the row whose
 * index equals getSelectedIndex. selectedOption remembers the checked view so that a new tap can
 * clear it. Taps go through onOptionSelected, which subclasses may override, and finishSelection
 * moves the check and reports onPick after 100 ms.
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

abstract class WallWizardPickOneFragment : WallWizardStepFragment() {
    abstract fun populateData()
    abstract fun getIntroductionText(): String
    abstract fun getItemCount(): Int
    abstract fun getLabelFor(index: Int): String
    open fun getLockedFor(index: Int): Boolean = false
    abstract fun getDescriptionFor(index: Int): String
    abstract fun getSelectedIndex(): Int?
    abstract fun onPick(index: Int)
    /**
     * Holds the checked row, or the checkmark view for the initial selection, and is null when
     * nothing is checked. finishSelection looks up R.id.checkmark within it, which finds the row's
     * checkmark or the checkmark view itself.
     */
    private var selectedOption: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_wall_wizard_list, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        populateData()

        // requireView throws if the view hierarchy does not exist yet.
        requireView().findViewById<TextView>(R.id.introduction).text = getIntroductionText()

        val listView = requireView().findViewById<LinearLayout>(R.id.list)
        // Read once before the loop, and a null value leaves every row unchecked.
        val selectedIndex = getSelectedIndex()
        val inflater = layoutInflater
        for (i in 0..(getItemCount() - 1)) {
            val option = inflater.inflate(R.layout.list_item_description_checkmark, null)
            val label = option.findViewById<TextView>(R.id.label)
            val lock = option.findViewById<ImageView>(R.id.lock)
            val description = option.findViewById<TextView>(R.id.description)
            val checkmark = option.findViewById<ImageView>(R.id.checkmark)

            label.text = getLabelFor(i)

            lock.visibility = if (getLockedFor(i)) View.VISIBLE else View.GONE

            val descriptionText = getDescriptionFor(i)
            if (descriptionText != "") {
                description.text = descriptionText
            }
            else {
                description.visibility = View.GONE
            }

            context?.let{
                checkmark.setColorFilter(ContextCompat.getColor(it, R.color.listItemAccessory))
            }
            // For example, with selectedIndex 2 only the third row starts checked.
            if (selectedIndex != null && i == selectedIndex) {
                checkmark.visibility = View.VISIBLE
                selectedOption = checkmark
            }
            else {
                checkmark.visibility = View.GONE
            }

            val index = i
            option.setOnClickListener {
                onOptionSelected(option, index, checkmark)
            }
            listView.addView(option)
        }
    }

    /**
     * Open so a subclass can add its own handling before, or instead of, completing the pick
     * through finishSelection.
     */
    open fun onOptionSelected(option: View, index: Int, checkmark: ImageView) {
        finishSelection(option, index, checkmark)
    }

    fun finishSelection(option: View, index: Int, checkmark: ImageView) {
        // Clears the previous check before marking the tapped row, so at most one checkmark stays
        // visible.
        selectedOption?.let {
            it.findViewById<ImageView>(R.id.checkmark).visibility = View.GONE
            selectedOption = null
        }

        selectedOption = option
        checkmark.visibility = View.VISIBLE
        // onPick fires 100 ms after the new checkmark shows, on the current thread's looper.
        // Tapping the row that is already checked re-checks it and calls onPick again.
        Handler().postDelayed({
            onPick(index)
        }, 100)
    }
}
