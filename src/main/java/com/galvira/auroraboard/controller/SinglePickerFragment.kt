/*
 * Shows a list of options in an alert dialog and reports the tapped option's value back to the
 * fragment set as this dialog's target. newInstance packs the title, options key, current value
 * and clear label into arguments. onCreateDialog reads them back, fetches the option list from
 * ViewModelCache by that key, and builds a RecyclerView. Its OptionAdapter and OptionHolder render
 * each option and put a checkmark on the one equal to currentValue. A tap on a row or on the
 * optional clear button goes through sendResult, which calls the target's onActivityResult and
 * dismisses the dialog.
 */
package com.galvira.auroraboard.controller

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galvira.auroraboard.R
import com.galvira.auroraboard.service.ViewModelCache

class SinglePickerFragment : DialogFragment() {
    private var title: String? = null
    private var options: ArrayList<SinglePickerOption>? = null
    private var currentValue: String? = null
    private var clearButtonText: String? = null

    private var recyclerView: RecyclerView? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Without arguments there is nothing to show, so the framework's default dialog is
        // returned instead.
        val arguments = this.arguments ?: return super.onCreateDialog(savedInstanceState)

        title = arguments.getSerializable("title") as? String
        // The options key is required and a missing one throws, while the other arguments may be
        // null.
        val optionsUUID = arguments.getSerializable("optionsUUID") as? String
            ?: throw java.lang.NullPointerException("SinglePickerFragment: onCreateDialog: No options UUID in the arguments.")

        // The cast is unchecked. If the cache has no ArrayList under this key, options stays null
        // and the list shows zero rows.
        options = ViewModelCache.getViewModel(optionsUUID) as? ArrayList<SinglePickerOption>
        currentValue = arguments.getSerializable("currentValue") as? String
        clearButtonText = arguments.getSerializable("clearButtonText") as? String

        val activity = activity ?: return super.onCreateDialog(savedInstanceState)

        val inflater = LayoutInflater.from(activity)
        val view = inflater.inflate(R.layout.recycler_view, null)
        val recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.adapter = OptionAdapter()

        this.recyclerView = recyclerView

        val alertDialog = AlertDialog.Builder(activity).create()
        alertDialog.setTitle(title)
        alertDialog.setView(view)

        // The positive button is labelled Cancel and has an empty handler. AlertDialog dismisses
        // itself on a button press, so this just closes the dialog without sending a result.
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, resources.getText(R.string.Cancel)) { _, _ -> }

        val cbt = clearButtonText
        // The clear button is added only when a label was given, and it reports null as the chosen
        // value.
        if ( cbt != null ) {
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, cbt) { _, _ -> sendResult(null) }
        }

        return alertDialog
    }

    private fun sendResult(value: String?) {
        // With no target fragment the method returns early, so the dialog is not dismissed either.
        val targetFragment = this.targetFragment ?: return
        val intent = Intent()
        intent.putExtra("value", value)
        targetFragment.onActivityResult(targetRequestCode, Activity.RESULT_OK, intent)
        dismiss()
    }

    private inner class OptionHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
        private val name: TextView = itemView.findViewById(R.id.label)
        private val right: TextView = itemView.findViewById(R.id.right)
        private val checkmark: ImageView = itemView.findViewById(R.id.checkmark)

        private var option: SinglePickerOption? = null

        init {
            val context = this@SinglePickerFragment.context
            if (context != null) {
                checkmark.setColorFilter(ContextCompat.getColor(context, R.color.listItemAccessory))
            }
            itemView.setOnClickListener(this)
        }

        fun bind(option: SinglePickerOption) {
            this.option = option

            name.text = option.name

            val rightText = option.right
            if (rightText != null) {
                right.visibility = View.VISIBLE
                right.text = rightText
            } else {
                right.visibility = View.GONE
            }

            // Kotlin == compares with null safely, so a null option value matches a null
            // currentValue and shows the checkmark.
            checkmark.visibility = if ( option.value == currentValue ) View.VISIBLE else View.GONE
        }

        override fun onClick(view: View) {
            // A click that arrives before bind has no option yet and is ignored.
            val option = this.option ?: return
            sendResult(option.value )
        }
    }

    private inner class OptionAdapter : RecyclerView.Adapter<OptionHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OptionHolder {
            val inflater = LayoutInflater.from(parent.context)
            val view = inflater.inflate(R.layout.list_item_checkmark, parent, false)
            return OptionHolder(view)
        }

        override fun onBindViewHolder(holder: OptionHolder, position: Int) {
            // When options is null, the row is left unbound.
            val option = options?.let { it[position] }
            if ( option == null) {
                return
            }
            holder.bind(option)
        }

        override fun getItemCount(): Int {
            // A null option list counts as empty, so no rows are created.
            val data = options ?: return 0
            return data.size
        }
    }

    companion object {
        fun newInstance(title: String, optionsUUID: String, currentValue: String?, clearButtonText: String?): SinglePickerFragment {
            val fragment = SinglePickerFragment()

            val bundle = Bundle()
            // These keys must match the ones read back in onCreateDialog.
            bundle.putSerializable("title", title)
            bundle.putSerializable("optionsUUID", optionsUUID)
            bundle.putSerializable("currentValue", currentValue)
            bundle.putSerializable("clearButtonText", clearButtonText)

            fragment.setArguments(bundle)

            return fragment
        }
    }
}
