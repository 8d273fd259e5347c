/*
 * Implements a playback control panel for a frame sequence, modelled as a virtual timeline in
 * milliseconds on which frame k starts at k times the frame pace. Most user actions (the transport
 * buttons, the two sliders, the time labels) and each timer tick change time, frame count or pace
 * through setTime or setFramesPace, then call update. update sends the current frame to the
 * delegate and redraws labels, slider positions and button states from those fields. Playback is a
 * Runnable posted again on the view's Handler every 15 ms. The playing and resume flags let
 * scrubbing and window detach pause playback and resume it afterwards.
 */
package com.galvira.auroraboard.view

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.galvira.auroraboard.R
import com.google.android.material.slider.Slider
import kotlin.math.max
import kotlin.math.min

open class BasicPlaybackToolbox(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {
    /**
     * Receives frame, units and pace change notifications; while null, changes are only reflected
     * in the panel itself.
     */
    var delegate: ToolboxDelegate? = null

    /**
     * Reentrancy guard for update: writing scrubber.value or framesPaceSlider.value inside update
     * fires their change listeners, which lead back into update, and that nested call returns at
     * once.
     */
    private var _updating: Boolean = false

    /**
     * Chooses whether both labels show milliseconds or 1-based frame numbers; the time labels
     * toggle it on click.
     */
    private var units: ToolboxUnits = ToolboxUnits.Frames

    /**
     * Redraws right away so both labels switch format.
     */
    fun setUnits(value: ToolboxUnits) {
        units = value
        update()
    }

    // reflects the minimum amount of time between lights frames
    private var framesPace: Int = minFramesPace
    // pace restored by the reset button; the button is hidden while this is null
    private var defaultFramesPace: Int? = null

    /**
     * With the default of 1, runningTime is 0, so scrubbing and playing stay disabled until more
     * frames are set.
     */
    private var framesCount: Int = 1

    /**
     * setTime(time) clamps the current time into the new, possibly shorter, timeline before
     * redrawing.
     */
    fun setFramesCount(value: Int) {
        framesCount = value
        setTime(time)
        update()
    }

    // Current frame of the 'video'.
    private var frame: Int = 0
    // Current elapsed time in ms on virtual playback timeline.
    private var time: Int = 0

    /**
     * Time of the last frame's start, not of its end. For example, 5 frames at a pace of 100 give
     * 400, and a single frame gives 0.
     */
    private val runningTime: Int
        get() = (framesCount - 1) * framesPace

    /**
     * True while a tick is pending on the handler; restartTimer sets it and stopHelper clears it.
     */
    private var playing = false
    /**
     * Remembers that playback was running when a scrubber drag began, so it can resume on release
     * and the button keeps its pause icon meanwhile.
     */
    private var resumePlayOnTouchUp = false
    /**
     * Set on detach when playback was running; consumed on the next attach, and cleared by any
     * explicit stop.
     */
    private var resumePlayOnAttach = false

    /**
     * Clamps to [0, runningTime] and derives frame as floor(t / framesPace). With 5 frames at pace
     * 100, 250 gives frame 2, while 500 clamps to 400 and gives frame 4.
     */
    private fun setTime(value: Int) {
        val timeInRange = max(0, min(value, runningTime))
        val t = timeInRange.toDouble()
        val runningTime = runningTime.toDouble()
        // This branch also covers runningTime 0, where the clamped time is 0, so the division
        // below never divides by zero.
        frame = if (timeInRange >= runningTime) {
            framesCount - 1
        } else {
            ((framesCount - 1) * (t / runningTime)).toInt()
        }
        time = timeInRange
    }

    /**
     * Playhead as a fraction from 0 to 1 of runningTime; the slider reads and writes this. For
     * example, time 200 of 400 reads as 0.5.
     */
    var scrubberValue: Float
        get() {
            val run = runningTime
            return if (run == 0) {
                0.0f
            } else {
                val t = time.toDouble()
                val run = run.toDouble()
                (t / run).toFloat()
            }
        }
        set(value) {
            // Truncation toward zero: 0.51 of 400 becomes time 204, which falls on frame 2.
            setTime((value * runningTime).toInt())
            update()
        }

    /**
     * While a drag is in progress, update leaves the slider's own position alone so the thumb does
     * not jump under the finger.
     */
    private var scrubberActive: Boolean = false
    private var framesPaceSliderActive: Boolean = false

    private val scrubber: Slider

    private val currentTimeLabel: ToolboxTime
    private val runningTimeLabel: ToolboxTime

    private val beginningButton: ToolboxButton
    private val previousFrameButton: ToolboxButton
    private val playButton: ToolboxButton
    private val nextFrameButton: ToolboxButton
    private val endingButton: ToolboxButton

    private val defaultFramesPaceButton: TextView
    private val framesPaceSlider: Slider

    /**
     * Single place that turns the state fields into UI. It must run after any change to time,
     * frame, count, pace, units or the playing flags.
     */
    private fun update() {
        Log.d("<SampleApp>", "<BasicPlaybackToolbox><update> BEGIN")

        if (_updating) {
            Log.d("<SampleApp>", "<BasicPlaybackToolbox><update> END Already updating. Bailing out!")
            return
        }

        _updating = true

        // Sent on every update that passes the guard, even when the frame did not change.
        delegate?.onFrameChanged(frame)

        if (!scrubberActive) {
            // don't update the scrubber value when the scrubber is active
            scrubber.value = scrubberValue
        }
        scrubber.isEnabled = canScrub()

        val timeLabelText = if (units == ToolboxUnits.Seconds) {
            displayMilliseconds(time)
        } else {
            // Labels are 1-based, so frame 0 shows as 1 and the last frame shows the same number
            // as the running label.
            displayFrames(frame + 1)
        }
        currentTimeLabel.text = timeLabelText

        val runTimeLabelText = if (units == ToolboxUnits.Seconds) {
            displayMilliseconds(runningTime)
        } else {
            displayFrames(framesCount)
        }
        runningTimeLabel.text = runTimeLabelText

        beginningButton.isEnabled = canBeginning()
        previousFrameButton.isEnabled = canPreviousFrame()
        playButton.isEnabled = canPlay()
        // A pending resume after scrubbing also counts as playing for the icon.
        playButton.setImageDrawable(context.getDrawable(
                if (!playing && !resumePlayOnTouchUp) R.drawable.ic_play else R.drawable.ic_pause))
        nextFrameButton.isEnabled = canNextFrame()
        endingButton.isEnabled = canEnding()

        if (!framesPaceSliderActive) {
            val value = framesPaceToFramesPaceSliderValue(framesPace)
            framesPaceSlider.value = value
        }

        // Hidden while no default pace is known; shown but disabled and dimmed while the current
        // pace already equals the default.
        defaultFramesPaceButton.visibility = if (defaultFramesPace == null) GONE else VISIBLE
        defaultFramesPaceButton.isEnabled = defaultFramesPace == null || defaultFramesPace != framesPace
        defaultFramesPaceButton.setTextColor(ContextCompat.getColor(context,
                if (defaultFramesPace == null || defaultFramesPace != framesPace)
                    R.color.scrim_contrast
                else
                    R.color.scrim_contrast_less))

        _updating = false

        Log.d("<SampleApp>", "<BasicPlaybackToolbox><update> END")
    }

    /**
     * Each predicate gates one control. Previous and next share the start and end checks, because
     * their handlers fall back to the jump buttons near the edges.
     */
    private fun canScrub(): Boolean = framesCount > 1
    private fun canBeginning(): Boolean = time > 0
    private fun canPreviousFrame(): Boolean = canBeginning()
    private fun canPlay(): Boolean = framesCount > 1
    private fun canNextFrame(): Boolean = canEnding()
    private fun canEnding(): Boolean = time < runningTime

    /**
     * Keeps the playhead at the same fraction of the timeline across a pace change. With 5 frames,
     * pace 100 and time 200 (0.5), switching to pace 50 gives time 100, still frame 2. The timer
     * is stopped first and restarted after, so the next tick waits a full interval.
     */
    fun setFramesPace(value: Int) {
        val wasPlaying = playing
        if (wasPlaying) {
            stopHelper()
        }
        val scrubberV = scrubberValue
        framesPace = value
        setTime((scrubberV * runningTime).toInt())
        if (wasPlaying) {
            restartTimer()
        }
        update()
    }

    fun setDefaultFramesPace(value: Int) {
        defaultFramesPace = value
        update()
    }

    /**
     * Toggles units and reports the new choice so the delegate can keep it.
     */
    private fun onTimeLabelClicked() {
        units = if (units == ToolboxUnits.Seconds) ToolboxUnits.Frames else ToolboxUnits.Seconds
        delegate?.onToolboxUnitsChanged(units)
        update()
    }

    /**
     * Called when a scrubber drag begins; playback stops during the drag. stop() also clears any
     * pending resume on attach.
     */
    fun onScrubberTouchDown() {
        Log.d("<SampleApp>", "<BasicPlaybackToolbox><onScrubberTouchDown> BEGIN")
        scrubberActive = true
        resumePlayOnTouchUp = playing
        stop()
        Log.d("<SampleApp>", "<BasicPlaybackToolbox><onScrubberTouchDown> END")
    }

    /**
     * Resumes only if playback was running at touch-down and time is not already at the end.
     */
    fun onScrubberTouchUp() {
        Log.d("<SampleApp>", "<BasicPlaybackToolbox><onScrubberTouchUp> BEGIN")
        scrubberActive = false
        if (resumePlayOnTouchUp && canEnding()) {
            play()
        }
        resumePlayOnTouchUp = false
        update()
        Log.d("<SampleApp>", "<BasicPlaybackToolbox><onScrubberTouchUp> END")
    }

    /**
     * Fires for drags and also for programmatic writes in update; the latter hit the reentrancy
     * guard.
     */
    fun onScrubberValueChanged(value: Float) {
        Log.d("<SampleApp>", "<BasicPlaybackToolbox><onScrubberValueChanged> BEGIN")
        scrubberValue = value
        Log.d("<SampleApp>", "<BasicPlaybackToolbox><onScrubberValueChanged> END")
    }

    /**
     * When playing, the timer is restarted so the next tick comes a full interval after the jump.
     */
    private fun onStartClicked() {
        if (canBeginning()) {
            setTime(0)
            if (playing) { restartTimer() }
            update()
        }
    }

    /**
     * On frame 0, jumping to the start snaps a mid-frame time back to 0.
     */
    private fun onPreviousClicked() {
        if (frame < 1) {
            onStartClicked()
            return
        }
        if (canPreviousFrame()) {
            // Steps the time back by one pace rather than snapping to a frame boundary, so an
            // offset inside a frame is kept: 250 becomes 150, which is frame 1.
            setTime(time - framesPace)
            if (playing) { restartTimer() }
            update()
        }
    }

    private fun onPlayClicked() {
        if (playing) {
            stop()
        } else {
            play()
        }
    }

    /**
     * From the second-to-last frame onward, the move goes through onEndClicked, which lands
     * exactly on runningTime and stops playback.
     */
    protected fun onNextClicked() {
        if (frame >= framesCount - 2) {
            onEndClicked()
            return
        }
        if (canNextFrame()) {
            setTime(time + framesPace)
            if (playing) {
                // If the step reached the end, playback stops instead of scheduling another tick.
                if (!canNextFrame()) {
                    stopHelper()
                } else {
                    restartTimer()
                }
            }
            update()
        }
    }

    /**
     * Available to subclasses.
     */
    open fun onDidConnectToWall() {
        // The base implementation only logs; playback state is untouched.
        Log.d("<SampleApp>", "<bluetooth><BasicPlaybackToolbox><onDidConnectToWall> BEGIN")
        Log.d("<SampleApp>", "<bluetooth><BasicPlaybackToolbox><onDidConnectToWall> END")
    }

    /**
     * Available to subclasses.
     */
    open fun onDidDisconnectFromWall() {
        // The base implementation only logs; playback state is untouched.
        Log.d("<SampleApp>", "<bluetooth><BasicPlaybackToolbox><onDidDisconnectFromWall> BEGIN")
        Log.d("<SampleApp>", "<bluetooth><BasicPlaybackToolbox><onDidDisconnectFromWall> END")
    }

    /**
     * Available to subclasses.
     */
    open fun onCharacteristicUpdated() {
        // The base implementation only logs; playback state is untouched.
        Log.d("<SampleApp>", "<bluetooth><BasicPlaybackToolbox><onCharacteristicUpdated> BEGIN")
        Log.d("<SampleApp>", "<bluetooth><BasicPlaybackToolbox><onCharacteristicUpdated> END")
    }

    private fun onEndClicked() {
        if (canEnding()) {
            // Playback always stops here, because no timeline remains to run.
            setTime(runningTime)
            stopHelper()
            update()
        }
    }

    private fun onDefaultFramesPaceClicked() {
        // Does nothing while no default pace has been set.
        val value = defaultFramesPace ?: return
        setFramesPace(value)
        delegate?.onFramesPaceChanged(value)
    }

    /**
     * Prevents update from writing the pace back into the slider during a drag.
     */
    fun onFramesPaceSliderTouchDown() {
        framesPaceSliderActive = true
    }

    fun onFramesPaceSliderTouchUp() {
        framesPaceSliderActive = false
        // Redraws once on release, now including the slider position.
        update()
    }

    /**
     * Each value change applies the pace right away and reports it to the delegate.
     */
    fun onFramesPaceSliderValueChanged(sliderValue: Float) {
        val newFramesPace = framesPaceSliderValueToFramesPace(sliderValue)
        setFramesPace(newFramesPace)
        delegate?.onFramesPaceChanged(newFramesPace)
    }

    /**
     * Public stop: it also cancels a pending resume on attach, and redraws only if a timer was
     * actually running.
     */
    fun stop() {
        resumePlayOnAttach = false
        if (playing) {
            stopHelper()
            update()
        }
    }

    fun setFrame(index: Int) {
        // Does not call update, so the labels, controls and delegate reflect the new frame only on
        // the next update.
        setTime(index * framesPace)
    }

    /**
     * Grows the timeline by one pace first, so advancing by one pace keeps the playhead on the
     * same relative step. For example, at the last frame it moves onto the new last frame.
     */
    fun addFrame() {
        framesCount += 1
        setTime(time + framesPace)
        update()
    }

    fun removeFrame() {
        // Shrinks the timeline first, then steps back one pace; setTime clamps the result into the
        // shorter range.
        framesCount -= 1
        setTime(time - framesPace)
        update()
    }

    /**
     * Start playback
     */
    private fun play() {
        // Pressing play on the last frame rewinds to 0 first, so playback never starts with no
        // timeline left.
        if (!playing) {
            if (frame == framesCount - 1) {
                setTime(0)
            }
            restartTimer()
            update()
        }
    }

    /**
     * Stops the timer and clears playing without redrawing or touching resume flags; callers
     * redraw themselves.
     */
    fun stopHelper() {
        playing = false
        clearTimer()
    }

    private fun clearTimer() {
        // Removes any pending tick, so a stopped timer posts nothing more.
        handler.removeCallbacks(runTask)
    }

    // Step
    // 10 = 100 fps
    // 16 = 60 fps
    // 20 = 50 fps
    // 24 = 40 fps
    // 48 = 20 fps
    private val timerTickIncrement: Int /* ms */ = 15

    /**
     * Clears first, so at most one tick is ever pending even when this is called while already
     * playing.
     */
    private fun restartTimer() {
        clearTimer()
        handler.postDelayed(runTask, timerTickIncrement.toLong())
        playing = true
    }

    /**
     * Kept in one field so clearTimer can remove exactly the callback that was posted.
     */
    private val runTask = Runnable {
        tick()
    }

    /**
     * Advances the virtual time by the fixed 15 ms per tick, not by the real elapsed time. Any
     * handler delay therefore makes playback run slower than the timeline.
     */
    private fun tick() {
        if (canEnding()) {
            // Playback has timeline to run
            setTime(time + timerTickIncrement)
            if (!canEnding()) {
                // Technically, passing the end of the light show sequence-- stop playback.
                // That is, wipe out any extra ms incremented.
                stopHelper()
            } else {
                handler.postDelayed(runTask, timerTickIncrement.toLong())
            }
            update()
        } else {
            // Playback is at end-- bail out.
            stop()
        }
    }

    /**
     * Builds three equal-height rows: time labels around the scrubber, the five transport buttons,
     * and the reset button, turtle, pace slider and rabbit. The final update call gives all
     * controls their initial state.
     */
    init {
        orientation = VERTICAL
        var dp = 0

        // container padding
        dp = 12
        // Converts dp to pixels for the current display density, truncating the result.
        val horizontalPadding: Int = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), resources.displayMetrics).toInt()
        dp = 8
        val verticalPadding: Int = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), resources.displayMetrics).toInt()
        setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding)
        background = context.getDrawable(R.drawable.toolbox_background)

        // The listeners are attached here, so a later programmatic value change also reaches
        // onScrubberValueChanged.
        scrubber = ToolboxSlider(context)
        scrubber.layoutParams = LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.MATCH_PARENT,
                1.0f)
        scrubber.addOnChangeListener { _, value, _ ->
            onScrubberValueChanged(value)
        }
        scrubber.addOnSliderTouchListener(object : Slider.OnSliderTouchListener {
            override fun onStartTrackingTouch(slider: Slider) {
                onScrubberTouchDown()
            }
            override fun onStopTrackingTouch(slider: Slider) {
                onScrubberTouchUp()
            }
        })

        currentTimeLabel = ToolboxTime(context)
        runningTimeLabel = ToolboxTime(context)
        for (timeLabel in listOf(currentTimeLabel, runningTimeLabel)) {
            timeLabel.layoutParams = LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT)
            // Both labels share one click action that toggles display units.
            timeLabel.setOnClickListener {
                onTimeLabelClicked()
            }
        }

        val row1 = LinearLayout(context)
        row1.orientation = HORIZONTAL
        row1.layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT, 0,  1.0f)
        row1.gravity = Gravity.CENTER_VERTICAL
        row1.addView(currentTimeLabel)
        row1.addView(scrubber)
        row1.addView(runningTimeLabel)
        addView(row1)

        beginningButton = ToolboxButton(context)
        // Zero width with weight 1 splits the row evenly among the five buttons.
        beginningButton.layoutParams = LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f)
        beginningButton.setImageDrawable(context.getDrawable(R.drawable.ic_start))
        beginningButton.setOnClickListener { onStartClicked() }

        previousFrameButton = ToolboxButton(context)
        previousFrameButton.layoutParams = LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f)
        previousFrameButton.setImageDrawable(context.getDrawable(R.drawable.ic_previous))
        previousFrameButton.setOnClickListener { onPreviousClicked() }

        playButton = ToolboxButton(context)
        playButton.layoutParams = LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f)
        playButton.setImageDrawable(context.getDrawable(R.drawable.ic_play))
        playButton.setOnClickListener { onPlayClicked() }

        nextFrameButton = ToolboxButton(context)
        nextFrameButton.layoutParams = LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f)
        nextFrameButton.setImageDrawable(context.getDrawable(R.drawable.ic_next))
        nextFrameButton.setOnClickListener { onNextClicked() }

        endingButton = ToolboxButton(context)
        endingButton.layoutParams = LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f)
        endingButton.setImageDrawable(context.getDrawable(R.drawable.ic_end))
        endingButton.setOnClickListener { onEndClicked() }

        val row2 = LinearLayout(context)
        row2.orientation = HORIZONTAL
        row2.layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT, 0,  1.0f)
        row2.gravity = Gravity.CENTER_VERTICAL
        row2.addView(beginningButton)
        row2.addView(previousFrameButton)
        row2.addView(playButton)
        row2.addView(nextFrameButton)
        row2.addView(endingButton)
        addView(row2)

        defaultFramesPaceButton = TextView(context)
        defaultFramesPaceButton.layoutParams = LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT)
        dp = 8
        val padV: Int = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), resources.displayMetrics).toInt()
        // Right padding is twice the vertical padding, which separates the reset text from the
        // turtle icon.
        val padRight = padV * 2
        defaultFramesPaceButton.setPadding(0, padV, padRight, padV)
        defaultFramesPaceButton.text = "reset"
        defaultFramesPaceButton.textSize = 12.0f
        defaultFramesPaceButton.setOnClickListener { onDefaultFramesPaceClicked() }

        framesPaceSlider = ToolboxSlider(context)
        framesPaceSlider.layoutParams = LayoutParams(
                0,
                LayoutParams.MATCH_PARENT,
                1.0f)
        framesPaceSlider.addOnChangeListener { _, value, _ ->
            onFramesPaceSliderValueChanged(value)
        }
        framesPaceSlider.addOnSliderTouchListener(object : Slider.OnSliderTouchListener {
            override fun onStartTrackingTouch(slider: Slider) {
                onFramesPaceSliderTouchDown()
            }
            override fun onStopTrackingTouch(slider: Slider) {
                onFramesPaceSliderTouchUp()
            }
        })

        // Both speed icons get the same fixed width of 30 dp, so the pace slider takes the rest of
        // the row.
        val turtleWidth = 30
        val dpValue = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, turtleWidth.toFloat(), resources.displayMetrics).toInt()
        val turtle = ImageView(context)
        turtle.layoutParams = LayoutParams(dpValue, LayoutParams.MATCH_PARENT)
        turtle.scaleType = ImageView.ScaleType.FIT_CENTER
        turtle.setColorFilter(ContextCompat.getColor(context, R.color.scrim_contrast))
        turtle.setImageDrawable(context.getDrawable(R.drawable.ic_turtle))
        val rabbit = ImageView(context)
        rabbit.layoutParams = LayoutParams(dpValue, LayoutParams.MATCH_PARENT)
        rabbit.scaleType = ImageView.ScaleType.FIT_CENTER
        rabbit.setColorFilter(ContextCompat.getColor(context, R.color.scrim_contrast))
        rabbit.setImageDrawable(context.getDrawable(R.drawable.ic_rabbit))

        val row3 = LinearLayout(context)
        row3.orientation = HORIZONTAL
        row3.layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT, 0,  1.0f)
        row3.gravity = Gravity.CENTER_VERTICAL
        row3.addView(defaultFramesPaceButton)
        row3.addView(turtle)
        row3.addView(framesPaceSlider)
        row3.addView(rabbit)
        addView(row3)

        // Must come after every view field is assigned, because update reads all of them.
        update()
    }

    override fun onDetachedFromWindow() {
        Log.d("<SampleApp>", "<BasicPlaybackToolbox><onDetachedFromWindow> BEGIN")
        // Pauses playback so it stops advancing once the view leaves the window; it resumes on
        // reattach.
        resumePlayOnAttach = playing
        if (playing) {
            stopHelper()
            update()
        }
        super.onDetachedFromWindow()
        Log.d("<SampleApp>", "<BasicPlaybackToolbox><onDetachedFromWindow> END")
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Resumes only if playback ran at detach, nothing stopped it since, and time remains
        // before the end.
        if (resumePlayOnAttach && canEnding()) {
            play()
        }
        // Cleared in every case, so a later attach never resumes on a stale flag.
        resumePlayOnAttach = false
    }
}
