/*
 * Shared view helpers for the controller layer: they toggle menu items, convert dp to pixels, gate
 * an action behind a password dialog, and fill row views for a climb. The password path starts in
 * showPasswordAlertIfPasswordUnknown, which checks a private preferences file and either calls
 * onSuccess at once or opens showPasswordAlert, whose success callback stores the password before
 * calling onSuccess. Each display function takes a nullable ClimbStat and writes a placeholder or
 * empty image when it is null, so callers can pass a missing stat without checking first.
 */
package com.galvira.auroraboard.controller

import android.content.Context
import android.text.InputType
import android.util.TypedValue
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.view.animation.CycleInterpolator
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.ClimbStat
import com.galvira.auroraboard.model.ClimbType
import com.galvira.auroraboard.model.WhichAscents
import com.galvira.auroraboard.service.AllServices

fun enableMenuItem(item: MenuItem) {
    item.isEnabled = true
    enabledAppearanceMenuItem(item)
}

fun disableMenuItem(item: MenuItem) {
    item.isEnabled = false
    disabledAppearanceMenuItem(item)
}

/**
 * Changes only the icon's look and leaves the enabled flag alone, so calling this pair directly
 * can leave a dimmed-looking item still clickable.
 */
fun enabledAppearanceMenuItem(item: MenuItem) {
    item.icon?.alpha = 255
}

/**
 * Integer division gives alpha 127, about half opacity; an item with no icon is left unchanged.
 */
fun disabledAppearanceMenuItem(item: MenuItem) {
    item.icon?.alpha = 255 / 2
}

/**
 * Scales dp by the display density and truncates toward zero, so 10 dp at density 1.5 gives 15 px
 * and 1 dp at density 1.5 gives 1 px, not 2.
 */
fun convertDpToPixels(dp: Float, context: Context): Int {
    val resources = context.resources
    val metrics = resources.displayMetrics
    val pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics)
    return pixels.toInt()
}

/**
 * Shows a password prompt for name and calls onSuccess only after the typed text equals password;
 * Cancel just closes the dialog.
 */
fun showPasswordAlert(context: Context, name: String, password: String, onSuccess: () -> Unit) {
    val builder = AlertDialog.Builder(context)
    builder.setTitle("Password")
    builder.setMessage("Enter password for \"${name}\".")

    val container = LinearLayout(context)
    container.orientation = LinearLayout.VERTICAL
    val containerParams = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
    container.layoutParams = containerParams

    val input = EditText(context)
    input.setSingleLine(true)
    input.hint = "Password"
    input.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
    val inputParams = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
    val margin = convertDpToPixels(16f, context)
    inputParams.setMargins(margin, 0, margin, 0)
    input.layoutParams = inputParams
    container.addView(input)

    builder.setView(container)

    builder.setNegativeButton("Cancel", null)
    // Null listeners here because the real Submit handler is attached after show, so that a wrong
    // password does not close the dialog as a builder listener would.
    builder.setPositiveButton("Submit", null)

    val dialog = builder.show()
    // getButton only returns a button once the dialog has been shown, which is why this follows
    // show().
    val button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
    val onClickPositive = object : View.OnClickListener {
        override fun onClick(v: View?) {
            // Exact, case-sensitive comparison with no trimming of spaces.
            if (password == input.text.toString()) {
                dialog.dismiss()
                onSuccess()
            } else {
                // Password is incorrect.
                // Animate the dialog to shake to indicate this.
                dialog.window?.decorView?.animate()?.translationX(16f)?.interpolator =
                    CycleInterpolator(3f)
            }
        }
    }
    button?.setOnClickListener(onClickPositive)
    // Submit when the keyboard's done action is pressed.
    input.setOnEditorActionListener(object : TextView.OnEditorActionListener {
        override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // Routes the keyboard Done action through the same check as Submit, so a wrong
                // password shakes the dialog instead of closing it.
                onClickPositive.onClick(v)
                return true
            }

            return false
        }
    })

    // Forces the keyboard open only if the field actually took focus.
    if (input.requestFocus()) {
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
    }
}

/**
 * Skips the prompt when password is null or already stored under key; otherwise onSuccess runs
 * only after a correct entry. Example: with "abc" stored under key and password "abc", onSuccess
 * runs at once; if the password becomes "xyz", the mismatch prompts again.
 */
