/*
 * Shows a date picker preset to the Date passed in the arguments. On OK it builds a new Date with
 * the picked day and the original time of day and calls the target fragment's onActivityResult
 * directly with RESULT_OK and the Date under "date". Dismissing the dialog sends no result.
 */
package com.galvira.auroraboard.controller

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.DatePicker

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment

import com.galvira.auroraboard.R

import java.util.Calendar
import java.util.Date

class DatePickerFragment : DialogFragment() {

    private lateinit var datePicker: DatePicker

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Without a date argument or an attached activity, the plain DialogFragment dialog is
        // returned instead.
        val date = arguments?.getSerializable("date") as? Date ?: return super.onCreateDialog(savedInstanceState)
        val calendar = Calendar.getInstance()
        calendar.time = date
        val year = calendar.get(Calendar.YEAR)
        // Calendar.MONTH counts from zero, as DatePicker.init does, so the month passes through
        // unchanged.
        val month = calendar.get(Calendar.MONTH)
        val day = calendar.get(Calendar.DAY_OF_MONTH)
        val activity = activity ?: return super.onCreateDialog(savedInstanceState)
        val v = LayoutInflater.from(activity).inflate(R.layout.dialog_date, null)
        datePicker = v.findViewById(R.id.dialog_date_picker)
        datePicker.init(year, month, day, null)
        return AlertDialog.Builder(activity)
            .setView(v)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val dYear = datePicker.year
                val dMonth = datePicker.month
                val dDay = datePicker.dayOfMonth
                // Keep the original time of day, only replace the date
                val cal = Calendar.getInstance()
                cal.time = date
                // Setting only year, month and day leaves the hour, minute, second and millisecond
                // from the original date.
                cal.set(dYear, dMonth, dDay)
                sendResult(Activity.RESULT_OK, cal.time)
            }
            .create()
    }

    private fun sendResult(resultCode: Int, date: Date) {
        // The request code set through setTargetFragment goes back so the target can tell this
        // picker apart.
        val requestCode = targetRequestCode
        val data = Intent().apply {
            putExtra("date", date)
        }
        // With no target fragment the picked date is dropped.
        targetFragment?.onActivityResult(requestCode, resultCode, data)
    }

    companion object {

        fun newInstance(date: Date): DatePickerFragment {
            val args = Bundle().apply {
                putSerializable("date", date)
            }
            return DatePickerFragment().apply { arguments = args }
        }
    }
}
