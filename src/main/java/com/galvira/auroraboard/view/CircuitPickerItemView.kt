/*
 * Builds in code one list row for a circuit: a rounded coloured card holding a check box that
 * cannot be tapped, a one-line name that takes the leftover width, and an overflow button. setItem
 * binds an Item's name, mapped colour and selected state, and clearItem resets all of them.
 * Tapping the overflow button opens a popup built fresh from whichever of the edit and delete
 * listeners are set. The view itself receives the menu clicks and dispatches them by item id. Set
 * the listeners before setItem, because setItem decides from them whether the overflow button is
 * visible.
 */
package com.galvira.auroraboard.view

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.PopupMenu
import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.mapCircuitColorToDisplayColor

// Options menu item ids
private val MENU_EDIT: Int = 1
/**
 * MENU_DELETE must differ from MENU_EDIT, since onMenuItemClick tells the two popup entries apart
 * only by their ids.
 */
private val MENU_DELETE: Int = 2

/**
 * The view is its own PopupMenu click listener, so every popup it opens reports back to
 * onMenuItemClick on this same instance.
 */
class CircuitPickerItemView : FrameLayout, PopupMenu.OnMenuItemClickListener {
    //
    // Constructors
    //
    constructor(
        context: Context,
    ) : super(context) {
        // Sets its own params so that a row created in code fills its parent's width and wraps its
        // height.
        this.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        )
        // The dp helper returns a float, and toInt drops any fraction, so the padding is a whole
        // number of pixels.
        val verticalPadding = pixelsFromDeviceIndependentPixels(
            context,
            4.0f,
        ).toInt()
        val horizontalPadding = pixelsFromDeviceIndependentPixels(
            context,
            8.0f,
        ).toInt()
        setPadding(
            horizontalPadding,
            verticalPadding,
            horizontalPadding,
            verticalPadding,
        )
        //
        val linearLayout = LinearLayout(context);
        linearLayout.layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT,
        )
        val linearLayoutPadding = pixelsFromDeviceIndependentPixels(
            context,
            8.0f,
        ).toInt()
        linearLayout.setPadding(
            linearLayoutPadding,
            linearLayoutPadding,
            linearLayoutPadding,
            linearLayoutPadding,
        )
        linearLayout.orientation = LinearLayout.HORIZONTAL;
        linearLayout.gravity = Gravity.CENTER_VERTICAL;
        addView(linearLayout)
        //
        background = GradientDrawable()
        background.cornerRadius = pixelsFromDeviceIndependentPixels(
            context,
            8.0f,
        )
        // The drawable goes on the inner layout rather than on this frame, so the frame's padding
        // leaves a gap around the rounded card. Keeping it in a field lets setItem and clearItem
        // recolour it in place.
        linearLayout.background = background
        //
        checkBox = AppCompatCheckBox(context)
        checkBox.buttonTintList = ColorStateList.valueOf(Color.WHITE)
        // The check box only displays state: tapping it does not toggle it, and its value comes
        // only from setItem and clearItem.
        checkBox.isClickable = false
        linearLayout.addView(checkBox)
        //
        name = TextView(context)
        // Zero width with weight 1 makes the name fill whatever space the check box and button
        // leave, so a long name is cut off instead of pushing the button out of the row.
        name.layoutParams = LinearLayout.LayoutParams(
            0,
            LinearLayout.LayoutParams.WRAP_CONTENT,
            1.0f,
        )
        name.isSingleLine = true
        name.setTextColor(Color.WHITE)
        linearLayout.addView(name)
        //
        more = ImageButton(context)
        more.setBackgroundColor(Color.TRANSPARENT)
        more.setColorFilter(Color.WHITE)
        more.setImageResource(R.drawable.ic_more_vert)
        more.setOnClickListener(object : OnClickListener {
            override fun onClick(
                view: View?,
            ) {
                // onMoreClicked returns early when no edit or delete listener is set, so a tap
                // then does nothing.
                onMoreClicked()
            }
        })
        linearLayout.addView(more)
    }
    
    /**
     * Builds the same children as the one-argument constructor. All three constructors must stay
     * in step, because each one assigns the val fields itself.
     */
    constructor(
        context: Context,
        attributeSet: AttributeSet?,
    ) : super(context, attributeSet) {
        this.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        )
        val verticalPadding = pixelsFromDeviceIndependentPixels(
            context,
            4.0f,
        ).toInt()
        val horizontalPadding = pixelsFromDeviceIndependentPixels(
            context,
            8.0f,
        ).toInt()
        setPadding(
            horizontalPadding,
            verticalPadding,
            horizontalPadding,
            verticalPadding,
        )
        //
        val linearLayout = LinearLayout(context);
        linearLayout.layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT,
        )
        val linearLayoutPadding = pixelsFromDeviceIndependentPixels(
            context,
            8.0f,
        ).toInt()
        linearLayout.setPadding(
            linearLayoutPadding,
            linearLayoutPadding,
            linearLayoutPadding,
            linearLayoutPadding,
        )
        linearLayout.orientation = LinearLayout.HORIZONTAL;
        linearLayout.gravity = Gravity.CENTER_VERTICAL;
        addView(linearLayout)
        //
        background = GradientDrawable()
        background.cornerRadius = pixelsFromDeviceIndependentPixels(
            context,
            8.0f,
        )
        linearLayout.background = background
        //
        checkBox = AppCompatCheckBox(context)
        checkBox.buttonTintList = ColorStateList.valueOf(Color.WHITE)
        checkBox.isClickable = false
        linearLayout.addView(checkBox)
        //
        name = TextView(context)
        name.layoutParams = LinearLayout.LayoutParams(
            0,
            LinearLayout.LayoutParams.WRAP_CONTENT,
            1.0f,
        )
        name.isSingleLine = true
        name.setTextColor(Color.WHITE)
        linearLayout.addView(name)
        //
        more = ImageButton(context)
        more.setBackgroundColor(Color.TRANSPARENT)
        more.setColorFilter(Color.WHITE)
        more.setImageResource(R.drawable.ic_more_vert)
        more.setOnClickListener(object : OnClickListener {
            override fun onClick(
                view: View?,
            ) {
                onMoreClicked()
            }
        })
        linearLayout.addView(more)
    }
    
    /**
     * Repeats the same construction steps; any change to the row's layout has to be made in all
     * three constructors.
     */
    constructor(
        context: Context,
        attributeSet: AttributeSet?,
        defaultStyleAttribute: Int,
    ) : super(context, attributeSet, defaultStyleAttribute) {
        this.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        )
        val verticalPadding = pixelsFromDeviceIndependentPixels(
            context,
            4.0f,
        ).toInt()
        val horizontalPadding = pixelsFromDeviceIndependentPixels(
            context,
            8.0f,
        ).toInt()
        setPadding(
            horizontalPadding,
            verticalPadding,
            horizontalPadding,
            verticalPadding,
        )
        //
        val linearLayout = LinearLayout(context);
        linearLayout.layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT,
        )
        val linearLayoutPadding = pixelsFromDeviceIndependentPixels(
            context,
            8.0f,
        ).toInt()
        linearLayout.setPadding(
            linearLayoutPadding,
            linearLayoutPadding,
            linearLayoutPadding,
            linearLayoutPadding,
        )
        linearLayout.orientation = LinearLayout.HORIZONTAL;
        linearLayout.gravity = Gravity.CENTER_VERTICAL;
        addView(linearLayout)
        //
        background = GradientDrawable()
        background.cornerRadius = pixelsFromDeviceIndependentPixels(
            context,
            8.0f,
        )
        linearLayout.background = background
        //
        checkBox = AppCompatCheckBox(context)
        checkBox.buttonTintList = ColorStateList.valueOf(Color.WHITE)
        checkBox.isClickable = false
        linearLayout.addView(checkBox)
        //
        name = TextView(context)
        name.layoutParams = LinearLayout.LayoutParams(
            0,
            LinearLayout.LayoutParams.WRAP_CONTENT,
            1.0f,
        )
        name.isSingleLine = true
        name.setTextColor(Color.WHITE)
        linearLayout.addView(name)
        //
        more = ImageButton(context)
        more.setBackgroundColor(Color.TRANSPARENT)
        more.setColorFilter(Color.WHITE)
        more.setImageResource(R.drawable.ic_more_vert)
        more.setOnClickListener(object : OnClickListener {
            override fun onClick(
                view: View?,
            ) {
                onMoreClicked()
            }
        })
        linearLayout.addView(more)
    }
    
    //
    // Private properties
    //
    private val background: GradientDrawable
    /**
     * These vals have no initialisers, so Kotlin requires every constructor to assign each one
     * exactly once.
     */
    private val checkBox: AppCompatCheckBox
    private val name: TextView
    private val more: ImageButton
    
    //
    // Item
    //
    interface Item {
        //
        // Content
        //
        val name: String
        /**
         * The colour is passed through mapCircuitColorToDisplayColor and prefixed with '#' before
         * Color.parseColor, so the mapped value must be hex digits without a '#', or parseColor
         * throws IllegalArgumentException.
         */
        val color: String
        //
        // State
        //
        val selected: Boolean
    }
    
    //
    // Item selection
    //
    interface OnSelectListener {
        fun onClick(selected: Boolean)
    }
    
    private var onSelectListener: OnSelectListener? = null
    
    fun setOnSelectListener(
        onSelectListener: OnSelectListener?,
    ) {
        this.onSelectListener = onSelectListener
    }
    
    //
    // Item edition
    //
    interface OnEditListener {
        fun onEdit()
    }
    
    /**
     * Whether this listener or onDeleteListener is non-null decides if the overflow button is
     * shown and which entries the popup offers.
     */
    private var onEditListener: OnEditListener? = null
    
    fun setOnEditListener(
        onEditListener: OnEditListener?,
    ) {
        this.onEditListener = onEditListener
    }
    
    //
    // Item deletion
    //
    interface OnDeleteListener {
        fun onDelete()
    }
    
    private var onDeleteListener: OnDeleteListener? = null
    
    fun setOnDeleteListener(
        onDeleteListener: OnDeleteListener?,
    ) {
        this.onDeleteListener = onDeleteListener
    }
    
    //
    // More menu
    //
    internal fun onMoreClicked() {
        // This guard prevents an empty popup when the listeners were cleared after setItem had
        // left the button visible.
        if (hasMenuItems().not()) {
            return;
        }
        // Anchoring the popup to the overflow button opens it next to that button. A new PopupMenu
        // is built on every tap, so its entries always match the listeners set at that moment.
        val popupMenu = PopupMenu(context, more)
        val menu = popupMenu.menu
        if (onEditListener != null) {
            // Adds the entry with no group and no explicit order, using MENU_EDIT as the id that
            // onMenuItemClick matches.
            menu.add(
                Menu.NONE,
                MENU_EDIT,
                Menu.NONE,
                R.string.Edit,
            )
        }
        if (onDeleteListener != null) {
            menu.add(
                Menu.NONE,
                MENU_DELETE,
                Menu.NONE,
                R.string.Delete,
            )
        }
        popupMenu.setOnMenuItemClickListener(this)
        popupMenu.show()
    }
    
    override fun onMenuItemClick(
        menuItem: MenuItem,
    ): Boolean {
        // Returns true only for the two known ids, which tells PopupMenu the click was handled;
        // any other id returns false. The ?. call skips a listener that was cleared while the
        // popup was open, yet the click still counts as handled.
        when (menuItem.getItemId()) {
            MENU_EDIT -> {
                onEditListener?.onEdit()
                return true
            }
            MENU_DELETE -> {
                onDeleteListener?.onDelete()
                return true
            }
        }
        return false
    }
    
    private fun hasMenuItems(): Boolean {
        return (onEditListener != null) || (onDeleteListener != null)
    }
    
    //
    // Binding
    //
    fun setItem(
        item: Item
    ) {
        name.text = item.name;
        // Example: if the mapping returns FF0000, the card colour is parsed from #FF0000 and the
        // card turns red.
        background.setColor(Color.parseColor("#" + mapCircuitColorToDisplayColor(item.color)));
        checkBox.isChecked = item.selected;
        // Visibility is worked out only here and in clearItem, so a listener set or cleared later
        // does not show or hide the button until the next bind.
        more.visibility = if (hasMenuItems()) VISIBLE else GONE;
    }
    
    fun clearItem(
    ) {
        name.text = "";
        // A transparent colour removes the card colour, and the overflow button is hidden whatever
        // listeners are set.
        background.setColor(Color.TRANSPARENT);
        checkBox.isChecked = false;
        more.visibility = GONE;
    }
}