fun showPasswordAlertIfPasswordUnknown(context: Context,
                                       key: String,
                                       name: String,
                                       password: String?,
                                       onSuccess: () -> Unit) {
    val sharedPreferences = context.getSharedPreferences(
        context.getString(R.string.known_passwords_shared_preferences_key),
        Context.MODE_PRIVATE)
    if (password != null && sharedPreferences.getString(key, null) != password) {
        showPasswordAlert(context, name, password) {
            // Saves the accepted password so later calls with the same key and password skip the
            // dialog; apply writes in the background.
            val editor = sharedPreferences.edit()
            editor.putString(key, password)
            editor.apply()
            onSuccess()
        }
    } else {
        onSuccess()
    }
}

/**
 * Picks a checkmark by which ascents exist for this climb at this angle; a null stat or any other
 * result clears the image.
 */
fun displayCheckmark(climbStat: ClimbStat?, checkmark: ImageView) {
    var drawableId: Int? = null
    climbStat?.let { climbStat ->
        when (AllServices.readWhichAscents(climbStat.climbUUID, climbStat.angle)) {
            WhichAscents.REGULAR -> drawableId = R.drawable.ic_checkmark
            WhichAscents.MIRROR -> drawableId = R.drawable.ic_checkmark_mirror
            WhichAscents.BOTH -> drawableId = R.drawable.ic_checkmark_both
            else -> drawableId = null
        }
    }

    drawableId?.let { checkmark.setImageResource(it) } ?: checkmark.setImageDrawable(null)
}

/**
 * Writes the grade name for the rounded difficulty, choosing the route or boulder name by climb
 * type, and appends " @ angle°" when displayAngle is set. Example: a boulder at 40 with a known
 * grade shows its boulder name plus " @ 40°"; an unknown grade still gets the angle, giving "? @
 * 40°"; a null stat gives "?".
 */
fun displayDifficulty(climbType: ClimbType,
                      climbStat: ClimbStat?,
                      displayAngle: Boolean,
                      difficulty: TextView) {
    var difficultyString = "?"
    climbStat?.let { climbStat ->
        AllServices.readDifficultyGrade(climbStat.roundedDisplayDifficulty)?.let {
            difficultyString = if (climbType == ClimbType.Route) it.routeName else it.boulderName
        }
        if (displayAngle) {
            difficultyString += " @ ${climbStat.angle}°"
        }
    }

    difficulty.text = difficultyString
}

fun displayQuality(climbStat: ClimbStat?,
                   firstStar: ImageView,
                   secondStar: ImageView,
                   thirdStar: ImageView,
                   color: Int) {
    var firstStarDrawable: Int
    var secondStarDrawable: Int
    var thirdStarDrawable: Int
    climbStat?.let {
        // Clamps negatives to 0; star n is filled when quality exceeds n−1, so 2 gives filled,
        // filled, empty, and any value of 3 or more fills all three.
        val roundedQuality = Math.max(0, it.roundedQuality)
        when {
            roundedQuality > 0 -> {
                firstStarDrawable = R.drawable.ic_star_filled
            }
            else -> {
                firstStarDrawable = R.drawable.ic_star_empty
            }
        }
        when {
            roundedQuality > 1 -> {
                secondStarDrawable = R.drawable.ic_star_filled
            }
            else -> {
                secondStarDrawable = R.drawable.ic_star_empty
            }
        }
        when {
            roundedQuality > 2 -> {
                thirdStarDrawable = R.drawable.ic_star_filled
            }
            else -> {
                thirdStarDrawable = R.drawable.ic_star_empty
            }
        }
    } ?: run {
        firstStarDrawable = R.drawable.ic_star_empty
        secondStarDrawable = R.drawable.ic_star_empty
        thirdStarDrawable = R.drawable.ic_star_empty
    }

    firstStar.setImageResource(firstStarDrawable)
    secondStar.setImageResource(secondStarDrawable)
    thirdStar.setImageResource(thirdStarDrawable)
    // The same tint goes on all three stars, filled or empty.
    firstStar.setColorFilter(color)
    secondStar.setColorFilter(color)
    thirdStar.setColorFilter(color)
}

/**
 * Shows the stat's angle with a degree sign, or "??°" when there is no stat.
 */
fun displayAngle(climbStat: ClimbStat?, angle: TextView) {
    var angleString = "??°"
    climbStat?.let { angleString = "${it.angle}°" }
    angle.text = angleString
}
