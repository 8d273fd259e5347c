@file:JvmName("ClimbViewKt")

package com.galvira.auroraboard.view

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.util.Log

/**
 * Outline only, with a new Paint per shape.
 */
private fun paintForShape(shape: Circle): Paint {
    val paint = Paint()
    paint.style = Paint.Style.STROKE
    paint.color = shape.color
    paint.strokeWidth = shape.strokeWidth
    return paint
}

/**
 * In colour-blind mode, start, finish and foot get a square, a triangle and a diamond. All other
 * roles, and all roles otherwise, get a circle. A label is drawn whenever labelText is non-null.
 */
internal fun Canvas.drawShape(shape: Circle, wallBitmap: Bitmap, colorBlind: Boolean) {

    Log.d("<AuroraBoard>", "<drawing><drawCircle> BEGIN")

    if(colorBlind && shape.roleName == "start") {
        drawSquare(shape)
    } else if(colorBlind && shape.roleName == "finish") {
        drawTriangle(shape)
    } else if(colorBlind && shape.roleName == "foot") {
        drawDiamond(shape)
    } else {
        drawCircle(shape)
    }
    drawLabel(shape, wallBitmap)
    Log.d("<AuroraBoard>", "<drawing><drawCircle> END")
}

private fun Canvas.drawTriangle(shape: Circle) {

    Log.d("<AuroraBoard>", "<drawing><drawTriangle> BEGIN")
    // 0.866f = sqrt(3) / 2
    val triangle_height = shape.radius * 1.2f
    // The vertices lie on a circle of radius h, at the top and at 120° either side. At radius 20,
    // h is 24 and the base corners sit 20.78 left and right, 12 below the centre.
    val xAxisSideLength = triangle_height * 0.866f
    val sideHorLength = triangle_height * 0.5f

    val path = android.graphics.Path()
    path.moveTo(shape.x, shape.y - triangle_height)
    path.lineTo(shape.x + xAxisSideLength, shape.y + sideHorLength)
    path.lineTo(shape.x - xAxisSideLength, shape.y + sideHorLength)
    path.lineTo(shape.x, shape.y - triangle_height)
    val paint = paintForShape(shape)


    drawPath(path, paint)
    Log.d("<AuroraBoard>", "<drawing><drawTriangle> END")
}

private fun Canvas.drawSquare(shape: Circle) {
    Log.d("<AuroraBoard>", "<drawing><drawSquare> BEGIN")
    // Half of the square's side length
    val halfSide = 0.9191f*shape.radius

    val path = android.graphics.Path()
    path.moveTo(shape.x - halfSide, shape.y - halfSide)
    path.lineTo(shape.x + halfSide, shape.y - halfSide)
    path.lineTo(shape.x + halfSide, shape.y + halfSide)
    path.lineTo(shape.x - halfSide, shape.y + halfSide)
    path.lineTo(shape.x - halfSide, shape.y - halfSide)
    val paint = paintForShape(shape)
    drawPath(path, paint)
    Log.d("<AuroraBoard>", "<drawing><drawSquare> END")
}

private fun Canvas.drawDiamond(shape: Circle) {
    Log.d("<AuroraBoard>", "<drawing><drawTriangle> BEGIN")
    // The diamond is 2.5 radii wide and 2 radii tall.
    val diamondHeightHalfY = 1.0f*shape.radius
    val diamondWidthHalfX = 1.25f*shape.radius

    val path = android.graphics.Path()
    path.moveTo(shape.x - diamondWidthHalfX, shape.y)
    path.lineTo(shape.x , shape.y - diamondHeightHalfY)
    path.lineTo(shape.x + diamondWidthHalfX, shape.y)
    path.lineTo(shape.x, shape.y + diamondHeightHalfY)
    path.lineTo(shape.x - diamondWidthHalfX, shape.y)
    val paint = paintForShape(shape)

    drawPath(path, paint)
    Log.d("<AuroraBoard>", "<drawing><drawTriangle> END")
}

private fun Canvas.drawCircle(shape: Circle) {
    Log.d("<AuroraBoard>", "<drawing><drawCircle> BEGIN")
    val paint = paintForShape(shape)
    drawCircle(shape.x, shape.y, shape.radius, paint)
    Log.d("<AuroraBoard>", "<drawing><drawCircle> END")
}

/**
 * The text size of 50 and border of 20 are in bitmap pixels, so the label scales with zoom.
 */
private fun Canvas.drawLabel(shape: Circle, wallBitmap: Bitmap) {

    Log.d("<AuroraBoard>", "<drawing><drawLabel> BEGIN")

    // The text to show inside the label
    // If it is null, then the label is not drawn
    val labelText: String = shape.labelText ?: run {
        Log.d("<AuroraBoard>", "<drawing><drawLabel> END Label text is null. No need to draw label. Bailing out.")
        return
    }

    Log.d("<AuroraBoard>", "<drawing><drawLabel> Label text is \"$labelText\".")

    // Define the text font settings
    val paint = Paint()
    paint.color = Color.WHITE
    paint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    paint.textSize = 50f
    // Assess the extends of the label text block
    val bounds = Rect()
    // Bounds are measured from the baseline, so bounds.top is negative. With bounds.top at -36,
    // the baseline is drawn at labelBoxTop + 56, which puts the text top at the border.
    paint.getTextBounds(labelText, 0, labelText.length, bounds)
    // Get border size around text within the rectangular label
    val border = 20f
    val widthLabelText = (bounds.right - bounds.left).toFloat()
    val heightLabelText = (bounds.bottom - bounds.top).toFloat()
    // A 100x36 text box becomes a 140x76 label.
    val widthLabelBox = widthLabelText + 2 * border
    val heightLabelBox = heightLabelText + 2 * border
    // Get left and right edges of the label box
    // Try to center the label box on the same x-position as the marker (circle).
    // In case the label box is outside the bitmap image, shift it accordingly
    // to the right if it is too left or to the left if it is too right
    var labelBoxLeft = shape.x - widthLabelBox / 2
    var labelBoxRight = labelBoxLeft + widthLabelBox
    // A label wider than the bitmap stays left-aligned at 0.
    if (labelBoxLeft < 0) {
        labelBoxLeft = 0f
        labelBoxRight = labelBoxLeft + widthLabelBox
    } else if (labelBoxRight > wallBitmap.width) {
        labelBoxRight = wallBitmap.width.toFloat()
        labelBoxLeft = labelBoxRight - widthLabelBox
    }

    // Get top and bottom edges of label box just above the marker
    // In case the label box is outside the bitmap image
    // just below the marker
    var labelBoxBottom = shape.y - shape.radius - 10f
    var labelBoxTop = labelBoxBottom - heightLabelBox
    // Flipped below the marker only when it would cross the bitmap top. The bottom edge is not
    // checked.
    if (labelBoxTop < 0) {
        labelBoxTop = shape.y + shape.radius + 10f
        labelBoxBottom = labelBoxTop + heightLabelBox
    }

    // Draw the rounded rectangle
    val backgroundPaint = Paint()
    backgroundPaint.style = Paint.Style.FILL
    backgroundPaint.color = shape.color
    val rect = RectF(labelBoxLeft, labelBoxTop, labelBoxRight, labelBoxBottom)
    drawRoundRect(rect, border, border, backgroundPaint)
    // Draw the text inside the rectangle. Roughly center the text.
    drawText(labelText, labelBoxLeft + border - bounds.left, labelBoxTop + border - bounds.top, paint)

    Log.d("<AuroraBoard>", "<drawing><drawLabel> END")
}
