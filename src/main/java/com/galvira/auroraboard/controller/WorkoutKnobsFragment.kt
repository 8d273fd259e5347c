/*
 * A bottom-sheet dialog for editing a workout template's integer, boolean and select knobs, which
 * returns the edited values through the fragment result API. newInstance packs a map of current
 * values into an argument Bundle, keyed "template_knob_" plus each knob's name. onCreate turns
 * that Bundle into per-knob items, and the adapter renders them. A select row can slide in a
 * picker that replaces the card. On Done, every item's value is written to a new Bundle and posted
 * under WORKOUT_KNOBS_REQUEST_KEY, but only if an item reports dirty. resultParams turns that
 * result back into a map.
 */
package com.galvira.auroraboard.controller

import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.widget.Toolbar
import androidx.core.os.BundleCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.WorkoutTemplate
import com.galvira.auroraboard.model.WorkoutTemplateBooleanKnob
import com.galvira.auroraboard.model.WorkoutTemplateIntegerKnob
import com.galvira.auroraboard.model.WorkoutTemplateKnob
import com.galvira.auroraboard.model.WorkoutTemplateSelectKnob
import com.galvira.auroraboard.model.WorkoutTemplateSelectOption
import com.galvira.auroraboard.view.applyNavigationBarInset
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * Used both for the fragment arguments and for the posted result, so resultParams can read a
 * result with the same keys.
 */
private const val ARG_TEMPLATE = "template"
private const val ARG_PARAMS = "params"

/**
 * A parent listening on this key receives the Bundle that resultParams decodes.
 */
const val WORKOUT_KNOBS_REQUEST_KEY = "REQUEST_KNOBS"

class WorkoutKnobsFragment: BottomSheetDialogFragment() {

    private lateinit var template: WorkoutTemplate
    /**
     * Built once in onCreate, in the template's knob order; adapter positions and picker row
     * indexes index into this list.
     */
    private lateinit var items: List<WorkoutKnobItem>

    /**
     * An inner class created with the fragment, so it outlives each view and reads items directly.
     */
    private val adapter = WorkoutKnobsAdapter()
    /**
     * Assigned in onViewCreated; the back-key listener in onStart and the pick callbacks rely on
     * it.
     */
    private lateinit var selectKnobPicker: SelectKnobPicker

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Arguments, template or params being absent throws, so the fragment has to be built with
        // newInstance.
        val args = arguments ?: throw NullPointerException("<WorkoutKnobsFragment><onCreate> arguments are null.")

        template = BundleCompat.getParcelable(args, ARG_TEMPLATE, WorkoutTemplate::class.java) ?: throw NullPointerException("<WorkoutKnobsFragment><onCreate> template missing.")

        val params = args.getBundle(ARG_PARAMS) ?: throw NullPointerException("<WorkoutKnobsFragment><onCreate> params missing.")

        val items_ = mutableListOf<WorkoutKnobItem>()

        // All three knob kinds are stored as Int, booleans included; an absent key gives the item
        // null instead of a stored value.
        for (knob: WorkoutTemplateKnob in template.knobs) {
            val key = "template_knob_" + knob.name

            // There is no else branch here, so a knob of another subclass produces no item,
            // whereas newInstance throws on one.
            when (knob) {
                is WorkoutTemplateIntegerKnob -> items_.add(IntegerKnobItem(knob, if (params.containsKey(key)) params.getInt(key) else null))
                is WorkoutTemplateBooleanKnob -> items_.add(BooleanKnobItem(knob, if (params.containsKey(key)) params.getInt(key) else null))
                is WorkoutTemplateSelectKnob -> items_.add(SelectKnobItem(knob, if (params.containsKey(key)) params.getInt(key) else null))
            }
        }

        items = items_
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_workout_knobs, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationOnClickListener { onCancelTapped() }
            // The menu is cleared before adding Done so that it holds one item with id 1001, which
            // the click listener below matches.
            toolbar.menu.clear()
            val doneItem = toolbar.menu.add(Menu.NONE, 1001, Menu.NONE, "Done")
            doneItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            toolbar.setOnMenuItemClickListener { item ->
                if (item.itemId == 1001) {
                    onDoneTapped()
                    true
                } else false
            }

        val resetButton = view.findViewById<Button>(R.id.reset_button)
        resetButton.setOnClickListener { onResetTapped() }

        val recyclerView = view.findViewById<RecyclerView>(R.id.recycler)
        applyNavigationBarInset(recyclerView)
        recyclerView.adapter = adapter

