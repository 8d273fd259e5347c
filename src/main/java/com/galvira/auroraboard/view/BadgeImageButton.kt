/*
 * Draws an image button and, when badge text is set, paints a red pill with white bold text near
 * its top-left corner. setBadgeText stores the text and invalidates the view, so onDraw picks it
 * up on the next drawing pass. The text size scales with the canvas width, and the pill's size
 * follows the measured text bounds plus padding.
 */
package com.galvira.auroraboard.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.Log
import androidx.appcompat.widget.AppCompatImageButton

class BadgeImageButton
	: AppCompatImageButton {
	//
	// Constructors
	//
	constructor(
		context: Context,
		attributeSet: AttributeSet
	) : super(context, attributeSet);
	
	//
	// Private properties
	//
	private var badgeText: String? = null;
	
	//
	// Public methods
	//
	fun setBadgeText(
		badgeText: String?
	) {
		this.badgeText = badgeText;
		invalidate();
	}
	
	override fun onDraw(
		canvas: Canvas?
	) {
		Log.d("<AuroraBoard>", "<drawing><BadgeImageButton><onDraw> BEGIN");
		if (canvas == null) {
			Log.d("<AuroraBoard>", "<drawing><BadgeImageButton><onDraw> END The canvas object is null. Bailing out.");
			return;
		}
		// The button's own image is drawn first, so the badge is painted on top of it.
		super.onDraw(canvas);
		//
		val badgeText = this.badgeText;
		// Only null skips the badge; an empty string still draws a pill sized from the padding
		// alone.
		if (badgeText == null) {
			Log.d("<AuroraBoard>", "<drawing><BadgeImageButton> END Badge text is null. No need to draw badge. Bailing out.");
			return;
		}
		Log.d("<AuroraBoard>", "<drawing><drawCircle> Badge text is \"${badgeText}\".");
		//
		// Canvas' specifications
		//
		val canvasWidth = canvas.width.toFloat();
		val canvasHeight = canvas.height.toFloat();
		//
		// Font and text layout parameters
		//
		val textSize = canvasWidth / 4.0f;
		val textPadding = textSize / 4.0f;
		//
		// Initialize paint tool for text.
		//
		val paint = Paint();
		paint.setColor(Color.WHITE);
		paint.setTypeface(
			Typeface.create(
				Typeface.DEFAULT,
				Typeface.BOLD,
			)
		);
		paint.textSize = textSize;
		//
		val bounds = Rect();
		paint.getTextBounds(
			badgeText,
			0,
			badgeText.length,
			bounds,
		);
		// getTextBounds gives the tight box around the glyphs relative to the baseline, so
		// bounds.top is usually negative; subtracting bounds.left and bounds.top when drawing puts
		// that box exactly inside the padding.
		val textWidth = (bounds.right - bounds.left).toFloat();
		val textHeight = (bounds.bottom - bounds.top).toFloat();
		//
		// Paddings and minimum size
		//
		var rectangleWidth = textWidth + 2 * textPadding;
		var rectangleHeight = textHeight + 2 * textPadding;
		//
		// Rectangle extra horizontal padding
		//
		var extraPadding = 0.0f;
		// Short text would make the pill narrower than it is tall. Widening it to a circle keeps
		// it round, and extraPadding moves the text right so it stays centred. Example: a width of
		// 20 and a height of 30 give an extraPadding of 5 and a width of 30.
		if (rectangleWidth < rectangleHeight) {
			extraPadding = (rectangleHeight - rectangleWidth) / 2.0f;
			rectangleWidth = rectangleHeight;
		}
		//
		// Rectangle position and size
		//
		val left = 0.1f * canvasWidth;
		val top = 0.1f * canvasHeight;
		//
		val right = left + rectangleWidth;
		val bottom = top + rectangleHeight;
		//
		val cornerRadius = (bottom - top) / 2.0f;
		//
		// Initialize paint tool for background.
		//
		val rectanglePaint = Paint();
		rectanglePaint.setStyle(
			Paint.Style.FILL,
		);
		rectanglePaint.setColor(Color.RED);
		//
		canvas.drawRoundRect(
			RectF(
				left,
				top,
				right,
				bottom,
			),
			cornerRadius,
			cornerRadius,
			rectanglePaint,
		);
		//
		canvas.drawText(
			badgeText,
			left + textPadding + extraPadding - bounds.left,
			top + textPadding - bounds.top,
			paint,
		);
		Log.d("<AuroraBoard>", "<drawing><BadgeImageButton><onDraw> END");
	}
}
