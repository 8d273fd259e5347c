/*
 * Implements a playback control panel for a sequence of frames, laid out in three rows: time
 * labels around a scrubber, five transport buttons, and a frame-pace slider between turtle and
 * rabbit icons. The position is kept as milliseconds in `time`. Every change to it goes through
 * setTime, which clamps it and derives the discrete `frame`; update() then pushes the state into
 * every widget and reports the frame to the delegate. Playback is a Runnable that reposts itself
 * on the view's handler every 15 ms, and the frame pace maps onto its slider on a logarithmic
 * scale.
 */
package com.galvira.auroraboard.view

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.galvira.auroraboard.R
import com.google.android.material.slider.Slider
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min

/**
 * Bounds in milliseconds for the gap between frames; both slider conversions clamp their results
 * to this range.
 */
const val minFramesPace = 1000
private const val maxFramesPace = 60000


/**
 * The only constructor takes a non-null AttributeSet, as layout inflation supplies; all child
 * views are built in code.
 */
class Toolbox(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {
    /**
     * Optional listener; when it is null, every notification is skipped.
     */
    var delegate: ToolboxDelegate? = null

    // time units for the label (when the user clicks on it, it wraps around)
    private var units = ToolboxUnits.Frames

    // playback position in milliseconds, kept within [0, runningTime].
    // See also `frame` which is the discrete value which points to a frame index
    private var time = 0

    // discrete frame index derived from `time`.
    //
    // See also `time`
    private var frame = 0

    /**
     * Set only by restartTimer and cleared only by stopHelper; it decides whether navigation
     * restarts the timer and which icon the play button shows.
     */
    private var playing = false

    // this is to restore playing mode when the user lifts the finger
    // after having been dragging the scrubber which needs to pause play
    private var resumePlayOnTouchUp = false

    /**
     * While the user drags either slider, update() leaves that slider's value alone, so
     * programmatic writes don't fight the thumb.
     */
    private var scrubberActive = false
    private var framesPaceSliderActive = false

    /**
     * Null keeps the reset button hidden; set through setDefaultFramesPace.
     */
    private var defaultFramesPace: Int? = null

    /**
     * Example: 5 frames at 1000 ms give a runningTime of 4000 ms. A single frame gives 0, which
     * disables scrubbing and play.
     */
    private var framesCount = 1
    @Suppress("PrivatePropertyName")
    private val runningTime: Int get () = (framesCount - 1) * framesPace

    // milliseconds between two consecutive frames
    private var framesPace = minFramesPace

    private val scrubber: Slider
    private val currentTimeLabel: ToolboxTime
    private val runningTimeLabel: ToolboxTime

    private val beginningButton: ToolboxButton // first frame
    private val previousFrameButton: ToolboxButton
    private val playButton: ToolboxButton
    private val nextFrameButton: ToolboxButton
    private val endingButton: ToolboxButton // last frame

    private val defaultFramesPaceButton: TextView

    private val framesPaceSlider: Slider

    /**
     * Each row gets height 0 and weight 1, so the three rows split the height equally; update() at
     * the end syncs the widgets to the initial state.
     */
    init {
        orientation = VERTICAL

        val horizontalPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12f, resources.displayMetrics).toInt()
        val verticalPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, resources.displayMetrics).toInt()
        setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding)
        background = context.getDrawable(R.drawable.toolbox_background)

        // Only changes with fromUser set are forwarded, so the value writes in update() don't loop
        // back into setTime.
        scrubber = ToolboxSlider(context).apply {
            layoutParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f)
            addOnChangeListener { _, value, fromUser -> if (fromUser) onScrubberValueChanged(value) }
            addOnSliderTouchListener(object : Slider.OnSliderTouchListener {
                override fun onStartTrackingTouch(slider: Slider) { onScrubberTouchDown() }
                override fun onStopTrackingTouch(slider: Slider) { onScrubberTouchUp() }
            })
        }

        currentTimeLabel = ToolboxTime(context).apply {
            layoutParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }

        runningTimeLabel = ToolboxTime(context).apply {
            layoutParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        // Either label toggles the units.
        for (timeLabel in listOf(currentTimeLabel, runningTimeLabel)) {
            timeLabel.setOnClickListener { onTimeLabelClicked() }
        }

        addView(LinearLayout(context).apply {
            orientation = HORIZONTAL
            layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f)
            gravity = Gravity.CENTER_VERTICAL
            addView(currentTimeLabel)
            addView(scrubber)
            addView(runningTimeLabel)
        })

        // Width 0 with weight 1 makes the five buttons share the row width equally.
        beginningButton = ToolboxButton(context).apply {
            layoutParams = LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f)
            setImageDrawable(context.getDrawable(R.drawable.ic_start))
            setOnClickListener { onStartClicked() }
        }

        previousFrameButton = ToolboxButton(context).apply {
            layoutParams = LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f)
            setImageDrawable(context.getDrawable(R.drawable.ic_previous))
            setOnClickListener { onPreviousClicked() }
        }

        playButton = ToolboxButton(context).apply {
            layoutParams = LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f)
            setImageDrawable(context.getDrawable(R.drawable.ic_play))
            setOnClickListener { onPlayClicked() }
        }

        nextFrameButton = ToolboxButton(context).apply {
            layoutParams = LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f)
            setImageDrawable(context.getDrawable(R.drawable.ic_next))
            setOnClickListener { onNextClicked() }
        }

        endingButton = ToolboxButton(context).apply {
            layoutParams = LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f)
            setImageDrawable(context.getDrawable(R.drawable.ic_end))
            setOnClickListener { onEndClicked() }
        }

        addView(LinearLayout(context).apply {
            orientation = HORIZONTAL
            layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f)
            gravity = Gravity.CENTER_VERTICAL
            addView(beginningButton)
            addView(previousFrameButton)
            addView(playButton)
            addView(nextFrameButton)
            addView(endingButton)
        })

        defaultFramesPaceButton = TextView(context).apply {
            layoutParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            val px8 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, resources.displayMetrics).toInt()
            setPadding(0, px8, px8 * 2, px8)
            text = "reset"
            textSize = 12f
            setOnClickListener { onDefaultFramesPaceClicked() }
        }

        framesPaceSlider = ToolboxSlider(context).apply {
            layoutParams = LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f)
            addOnChangeListener { _, value, fromUser -> if (fromUser) onFramesPaceSliderValueChanged(value) }
            addOnSliderTouchListener(object : Slider.OnSliderTouchListener {
                override fun onStartTrackingTouch(slider: Slider) { onFramesPaceSliderTouchDown() }
                override fun onStopTrackingTouch(slider: Slider) { onFramesPaceSliderTouchUp() }
            })
        }

        // Turtle sits at the slow end (slider 0 gives 60000 ms) and rabbit at the fast end (slider
        // 1 gives 1000 ms).
        val iconWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30f, resources.displayMetrics).toInt()
        val turtle = ImageView(context).apply {
            layoutParams = LayoutParams(iconWidth, ViewGroup.LayoutParams.MATCH_PARENT)
            scaleType = ImageView.ScaleType.FIT_CENTER
            setColorFilter(ContextCompat.getColor(context, R.color.scrim_contrast))
            setImageDrawable(context.getDrawable(R.drawable.ic_turtle))
        }

        val rabbit = ImageView(context).apply {
            layoutParams = LayoutParams(iconWidth, ViewGroup.LayoutParams.MATCH_PARENT)
            scaleType = ImageView.ScaleType.FIT_CENTER
            setColorFilter(ContextCompat.getColor(context, R.color.scrim_contrast))
            setImageDrawable(context.getDrawable(R.drawable.ic_rabbit))
        }

        addView(LinearLayout(context).apply {
            orientation = HORIZONTAL
            layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f)
            gravity = Gravity.CENTER_VERTICAL
            addView(defaultFramesPaceButton)
            addView(turtle)
            addView(framesPaceSlider)
            addView(rabbit)
        })

        update()
    }

    /**
     * Unlike a label click, this does not notify the delegate.
     */
    fun setUnits(units: ToolboxUnits) {
        this.units = units
        update()
    }

    /**
     * Re-clamps the current time, since a smaller count shrinks runningTime.
     */
    fun setFramesCount(framesCount: Int) {
        this.framesCount = framesCount
        setTime(time) // updates the time position to be within the boundaries
        update()
    }

    /**
     * Example: frame 3 at 1000 ms pace gives time 3000; out-of-range frames are clamped by
     * setTime.
     */
    fun setFrame(frame: Int) {
        setTime(frame * framesPace)
        update()
    }

    /**
     * Also moves the position one pace later, clamped to the new end.
     */
    fun addFrame() {
        framesCount += 1
        setTime(time + framesPace)
        update()
    }

    /**
     * Also moves the position one pace earlier, clamped at 0.
     */
    fun removeFrame() {
        framesCount -= 1
        setTime(time - framesPace)
        update()
    }

    /**
     * Position as a fraction of runningTime; 0 when runningTime is 0, which avoids dividing by
     * zero. Setting 0.5 with a runningTime of 4000 gives time 2000.
     */
    var scrubberValue: Float get() =
            if (runningTime == 0) 0f
            else (time.toDouble() / runningTime).toFloat()
        set(value) {
            setTime((value * runningTime).toInt())
            update()
        }

    /**
     * Updates `time` and `frame` making sure they are in boundaries
     */
    private fun setTime(time: Int) {
        // Reads the computed runningTime once, because the parameter shadows the field.
        val runningTime = this.runningTime
        // Example: with a runningTime of 4000, -50 becomes 0 and 4200 becomes 4000.
        val time = max(0, min(time, runningTime))
        // NOTE: `time` cannot be discrete as per how the slider works so transform it
        // into a discrete frame taking into account the framesCount
        this.frame = if (time >= runningTime) {
            // if we are at the ending, frame is always the last frame because
            // completely rounded values of `frame = (time / runningTime) * (framesCount - 1)`
            // might produce a `framesCount - 2` value due to imprecision when rounding down time
            (framesCount - 1)
        } else {
            (((framesCount - 1).toDouble() * (time.toDouble() / runningTime))).toInt()
        }
        this.time = time
    }

    /**
     * Fully re-derives every widget from state. The delegate is told the frame on each call, even
     * if the frame did not change.
     */
    private fun update() {
        delegate?.onFrameChanged(frame)

        if (!scrubberActive) {
            this.scrubber.value = scrubberValue
        }
        this.scrubber.isEnabled = canScrub()

        this.currentTimeLabel.text = if (this.units == ToolboxUnits.Seconds) displayMilliseconds(time) else displayFrames(frame + 1)
        this.runningTimeLabel.text = if (this.units == ToolboxUnits.Seconds) displayMilliseconds(runningTime) else displayFrames(framesCount)

        this.beginningButton.isEnabled = canBeginning()

        this.previousFrameButton.isEnabled = canPreviousFrame()

        this.playButton.isEnabled = canPlay()
        // Shows pause during a scrubber drag that interrupted playback, so the icon does not
        // flicker between touch down and touch up.
        this.playButton.setImageDrawable(context.getDrawable(if (!playing && !resumePlayOnTouchUp) {
            R.drawable.ic_play
        } else {
            R.drawable.ic_pause
        }))

        this.nextFrameButton.isEnabled = canNextFrame()

        this.endingButton.isEnabled = canEnding()

        if (!framesPaceSliderActive) {
            this.framesPaceSlider.value = framesPaceToFramesPaceSliderValue(framesPace)
        }
        this.defaultFramesPaceButton.visibility = if (defaultFramesPace == null) View.GONE else View.VISIBLE
        // Disabled, and dimmed below, when the pace already equals the default.
        this.defaultFramesPaceButton.isEnabled = !(defaultFramesPace != null && defaultFramesPace == framesPace)
        this.defaultFramesPaceButton.setTextColor(ContextCompat.getColor(context, if (defaultFramesPace == null || defaultFramesPace != framesPace) {
            R.color.scrim_contrast
        } else {
            R.color.scrim_contrast_less
        }))
    }

    /**
     * Keeps the same relative position: with 5 frames at 1000 ms and time 2000 (fraction 0.5), a
     * pace of 2000 gives time 4000, so the frame stays 2.
     */
    fun setFramesPace(framesPace: Int) {
        val scrubberValue = scrubberValue
        this.framesPace = framesPace
        setTime((scrubberValue * runningTime).toInt())
        // stopHelper and then restartTimer reschedule the tick; restartTimer sets playing back to
        // true.
        if (playing) {
            this.stopHelper()
            this.restartTimer()
        }
        update()
    }

    /**
     * Clears playback without refreshing the widgets; callers run update() themselves.
     */
    fun stopHelper() {
        playing = false
        clearTimer()
    }

    fun setDefaultFramesPace(defaultFramesPace: Int) {
        this.defaultFramesPace = defaultFramesPace
        update()
    }

    /**
     * Does nothing when not playing.
     */
    fun stop() {
        if (playing) {
            this.stopHelper()
            update()
        }
    }

    private fun play() {
        if (!playing) {
            // At the last frame, play rewinds to the start first.
            if (frame == (framesCount - 1)) {
                setTime(0)
            }
            this.restartTimer()
            update()
        }
    }

    private fun canScrub(): Boolean = framesCount > 1

    private fun canBeginning(): Boolean = time > 0
    private fun canPreviousFrame(): Boolean = canBeginning()
    private fun canPlay(): Boolean = framesCount > 1
    private fun canNextFrame(): Boolean = canEnding()
    private fun canEnding(): Boolean = time < runningTime

    /**
     * Also notifies the delegate, so the choice can be stored.
     */
    private fun onTimeLabelClicked() {
        val units = if (this.units == ToolboxUnits.Seconds) {
            ToolboxUnits.Frames
        } else ToolboxUnits.Seconds
        this.units = units
        delegate?.onToolboxUnitsChanged(units)
        update()
    }

    /**
     * Remembers whether playback was running before stopping it. stop() runs update() while
     * scrubberActive is true, so the thumb is not moved.
     */
    fun onScrubberTouchDown() {
        this.scrubberActive = true
        this.resumePlayOnTouchUp = playing
        this.stop()
    }

    fun onScrubberTouchUp() {
        scrubberActive = false
        // Resumes only if the drag did not end at the last position.
        if (resumePlayOnTouchUp && canEnding()) {
            this.play()
        }
        this.resumePlayOnTouchUp = false
        this.update()
    }

    fun onScrubberValueChanged(value: Float) {
        this.scrubberValue = value
    }

    /**
     * Restarts the timer while playing, so the next tick is a full interval after the jump.
     */
    private fun onStartClicked() {
        if (canBeginning()) {
            this.setTime(0)
            if (playing) {
                this.restartTimer()
            }
            update()
        }
    }

    private fun onPreviousClicked() {
        // Inside frame 0, time may be above 0, so this snaps to exactly 0 instead of stepping back
        // one pace.
        if (frame < 1) {
            this.onStartClicked()
        } else {
            if (canPreviousFrame()) {
                this.setTime(time - framesPace)
                if (playing) {
                    this.restartTimer()
                }
                update()
            }
        }
    }

    private fun onPlayClicked() {
        if (playing) {
            stop()
        } else {
            this.play()
        }
    }

    private fun onNextClicked() {
        // Example: with 5 frames, frames 3 and 4 jump straight to the end, so the final step lands
        // exactly on runningTime.
        if (frame >= (framesCount - 2)) {
            this.onEndClicked()
        } else {
            if (canNextFrame()) {
                this.setTime(time + framesPace)
                if (playing) {
                    // If the step reached the end, playback stops instead of rescheduling.
                    if (!canNextFrame()) {
                        this.stopHelper()
                    } else {
                        this.restartTimer()
                    }
                }
                update()
            }
        }
    }

    /**
     * Reaching the end always stops playback.
     */
    private fun onEndClicked() {
        if (canEnding()) {
            this.setTime(runningTime)
            this.stopHelper()
            update()
        }
    }

    /**
     * Applies the stored default and reports it, just as a slider change does.
     */
    private fun onDefaultFramesPaceClicked() {
        defaultFramesPace?.let {
            this.setFramesPace(it)
            delegate?.onFramesPaceChanged(it)
        }
    }

    fun onFramesPaceSliderTouchDown() {
        framesPaceSliderActive = true
    }

    fun onFramesPaceSliderTouchUp() {
        framesPaceSliderActive = false
        update()
    }

    /**
     * Each user move of the pace slider changes the pace at once and notifies the delegate.
     */
    fun onFramesPaceSliderValueChanged(value: Float) {
        val framesPace = framesPaceSliderValueToFramesPace(value)
        this.setFramesPace(framesPace)
        delegate?.onFramesPaceChanged(framesPace)
    }

    /**
     * The timer advances time by this amount and reposts with the same delay, so playback runs at
     * real-time speed.
     */
    private val timerTickIncrement = 15 // ms
    /**
     * Keeps rescheduling itself until the end is reached, then stops; if it runs with no room
     * left, it only calls stop().
     */
    private fun tick() {
        if (this.canEnding()) {
            this.setTime(this.time + timerTickIncrement)
            if (!this.canEnding()) {
                this.stopHelper()
            } else {
                handler.postDelayed(runTask, timerTickIncrement.toLong())
            }
            this.update()
        } else {
            this.stop()
        }
    }

    /**
     * A single instance, so removeCallbacks in clearTimer can find and cancel any pending tick.
     */
    private val runTask: Runnable = object : Runnable {
        override fun run() {
            tick()
        }
    }

    /**
     * Cancels any pending tick once the view leaves the window.
     */
    override fun onDetachedFromWindow() {
        Log.d("<AuroraBoard>", "<Toolbox><onDetachedFromWindow> BEGIN")
        super.onDetachedFromWindow()
        clearTimer()
        Log.d("<AuroraBoard>", "<Toolbox><onDetachedFromWindow> END")
    }

    private fun clearTimer() {
        handler.removeCallbacks(runTask)
    }

    /**
     * Removing first ensures only one tick is queued at a time.
     */
    private fun restartTimer() {
        clearTimer()
        handler.postDelayed(runTask, timerTickIncrement.toLong())
        this.playing = true
    }
}