        val picker = view.findViewById<ViewGroup>(R.id.picker)
        // A pick writes the option's value into the item, refreshes only that row by its index,
        // then slides the card back.
        selectKnobPicker = SelectKnobPicker(picker, object: SelectKnobPicker.Callbacks {

            override fun onPick(item: SelectKnobItem, rowIndex: Int, option: WorkoutTemplateSelectOption) {
                item.current = option.value
                adapter.notifyItemChanged(rowIndex)

                hideSelectKnobPicker()
            }

            override fun onCancel() {
                hideSelectKnobPicker()
            }
        })
    }

    override fun onStart() {
        super.onStart()

        // Only ACTION_UP is handled, so one back press closes the picker once; when the picker is
        // hidden, false leaves the dialog's own back handling in place.
        requireDialog().setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                if (selectKnobPicker.view.isVisible) {
                    hideSelectKnobPicker()
                    return@setOnKeyListener true
                }
            }

            return@setOnKeyListener false
        }
    }

    override fun onDestroyView() {
        // The adapters are detached before the view goes away, because the adapter field lives as
        // long as the fragment.
        view?.findViewById<RecyclerView>(R.id.recycler)?.adapter = null
        view?.findViewById<RecyclerView>(R.id.picker_recycler)?.adapter = null

        super.onDestroyView()
    }

    fun onCancelTapped() {
        dismiss()
    }

    fun onDoneTapped() {
        Log.d("<AuroraBoard>", "<WorkoutKnobsFragment><onDoneTapped> BEGIN")

        var dirty = false
        val params = Bundle()

        // Every item is written, not only changed ones, so the result carries the full set of knob
        // values.
        for (item in items) {
            val key = "template_knob_" + item.name

            if (item.dirty) dirty = true

            when (item) {
                is IntegerKnobItem -> params.putInt(key, item.current)
                is BooleanKnobItem -> params.putInt(key, item.current)
                is SelectKnobItem -> params.putInt(key, item.current)
                else -> throw IllegalArgumentException("Unknown item type for ${item.name}.")
            }
        }

        // When no item changed, the sheet closes without posting, so the listener fires only after
        // a real edit.
        if (!dirty) {
            onCancelTapped()
            return
        }

        val result = Bundle()
        // The template travels with the values so that resultParams can walk its knobs to rebuild
        // the map.
        result.putParcelable(ARG_TEMPLATE, template)
        result.putBundle(ARG_PARAMS, params)

        parentFragmentManager.setFragmentResult(WORKOUT_KNOBS_REQUEST_KEY, result)

        dismiss()
    }

    /**
     * Every item is reset, so the whole list is refreshed rather than single rows.
     */
    fun onResetTapped() {
        for (item in items) {
            item.onReset()
        }

        adapter.notifyDataSetChanged()
    }

    /**
     * The picker is bound before the visibility check, so a second tap while it is open still
     * rebinds it. With a root width of 1080px, the picker starts at translationX 1080 and moves to
     * 0, while the card moves from 0 to -1080 and is hidden at the end; both moves take 220 ms.
     */
    fun openSelectKnobPicker(item: SelectKnobItem, pos: Int) {
        selectKnobPicker.bind(item, pos)

        val root = requireView()

        val width = root.width.toFloat()
        val card = root.findViewById<View>(R.id.root)
        val picker = root.findViewById<View>(R.id.picker)

        if (picker.isVisible) return

        picker.translationX = width
        picker.isVisible = true

        // Pending animations are cancelled so that an end action from an earlier hide does not
        // run; an end action set with withEndAction does not run on cancel, so it cannot make the
        // picker invisible mid-open.
        card.animate().cancel()
        picker.animate().cancel()

        card.animate().translationX(-width).setDuration(220).withEndAction { card.isVisible = false }.start()
        picker.animate().translationX(0f).setDuration(220).start()
    }

    /**
     * Mirrors openSelectKnobPicker: the card returns from the left and the picker leaves to the
     * right, and the picker is hidden only once its slide ends.
     */
    fun hideSelectKnobPicker() {
        val root = requireView()

        val width = root.width.toFloat()
        val card = root.findViewById<View>(R.id.root)
        val picker = root.findViewById<View>(R.id.picker)

        if (!picker.isVisible) return

        // The card is placed one width to the left before it is shown, so it slides in rather than
        // popping back at 0.
        card.translationX = -width
        card.isVisible = true

        card.animate().cancel()
        picker.animate().cancel()

        card.animate().translationX(0f).setDuration(220).start()
        picker.animate().translationX(width).setDuration(220).withEndAction { picker.isVisible = false }.start()
    }

    private inner class WorkoutKnobsAdapter(): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private val TYPE_INTEGER = 1
        private val TYPE_BOOLEAN = 2
        private val TYPE_SELECT = 3

        override fun getItemCount(): Int {
            return items.size
        }

        /**
         * The item's class decides the view type, and onCreateViewHolder maps each type to its
         * layout and holder.
         */
        override fun getItemViewType(position: Int): Int {
            val item = items[position]

            return when (item) {
                is IntegerKnobItem -> TYPE_INTEGER
                is BooleanKnobItem -> TYPE_BOOLEAN
                is SelectKnobItem -> TYPE_SELECT
                else -> throw IllegalArgumentException("Unknown item type at position $position.")
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(parent.context)

            return when (viewType) {
                TYPE_INTEGER -> {
                    val view = inflater.inflate(R.layout.list_item_knob_integer, parent, false)
                    WorkoutIntegerKnobHolder(view)
                }
                TYPE_BOOLEAN -> {
                    val view = inflater.inflate(R.layout.list_item_knob_boolean, parent, false)
                    WorkoutBooleanKnobHolder(view)
                }
                TYPE_SELECT -> {
                    val view = inflater.inflate(R.layout.list_item_knob_select, parent, false)
                    WorkoutSelectKnobHolder(view, this@WorkoutKnobsFragment)
                }
                else -> throw IllegalArgumentException("Unknown view type.")
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = items[position]

            // Both the holder and the item are type-checked, so a recycled holder is never bound
            // to an item of another kind.
            if (holder is WorkoutIntegerKnobHolder && item is IntegerKnobItem) {
                holder.bind(item)
            } else if (holder is WorkoutBooleanKnobHolder && item is BooleanKnobItem) {
                holder.bind(item)
            } else if (holder is WorkoutSelectKnobHolder && item is SelectKnobItem) {
                holder.bind(item)
            } else {
                throw IllegalStateException("ViewHolder/item mismatch at position $position.")
            }
        }
    }

    companion object {

        /**
         * Only keys that belong to the template's knobs are copied; other map entries are dropped.
         * A present value must be an Int, or the cast fails; an absent key simply stays out of the
         * Bundle.
         */
        fun newInstance(template: WorkoutTemplate, params: Map<String, Any>): WorkoutKnobsFragment {
            val fragment = WorkoutKnobsFragment()

            val args = Bundle()
            args.putParcelable(ARG_TEMPLATE, template)

            val params_ = Bundle()

            for (knob: WorkoutTemplateKnob in template.knobs) {
                val key = "template_knob_" + knob.name

                when (knob) {
                    is WorkoutTemplateIntegerKnob -> {
                        if (params.containsKey(key)) params_.putInt(key, params[key] as Int)
                    }
                    is WorkoutTemplateBooleanKnob -> {
                        if (params.containsKey(key)) params_.putInt(key, params[key] as Int)
                    }
                    is WorkoutTemplateSelectKnob -> {
                        if (params.containsKey(key)) params_.putInt(key, params[key] as Int)
                    }
                    else -> throw IllegalArgumentException("Unsupported param type for knob ${knob.name}")
                }
            }

            args.putBundle(ARG_PARAMS, params_)

            fragment.arguments = args

            return fragment
        }

        /**
         * Walks the returned template's knobs and reads each key that the result Bundle holds;
         * knobs absent from it are left out of the map rather than defaulted.
         */
        fun resultParams(bundle: Bundle): Map<String, Any> {
            val template = BundleCompat.getParcelable(bundle, ARG_TEMPLATE, WorkoutTemplate::class.java) ?: throw NullPointerException("<WorkoutKnobsFragment><resultParams> template missing.")
            val params = bundle.getBundle(ARG_PARAMS) ?: throw NullPointerException("<WorkoutKnobsFragment><resultParams> params missing.")

            val params_ = mutableMapOf<String, Any>()

            for (knob: WorkoutTemplateKnob in template.knobs) {
                val key = "template_knob_" + knob.name

                when (knob) {
                    is WorkoutTemplateIntegerKnob -> {
                        if (params.containsKey(key)) params_[key] = params.getInt(key)
                    }
                    is WorkoutTemplateBooleanKnob -> {
                        if (params.containsKey(key)) params_[key] = params.getInt(key)
                    }
                    is WorkoutTemplateSelectKnob -> {
                        if (params.containsKey(key)) params_[key] = params.getInt(key)
                    }
                }
            }

            return params_
        }
    }
}
