package com.galvira.auroraboard.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.View
import com.galvira.auroraboard.model.PlacementRole
import com.galvira.auroraboard.service.AllServices
import com.galvira.auroraboard.service.ClimbDrawingServices

class ClimbView(
    context: Context,
    attrs: AttributeSet


) : View(context, attrs), OnClimbGestureListener {

    private val minScale: Float = 1f
    private val maxScale: Float = 5f
    private var touchHandler: ClimbTouchHandler? = null
    private val holdSetBitmaps = mutableListOf<Bitmap>()
    private var wallBitmap: Bitmap? = null
    private val circles = mutableListOf<Circle>()

    /**
     * Scale multiplies the aspect-fit factor, and onPanZoom keeps it within minScale..maxScale.
     * Left and top are pan offsets in view pixels, added to the aspect-fit shift.
     */
    private var scale = 1f
    private var top = 0f
    private var left = 0f

    private var model: ClimbDrawingModel? = null
    private var featuredCircle: Circle? = null
    private var colorBlind: Boolean = false

    fun setTouchHandler(touchHandler: ClimbTouchHandler) {
        this.touchHandler = touchHandler
    }

    override fun onSwipeLeft(): Boolean {
        Log.d("<AuroraBoard>", "<touch><Climb><onSwipeLeft> BEGIN")
        // A swipe is forwarded only when not zoomed in, so a swipe while zoomed only pans. It is
        // reported as consumed either way.
        if (scale == minScale) touchHandler?.onSwipeLeft()
        Log.d("<AuroraBoard>", "<touch><Climb><onSwipeLeft> END Returning true.")
        return true
    }

    override fun onSwipeRight(): Boolean {
        Log.d("<AuroraBoard>", "<touch><Climb><onSwipeRight>")
        if (scale == minScale) touchHandler?.onSwipeRight()
        Log.d("<AuroraBoard>", "<touch><Climb><onSwipeRight> END Returning true.")
        return true
    }

    /**
     * Requires wallBitmap to be set and throws otherwise. With a 1080x1920 view and a 1000x1500
     * bitmap, the fit factor is 1.08 and the image is shifted down 150 px. At scale 2 it is drawn
     * 2160 wide.
     */
    private fun getGeometry(): Geometry {
        val currWallBitmap = wallBitmap!!
        val viewWidth = width.toFloat()
        val viewHeight = this.height.toFloat()
        val bitmapWidth = currWallBitmap.width.toFloat()
        val bitmapHeight = currWallBitmap.height.toFloat()
        val scaleFillWidthFactor = viewWidth / bitmapWidth
        val scaleFillHeightFactor = viewHeight / bitmapHeight
        val aspectFitFactor = minOf(scaleFillWidthFactor, scaleFillHeightFactor)
        val aspectFitShiftLeft = (viewWidth - aspectFitFactor * bitmapWidth) / 2
        val aspectFitShiftTop = (viewHeight - aspectFitFactor * bitmapHeight) / 2
        val currScale = scale * aspectFitFactor
        val currWidth = currScale * bitmapWidth
        val currHeight = currScale * bitmapHeight
        val currLeft = left + aspectFitShiftLeft
        val currTop = top + aspectFitShiftTop
        return Geometry(
            viewWidth,
            viewHeight,
            bitmapWidth,
            bitmapHeight,
            scaleFillWidthFactor,
            scaleFillHeightFactor,
            aspectFitFactor,
            aspectFitShiftLeft,
            aspectFitShiftTop,
            currScale,
            currWidth,
            currHeight,
            currLeft,
            currTop
        )
    }

    override fun onPanZoom(focusX: Float, focusY: Float, panX: Float, panY: Float, zoom: Float): Boolean {
        Log.d("<AuroraBoard>", "<touch><Climb><onPanZoom> BEGIN focusX = $focusX, focusY = $focusY, panX = $panX, panY = $panY, zoom = $zoom.")
        if (wallBitmap == null) {
            Log.d("<AuroraBoard>", "<touch><Climb><onPanZoom> END The wallBitmap object is null. Bailing out. Returning true.")
            return true
        }

        // Step 1.
        // Get geometry parameters of aspect-fit when scale, top, and left are transformed
        // into scale and rectangle on the screen.
        // Get also the geometry parameters of the scale-to-width and scale-to-height before adjustment.
        val geo = getGeometry()
        // Before adjustments, scale of wall bitmap to get image on screen.
        var newScale = scale * zoom
        // Clamped to 1..5, so zooming out never shrinks the image below aspect-fit.
        newScale = newScale.coerceAtLeast(minScale).coerceAtMost(maxScale)
        val adjScale = geo.aspectFitFactor * newScale
        val adjWidth = adjScale * geo.bitmapWidth
        val adjHeight = adjScale * geo.bitmapHeight
        // Before adjustments, relationship between focus point and left and top
        var newLeft = focusX - panX - (focusX - geo.currLeft) / geo.currWidth * adjWidth
        var newTop = focusY - panY - (focusY - geo.currTop) / geo.currHeight * adjHeight

        // Step 2.
        // Adjustments to left and top to avoid gaps in wall image beyond bitmap edges
        if (geo.scaleFillWidthFactor < geo.scaleFillHeightFactor) {
            // Scale-to-width approach.
            // Adjust top: if the scaled wall image height is less than the view height,
            // then the wall image is top and bottom aligned.
            // Else, either the top edge touches the top of the view (i.e. a top gap),
            // or the bottom edge touches the bottom of the view (i.e., a bottom gap),
            // or the wall image is inside the view (both top and bottom gaps remain).
            if (adjHeight < geo.viewHeight) newTop = (geo.viewHeight - adjHeight) / 2 // No top and bottom gaps
            else if (newTop > 0) newTop = 0f // A top gap cannot appear
            else if (newTop + adjHeight < geo.viewHeight) newTop = geo.viewHeight - adjHeight // A bottom gap cannot appear
            // Adjust left: if left is greater than 0, then a gap has appeared to the left of the box.
            // Adjust left to 0 to tabulate the left edge.
            // Else if the right edge of the box is less than the right edge of the view,
            // then a gap has appeared to the right of the box.
            // Adjust left so that the right edge of the box is tabulated with the right edge of the view.
            if (newLeft > 0) newLeft = 0f // Left gap cannot appear
            else if (newLeft + adjWidth < geo.viewWidth) newLeft = geo.viewWidth - adjWidth  // Right gap cannot appear
        } else {
            // Scale-to-height approach.
            // Adjust top: if top is greater than 0, then a gap has appeared at the top of the box.
            // Adjust top to 0 to tabulate the top edge.
            // Else if the bottom of the box is less than the bottom of the view,
            // then a gap has appeared below the box.
            // Adjust top so that the bottom edge of the box is tabulated with the bottom edge of the view.
            if (newTop > 0) newTop = 0f // Top gap cannot appear
            else if (newTop + adjHeight < geo.viewHeight) newTop = geo.viewHeight - adjHeight // Bottom  gap cannot appear
            // Adjust left: if the scaled wall image width is less than the view width,
            // then the wall image is left and right aligned.
            // Else, either the left edge touches the left of the view (i.e. a left gap),
            // or the right edge touches the right of the view (i.e., a right gap),
            // or the wall image is inside the view (both left and right gaps remain).
            if (adjWidth < geo.viewWidth) newLeft = (geo.viewWidth - adjWidth) / 2 // No left and right gaps
            else if (newLeft > 0) newLeft = 0f // A left gap cannot appear
            else if (newLeft + adjWidth < geo.viewWidth) newLeft = geo.viewWidth - adjWidth  // A right gap cannot appear
        }

        // Step 3.
        // Reverse-collect geometry adjustments and set ClimbView state
        scale = adjScale / geo.aspectFitFactor
        left = newLeft - geo.aspectFitShiftLeft
        top = newTop - geo.aspectFitShiftTop
        invalidate()
        Log.d("<AuroraBoard>", "<touch><Climb><onPanZoom> END Returning true.")
        return true
    }

    override fun onSingleTapUp(focusX: Float, focusY: Float): Boolean {
        Log.d("<AuroraBoard>", "<touch><Climb><onSingleTapUp> BEGIN focusX = $focusX, focusY = $focusY")

        val theModel = model
        if (theModel != null && wallBitmap != null) {
            // Get wall image rectangle on screen
            val geo = getGeometry()

            // Taps outside the drawn image are ignored but still reported as consumed.
            if (
                focusX < geo.currLeft ||
                focusX > geo.currLeft + geo.currWidth ||
                focusY < geo.currTop ||
                focusY > geo.currTop + geo.currHeight
            ) {
                Log.d("<AuroraBoard>", "<touch><Climb><onSingleTapUp> END Tap was outside the wall image on screen. Bailing out.")
                return true
            }

            // Transfer screen coordinates to board coordinates.
            // Screen coordinates also take into account the pinch pan and zoom changes.
            val circleX = (focusX - geo.currLeft) / geo.currWidth
            val moonBoardX = theModel.edgeLeft + (theModel.edgeRight - theModel.edgeLeft) * circleX
            val circleY = (geo.currHeight - (focusY - geo.currTop)) / geo.currHeight
            val moonBoardY = theModel.edgeBottom + (theModel.edgeTop - theModel.edgeBottom) * circleY
            touchHandler?.onTap(moonBoardX, moonBoardY)
        }
        Log.d("<AuroraBoard>", "<touch><Climb><onSingleTapUp> END Returning true.")
        return true
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return climbGestureDetector.onTouchEvent(event)
    }

    /**
     * Passes this view as the listener for swipes, taps and pan/zoom.
     */
    private val climbGestureDetector = ClimbGestureDetector(context, this)

    /**
     * Everything is drawn in wall-bitmap pixels under one transform. The featured marker goes last
     * so it sits on top.
     */
    override fun onDraw(canvas: Canvas?) {
        Log.d("<AuroraBoard>", "<drawing><Climb><onDraw> BEGIN")
        if (canvas == null) {
            Log.d("<AuroraBoard>", "<drawing><Climb><onDraw> END The canvas object is null. Bailing out.")
            return
        }
        val currWallBitmap = wallBitmap
        if (currWallBitmap == null) {
            Log.d("<AuroraBoard>", "<drawing><Climb><onDraw> END The wallBitmap object is null. Bailing out.")
            return
        }
        val geo = getGeometry()
        // Save and restore keep the pan/zoom transform from leaking into later drawing.
        canvas.save()
        canvas.translate(geo.currLeft, geo.currTop)
        canvas.scale(geo.currScale, geo.currScale)
        Log.d("<AuroraBoard>", "<drawing><Climb><onDraw> Will draw the wall bitmap.")
        canvas.drawBitmap(currWallBitmap, 0f, 0f, null)
        for (bitmap in holdSetBitmaps) {
            Log.d("<AuroraBoard>", "<drawing><Climb><onDraw> Will draw a hold set bitmap.")
            canvas.drawBitmap(bitmap, 0f, 0f, null)
        }
        for (circle in circles) {
            canvas.drawShape(circle, currWallBitmap, colorBlind)
        }
        val circle = featuredCircle
        if (circle != null) {
            canvas.drawShape(circle, currWallBitmap, colorBlind)
        }
        canvas.restore()
        Log.d("<AuroraBoard>", "<drawing><Climb><onDraw> END")
    }

    /**
     * Images are reloaded only when their filenames change, but the circles are rebuilt on every
     * call. Hold set images that come back null are skipped.
     */
    fun setModel(model: ClimbDrawingModel) {
        // Remember the previous ClimbDrawingModel object
        val previousModel = this.model

        // Store the given ClimbDrawingModel object in ClimbView
        this.model = model

        // If the model's wallImageFilename is different than the previous's one
        // or if there was no previous model (meaning that the model is created for the first time)
        // then get the new wall image
        if ( previousModel == null || previousModel.wallImageFilename != model.wallImageFilename) {
            this.wallBitmap = ClimbDrawingServices.photoAlbum.getImage(model.wallImageFilename)
        }
        // If the model's hold set image filenames are different than the previous's ones
        // or if there was no previous model (meaning that the model is created for the first time)
        // then get the new hold set images
        if (previousModel == null || previousModel.holdSetImageFilenames != model.holdSetImageFilenames) {
            // Free resources
            holdSetBitmaps.clear()
            for (filename in model.holdSetImageFilenames) {
                val bitmap = ClimbDrawingServices.photoAlbum.getImage(filename)
                if (bitmap != null) {
                    holdSetBitmaps.add(bitmap)
                }
            }
        }
        // Free resources
        clearTimer()
        // Empty old climb placement data
        circles.clear()
        // If the wall background image has not been returned by now or null was returned
        // then the job is done
        val currentWallBitmap = this.wallBitmap ?: return
        // If edges are not defined, they are 0 and the result is division by zero.
        val widthModel = model.edgeRight - model.edgeLeft
        val heightModel = model.edgeTop - model.edgeBottom
        // Define the scales used to transform the board coordinates to wall bitmap coordinates.
        val scaleX = currentWallBitmap.width.toDouble() / widthModel
        val scaleY = currentWallBitmap.height.toDouble() / heightModel
        // The smaller of the two scales sets the marker radius and stroke width.
        val circleAreaScale = minOf(scaleX, scaleY)
        // The radius is 4 board units and the stroke 0.8, converted to bitmap pixels with the
        // smaller scale.
        val circleRadius = (circleAreaScale * 4.0).toFloat()
        val circleStrokeWidth = (circleAreaScale * 0.8).toFloat()

        val rolesById = mutableMapOf<Any, PlacementRole>()
        for (role in AllServices.readPlacementRoles()) {
            rolesById[role.id] = role
        }

        // For each of the received CPMD objects
        for (cpmd in model.cpmds) {
            // Get the shifted and scaled x value
            val shiftedAndScaledX = (cpmd.x - model.edgeLeft) * scaleX
            // Get the shifted and scaled y value
            val shiftedAndScaledY = (model.edgeBottom + heightModel - cpmd.y) * scaleY
            // Find the role given the CPMD info
            val role = rolesById[cpmd.roleId]
            // Get the color assigned to the role
            val colorString = role?.screenColor ?: "000000"
            val color = Color.parseColor("#$colorString")
            // Get the role name
            val roleString =  role?.name ?: "middle"
            circles.add(
                Circle(
                    shiftedAndScaledX.toFloat(),
                    shiftedAndScaledY.toFloat(),
                    circleRadius,
                    circleStrokeWidth,
                    roleString,
                    color,
                    null
                )
            )
        }
        // Convert the selected CPMD into a Circle object
        featuredCircle = null
        val featuredCPMD = model.featuredCPMD
        if (featuredCPMD != null) {
            // Get the shifted and scaled x value
            val shiftedAndScaledX = (featuredCPMD.x - model.edgeLeft) * scaleX
            // Get the shifted and scaled y value
            val shiftedAndScaledY = (model.edgeBottom + heightModel - featuredCPMD.y) * scaleY
            // Find the role given the CPMD info
            val role = rolesById[featuredCPMD.roleId]
            // Get the color assigned to the role
            val colorString = role?.screenColor ?: "000000"
            val color = Color.parseColor("#$colorString")
            // Get the role name
            val roleString =  role?.name ?: "middle"
            // The featured marker is built only for a known role. Only it carries a label, its
            // role's fullName; regular circles pass null.
            if (role != null) {
                featuredCircle =
                    Circle(
                        shiftedAndScaledX.toFloat(),
                        shiftedAndScaledY.toFloat(),
                        circleRadius,
                        circleStrokeWidth,
                        roleString,
                        color,
                        role.fullName
                    )
            }
        }
        colorBlind = model.isColorBlind
        invalidate()
        // After 1000 ms, runTask clears the featured marker.
        if (featuredCircle != null) {
            // Clear the mark after about a second
            postDelayed(runTask, 1000)
        }
    }

    /**
     * Cancels the pending clear so it cannot run after the view is detached.
     */
    override fun onDetachedFromWindow() {
        Log.d("<AuroraBoard>", "<ClimbView><onDetachedFromWindow> BEGIN")
        super.onDetachedFromWindow()
        clearTimer()
        Log.d("<AuroraBoard>", "<ClimbView><onDetachedFromWindow> END")
    }

    private fun clearTimer() {
        // Removes the pending clear whether or not the view is attached.
        removeCallbacks(runTask)
    }

    /**
     * Re-applies the model without its featured CPMD. Filenames are unchanged, so no images
     * reload, and featuredCircle ends up null, so no new timer is posted.
     */
    private fun clearFeaturedCircle() {
        // Mark the featured CPMD as null
        val planModel = model?.clearFeaturedCPMD()
        if (planModel != null) setModel(planModel)
    }

    /**
     * A single instance, so removeCallbacks matches whatever was posted.
     */
    private val runTask = Runnable { clearFeaturedCircle() }
}
