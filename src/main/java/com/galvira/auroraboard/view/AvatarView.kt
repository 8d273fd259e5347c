/*
 * Shows an avatar in a layout inflated from avatar_view, which stacks a placeholder image and an
 * avatar image. clear and display set the avatar image directly and hide the placeholder. load
 * builds a URL with AllServices.avatarURL, hands it to Glide, and shows or hides the placeholder
 * from the request listener's callbacks. Each public method finds both child views by id, so it
 * relies on initView having inflated the layout, which all three constructors do.
 */
package com.galvira.auroraboard.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.galvira.auroraboard.R
import com.galvira.auroraboard.service.AllServices
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

class AvatarView :
	FrameLayout {
	//
	// Constructors
	//
	constructor(
		context: Context
	) : super(context) {
		initView();
	}
	
	constructor(
		context: Context,
		attributeSet: AttributeSet?
	) : super(context, attributeSet) {
		initView();
	}
	
	constructor(
		context: Context,
		attributeSet: AttributeSet?,
		defaultStyleAttribute: Int
	) : super(context, attributeSet, defaultStyleAttribute) {
		initView();
	}
	
	//
	// Private methods
	//
	private fun initView() {
		val context = this.context;
		// Inflating with this view as the root adds the placeholder and avatar as children, which
		// is why the later findViewById calls on this view can reach them.
		inflate(context, R.layout.avatar_view, this);
	}
	
	//
	// Public methods
	//
	fun clear() {
		val placeholder = findViewById<ImageView>(R.id.avatar_view__placeholder);
		val avatar = findViewById<ImageView>(R.id.avatar_view__avatar);
		//
		placeholder.visibility = View.GONE;
		// Setting a transparent colour resource blanks whatever image an earlier display or load
		// left behind.
		avatar.setImageResource(R.color.transparent);
	}
	
	fun display(
		bitmap: Bitmap
	) {
		val placeholder = findViewById<ImageView>(R.id.avatar_view__placeholder);
		val avatar = findViewById<ImageView>(R.id.avatar_view__avatar);
		//
		placeholder.visibility = View.GONE;
		avatar.setImageBitmap(bitmap);
	}
	
	/**
	 * A null path cancels any pending load: the placeholder is shown and the avatar is blanked
	 * immediately.
	 */
	fun load(
		path: String?
	) {
		val placeholder = findViewById<ImageView>(R.id.avatar_view__placeholder);
		val avatar = findViewById<ImageView>(R.id.avatar_view__avatar);
		//
		if (path != null) {
			//
			// Let Glide load the avatar from its URL, using its cache.
			//
			val url = AllServices.avatarURL(path);
			// The listener closes over the placeholder and avatar found above, so its callbacks
			// change this view's children when the request finishes.
			val requestListener = object : RequestListener<Drawable> {
				override fun onLoadFailed(
					exception: GlideException?,
					model: Any?,
					target: Target<Drawable>?,
					isFirstResource: Boolean
				): Boolean {
					//
					// Show the placeholder.
					//
					placeholder.visibility = View.VISIBLE;
					avatar.setImageResource(R.color.transparent);
					// Returning false leaves Glide to carry on with its normal failure handling
					// for the target after the placeholder has been shown.
					return false;
				}
				
				override fun onResourceReady(
					resource: Drawable?,
					model: Any?,
					target: Target<Drawable>?,
					dataSource: DataSource?,
					isFirstResource: Boolean
				): Boolean {
					//
					// Hide the placeholder once the avatar is ready.
					//
					placeholder.visibility = View.GONE;
					// Returning false lets Glide still put the drawable into the avatar; returning
					// true would stop Glide from updating the target, and the avatar would stay
					// blank.
					return false;
				}
			}
			//
			Glide.with(this).load(url).listener(requestListener).into(avatar);
		}
		else {
			Glide.with(this).clear(avatar);
			//
			// Show the placeholder.
			//
			placeholder.visibility = View.VISIBLE;
			avatar.setImageResource(R.color.transparent);
		}
	}
}