//
// Frames pace <-> Slider
//
private fun normalize(value: Double, oldMin: Double, oldMax: Double, newMin: Double, newMax: Double): Double {
    // Linear remap, e.g. 0.25 from [0, 1] onto [10, 20] gives 12.5.
    return (((value - oldMin) / (oldMax - oldMin)) * (newMax - newMin) + newMin)
}

/**
 * Maps slider 0..1 to pace on a log scale, reversed so the right end is fast. Slider 1 gives
 * exp(ln 1000) = 1000, slider 0 gives 60000, and 0.5 gives about sqrt(1000 * 60000), truncated to
 * 7745.
 */
internal fun framesPaceSliderValueToFramesPace(sliderValue: Float): Int {
    val logMin = ln(minFramesPace.toDouble())
    val logMax = ln(maxFramesPace.toDouble())
    val oldMin = 0.0
    val oldMax = 1.0
    val newMin = logMin
    val newMax = logMax
    val normalized = normalize(1.0 - sliderValue, oldMin, oldMax, newMin, newMax)
    val framesPace = exp(normalized)
    // The clamp absorbs floating-point drift at the ends and any input outside 0..1.
    return max(minFramesPace, min(maxFramesPace, framesPace.toInt()))
}

/**
 * Inverse of the mapping above: 1000 gives 1.0, 60000 gives 0.0, and paces outside the range are
 * clamped into 0..1.
 */
