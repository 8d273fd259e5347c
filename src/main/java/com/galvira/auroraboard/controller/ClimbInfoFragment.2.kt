package com.galvira.auroraboard.controller

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.widget.TextView
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

private const val EXTRA_CLIMB_UUID = "com.galvira.kilterboard.climbUUID"
private const val EXTRA_WALL_ANGLE = "com.galvira.kilterboard.wallAngle"

fun headerFormatHelper(key: String, value: String, textView: TextView) {
    val string = "$key\n$value"
    val spannable = SpannableStringBuilder(string)
    val span = StyleSpan(Typeface.BOLD)
    // The bold span covers the key and the newline after it (key.length + 1), so only the value
    // line stays regular: "Grade" bolds indices 0 to 6.
    spannable.setSpan(span, 0, key.length + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    textView.text = spannable
}

fun formatDate(date: String): String {
    val utcFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
    // Input timestamps are read as UTC and shown as a medium date in the device locale.
    utcFormat.timeZone = TimeZone.getTimeZone("UTC")
    val parsedDate: Date? = try {
        utcFormat.parse(date)
    } catch (e: Exception) {
        null
    }

    parsedDate?.let {
        val localFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault())
        return localFormat.format(it)
    }
    // If parsing fails, the text before the first space is returned; an empty input returns an
    // empty string.
    return date.split(" ")[0]
}
