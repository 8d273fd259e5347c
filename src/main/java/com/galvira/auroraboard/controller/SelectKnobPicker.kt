/*
 * Drives a panel that lists a select knob's options. bind records the item and row being edited,
 * sets the toolbar title and checks the option that matches the item's current value. Taps from
 * the adapter go out through Callbacks.onPick with the stored item and row. The toolbar's
 * navigation button reports onCancel.
 */
package com.galvira.auroraboard.controller

import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.WorkoutTemplateSelectOption

internal class SelectKnobPicker(
    val view: ViewGroup,
    private val callbacks: Callbacks,
) {

    interface Callbacks {
        fun onPick(item: SelectKnobItem, rowIndex: Int, option: WorkoutTemplateSelectOption)
        fun onCancel()
    }

    /**
     * Both stay null until the first bind, and a tap that arrives before then is dropped.
     */
    private var activeItem: SelectKnobItem? = null
    private var activeRow: Int? = null

    private val toolbar: Toolbar = view.findViewById(R.id.picker_toolbar)
    private val recycler: RecyclerView = view.findViewById(R.id.picker_recycler)
    private val adapter: SelectOptionAdapter = SelectOptionAdapter()

    init {
        toolbar.setNavigationOnClickListener {
            callbacks.onCancel()
        }

        adapter.callback = object : SelectOptionAdapter.Callback {
            override fun onOptionSelected(index: Int, option: WorkoutTemplateSelectOption) {
                val item = activeItem
                val row = activeRow
                if (item != null && row != null) {
                    callbacks.onPick(item, row, option)
                }
            }
        }

        recycler.adapter = adapter
    }

    fun bind(item: SelectKnobItem, rowIndex: Int) {
        activeItem = item
        activeRow = rowIndex
        toolbar.title = item.title

        val options = item.knob.options
        // indexOfFirst gives -1 when current matches no option, and then no row is checked.
        val selectedIndex = options.indexOfFirst { it.value == item.current }
        adapter.submit(options, selectedIndex)
    }
}