internal fun framesPaceToFramesPaceSliderValue(framesPace: Int): Float {
    val logMin = ln(minFramesPace.toDouble())
    val logMax = ln(maxFramesPace.toDouble())
    val oldMin = 0.0
    val oldMax = 1.0
    val newMin = logMin
    val newMax = logMax
    val normalized = normalize(ln(framesPace.toDouble()), newMin, newMax, oldMin, oldMax)
    return max(oldMin, min(oldMax, 1.0 - normalized)).toFloat()
}

/**
 * Formats as M:SS, or H:MM:SS once there are hours. Example: 65000 gives "1:05"; 3725000 gives
 * "1:02:05". Milliseconds are truncated.
 */
internal fun displayMilliseconds(milliseconds: Int): String {
    val hours = milliseconds / (60 * 60 * 1000)
    val hoursMilliseconds = hours * (60 * 60 * 1000)

    val minutes = (milliseconds - hoursMilliseconds) / (1000 * 60)
    val minutesMilliseconds = minutes * (1000 * 60)

    val seconds = (milliseconds - (hoursMilliseconds + minutesMilliseconds)) / 1000

    return StringBuilder().apply {
        append(if (hours > 0) {
            "${hours}:${String.format("%02d", minutes)}"
        } else {
            "$minutes"
        })
        append(String.format(":%02d", seconds))
    }.toString()
}

/**
 * Zero-pads to at least three digits: 7 gives "007"; 1234 stays "1234".
 */
internal fun displayFrames(frames: Int): String = String.format("%03d", frames)
