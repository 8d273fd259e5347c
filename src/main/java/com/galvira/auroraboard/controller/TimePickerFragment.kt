/*
 * Asks for a time of day on a given date and returns that date with only its hour and minute
 * changed. newInstance puts the date into the arguments, and onCreateDialog seeds a TimePicker
 * from it. The OK button sends the result to the target fragment through onActivityResult, with
 * the new date under the "date" extra. Dismissing the dialog sends nothing.
 */
package com.galvira.auroraboard.controller

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.widget.TimePicker

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import com.galvira.auroraboard.R

import java.util.Calendar
import java.util.Date

class TimePickerFragment : DialogFragment() {

    private lateinit var timePicker: TimePicker

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Without a date argument or an attached activity, it falls back to DialogFragment's
        // default dialog.
        val date = arguments?.getSerializable("date") as? Date ?: return super.onCreateDialog(savedInstanceState)
        val calendar = Calendar.getInstance()
        calendar.time = date
        val activity = activity ?: return super.onCreateDialog(savedInstanceState)
        val v = LayoutInflater.from(activity).inflate(R.layout.dialog_time, null)
        timePicker = v.findViewById(R.id.dialog_time_picker)
        // The picker follows the device's 12 or 24 hour setting.
        timePicker.setIs24HourView(DateFormat.is24HourFormat(activity))
        timePicker.hour = calendar.get(Calendar.HOUR_OF_DAY)
        timePicker.minute = calendar.get(Calendar.MINUTE)
        return AlertDialog.Builder(activity)
            .setView(v)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                // Keep the original date, only replace the time of day
                val cal = Calendar.getInstance()
                cal.time = date
                // Seconds and milliseconds keep the values from the original date.
                cal.set(Calendar.HOUR_OF_DAY, timePicker.hour)
                cal.set(Calendar.MINUTE, timePicker.minute)
                sendResult(Activity.RESULT_OK, cal.time)
            }
            .create()
    }

    private fun sendResult(resultCode: Int, date: Date) {
        val data = Intent().apply {
            putExtra("date", date)
        }
        // When no target fragment is set, the result goes nowhere.
        targetFragment?.onActivityResult(targetRequestCode, resultCode, data)
    }

    companion object {

        fun newInstance(date: Date): TimePickerFragment {
            val args = Bundle().apply {
                putSerializable("date", date)
            }
            return TimePickerFragment().apply { arguments = args }
        }
    }
}
