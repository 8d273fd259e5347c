/*
 * Shows a dialog that lists the view model's interval options; tapping one passes its interval to
 * the parent fragment and closes the dialog. OptionAdapter reads viewModel.options for both the
 * item count and the binding. Each OptionHolder remembers the option it was bound to, and its
 * click goes back to onOptionClicked on the fragment.
 */
package com.galvira.auroraboard.controller

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galvira.auroraboard.R

class StartTimerDialogFragment : DialogFragment() {
    /**
     * A plain instance owned by this fragment rather than one obtained from a ViewModelProvider;
     * the adapter reads its options list by position.
     */
    val viewModel = StartTimerDialogViewModel()

    private inner class OptionHolder(view: View) : RecyclerView.ViewHolder(view),
        View.OnClickListener {
        private val label: TextView = itemView.findViewById(R.id.label)
        // Null until bind runs, so a click on a row that was never bound does nothing.
        private var option: IntervalOption? = null

        init {
            itemView.setOnClickListener(this)
        }

        fun bind(option: IntervalOption) {
            this.option = option
            label.text = option.name
        }

        override fun onClick(view: View) {
            option?.let { this@StartTimerDialogFragment.onOptionClicked(it) }
        }
    }

    private inner class OptionAdapter : RecyclerView.Adapter<OptionHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OptionHolder {
            val inflater = LayoutInflater.from(parent.context)
            val view = inflater.inflate(R.layout.list_item, parent, false)
            return OptionHolder(view)
        }

        override fun onBindViewHolder(holder: OptionHolder, position: Int) {
            holder.bind(viewModel.options[position])
        }

        override fun getItemCount(): Int {
            return viewModel.options.size
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        val inflater = LayoutInflater.from(context)
        // Inflated with no parent because AlertDialog attaches the view itself through setView.
        val view = inflater.inflate(R.layout.recycler_view, null)
        val recyclerView: RecyclerView = view.findViewById(R.id.recycler_view)
        // Tells RecyclerView that adapter changes do not alter its own size, which lets it skip
        // re-measuring itself.
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = OptionAdapter()
        val builder = AlertDialog.Builder(context)
        builder.setTitle(R.string.Pick_Interval)
        builder.setView(view)
        // The dialog closes itself when the button is pressed.
        builder.setPositiveButton(R.string.Cancel) { _, _ -> }
        return builder.create()
    }

    /**
     * The interval is delivered only when the dialog was shown as a child of Climb2Fragment; any
     * other parent gets nothing, but the dialog is dismissed either way.
     */
    fun onOptionClicked(option: IntervalOption) {
        val parent = parentFragment
        if (parent is Climb2Fragment) {
            parent.onTimerIntervalPicked(option.interval)
        }
        dismiss()
    }
}
