/*
 * Shows a bottom sheet listing angles, marks the currently selected one, and returns the tapped
 * angle to the parent fragment manager as a fragment result. newInstance packs the angle list and
 * the selection into the arguments, onCreate unpacks them, and the adapter binds one checkmark row
 * per angle. Tapping a row publishes that angle under ANGLE_PICKER_REQUEST_KEY and dismisses the
 * sheet, and callers read it back with resultAngle.
 */
package com.galvira.auroraboard.controller

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView
import com.galvira.auroraboard.R
import com.galvira.auroraboard.view.applyNavigationBarInset
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * These argument and result keys are private, so only newInstance and resultAngle write or read
 * these bundles.
 */
private const val ARG_ANGLES = "angles"
private const val ARG_SELECTED = "selected"
private const val RESULT_ANGLE = "angle"

/**
 * A parent must listen on this key to receive the picked angle.
 */
const val ANGLE_PICKER_REQUEST_KEY = "REQUEST_ANGLE"

class AnglePickerFragment : BottomSheetDialogFragment() {

    private var angles: ArrayList<Int> = arrayListOf()
    private var selectedAngle = 0

    private val adapter = AngleAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fragment cannot work without arguments, so creating it in any way other than through
        // newInstance fails here.
        val arguments = arguments ?: throw NullPointerException(
            "AnglePickerFragment: arguments are null."
        )
        val angles = arguments.getIntegerArrayList(ARG_ANGLES)
            ?: throw NullPointerException("AnglePickerFragment: angles missing.")
        this.angles = angles
        // A missing selection reads as 0, so in that case angle 0 shows as checked if it is in the
        // list.
        selectedAngle = arguments.getInt(ARG_SELECTED)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_angle_picker, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationOnClickListener { dismiss() }
        val recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.applyNavigationBarInset()
        recyclerView.adapter = adapter
    }

    /**
     * The result goes to parentFragmentManager, so the listener must be registered on that
     * manager.
     */
    private fun finishWithAngle(angle: Int) {
        parentFragmentManager.setFragmentResult(
            ANGLE_PICKER_REQUEST_KEY,
            bundleOf(RESULT_ANGLE to angle)
        )
        dismiss()
    }

    private inner class AngleHolder(view: View) : RecyclerView.ViewHolder(view),
        View.OnClickListener {

        private var value = 0
        private val name: TextView = view.findViewById(R.id.label)
        private val checkmark: ImageView = view.findViewById(R.id.checkmark)

        init {
            view.setOnClickListener(this)
        }

        fun bind(angle: Int) {
            value = angle
            name.text = "$angle°"
            // Rows are recycled, so visibility is set both ways on every bind.
            checkmark.visibility = if (angle == selectedAngle) View.VISIBLE else View.GONE
        }

        override fun onClick(v: View) {
            finishWithAngle(value)
        }
    }

    private inner class AngleAdapter : RecyclerView.Adapter<AngleHolder>() {

        override fun getItemCount(): Int {
            return angles.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AngleHolder {
            val inflater = LayoutInflater.from(parent.context)
            val view = inflater.inflate(R.layout.list_item_checkmark, parent, false)
            return AngleHolder(view)
        }

        override fun onBindViewHolder(holder: AngleHolder, position: Int) {
            holder.bind(angles[position])
        }
    }

    companion object {

        fun newInstance(
            angles: List<Int>,
            selected: Int
        ): AnglePickerFragment {
            return AnglePickerFragment().apply {
                arguments = Bundle().apply {
                    // The list is copied into an ArrayList because the Bundle only stores an
                    // ArrayList of integers.
                    putIntegerArrayList(ARG_ANGLES, ArrayList(angles))
                    putInt(ARG_SELECTED, selected)
                }
            }
        }

        /**
         * Returns 0 if the bundle holds no angle.
         */
        fun resultAngle(bundle: Bundle) = bundle.getInt(RESULT_ANGLE)
    }
}
