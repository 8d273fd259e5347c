/*
 * Shows the workout templates for one wall and opens a workout when a row is tapped. The wall
 * comes from the "wall" fragment argument and keys the ViewModel factory. Every change to the
 * ViewModel's state LiveData runs update(): it swaps the spinner and the list, redraws the list
 * when loading succeeds, and offers a retry dialog when it fails. The adapter and its holders read
 * viewModel.templates directly, so that list is the single source for the row count, row contents
 * and click lookups.
 */
package com.galvira.auroraboard.controller

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.Wall
import com.galvira.auroraboard.model.WorkoutTemplate
import com.galvira.auroraboard.service.AllServices
import com.galvira.auroraboard.view.applyNavigationBarInset
import com.galvira.auroraboard.view.applyStatusBarInset
import com.bumptech.glide.Glide

/**
 * Holder types to generate view holders.
 */
private const val HOLDER_TEMPLATE: Int = 0

/**
 * [WorkoutTemplatesFragment] represents the screen from which user can select a workout option.
 */
class WorkoutTemplatesFragment : Fragment() {

    /**
     * Built with the fragment, but it only reads viewModel once attached to the RecyclerView in
     * onViewCreated, which happens after viewModel is assigned.
     */
    private val adapter = WorkoutTemplatesAdapter()
    private lateinit var viewModel: WorkoutTemplatesViewModel

    private lateinit var recyclerView: RecyclerView
    private lateinit var spinner: ProgressBar

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_workout_templates, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)

        // Throws if the argument is absent or is not a Wall, because the cast is unchecked against
        // null.
        val wall = requireArguments().getSerializable("wall") as Wall

        val factory = WorkoutTemplatesViewModel.Factory(wall)
        // Scoped to this fragment, so the same ViewModel is returned after a configuration change
        // and the factory only builds it the first time.
        viewModel = ViewModelProvider(
            this@WorkoutTemplatesFragment, factory,
        ).get(WorkoutTemplatesViewModel::class.java)
        // Bound to the view lifecycle, so updates stop once the view is destroyed and never touch
        // the lateinit views of a dead view.
        viewModel.state.observe(viewLifecycleOwner) { update() }

        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        toolbar.applyStatusBarInset()

        (activity as? AppCompatActivity)?.setSupportActionBar(toolbar)
        (activity as? AppCompatActivity)?.supportActionBar?.setDisplayHomeAsUpEnabled(true)

        recyclerView = view.findViewById(R.id.recycler_view)
        recyclerView.applyNavigationBarInset()

        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        recyclerView.adapter = adapter

        spinner = view.findViewById(R.id.spinner)

        // Runs on every view creation, including after returning from the workout screen.
        viewModel.load()
    }

    private fun update() {

        // A null state matches neither LOADING, LOADED nor FAILED, so it only shows the list.
        val state = viewModel.state.value

        when (state) {
            WorkoutTemplatesViewModel.State.LOADING -> {
                recyclerView.visibility = View.GONE
                spinner.visibility = View.VISIBLE
            }

            else -> {
                spinner.visibility = View.GONE
                recyclerView.visibility = View.VISIBLE
            }
        }

        // Redraws every row, because the adapter keeps no copy and re-reads viewModel.templates.
        if (state == WorkoutTemplatesViewModel.State.LOADED) {
            adapter.notifyDataSetChanged()
        }

        if (state == WorkoutTemplatesViewModel.State.FAILED) {
            // Called before the dialog is built. Retry starts another load, which should drive the
            // state back through LOADING. Cancel has no listener and only closes the dialog,
            // leaving the list visible.
            viewModel.clearError()
            AlertDialog.Builder(requireContext())
                .setTitle("Alert")
                .setMessage("Could not load workouts.")
                .setPositiveButton("Retry") { _, _ -> viewModel.load() }
                .setNegativeButton("Cancel", null)
                .show()
        }
    }

    /**
     * The index is the holder's adapter position, which matches viewModel.templates because the
     * adapter maps positions one to one onto that list.
     */
    private fun onTemplateClicked(index: Int) {
        val template = viewModel.templates[index]
        val wall = viewModel.wall

        // The wall and the chosen template travel together in one bundle to the destination of
        // workout_action.
        val bundle: Bundle = WorkoutMasterFragmentArgs(wall, template).toBundle()

        findNavController().navigate(
            R.id.workout_action,
            bundle,
        )
    }

    /**
     * Has one row kind. Its count and bindings follow viewModel.templates at the moment of each
     * call.
     */
    private inner class WorkoutTemplatesAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * Always HOLDER_TEMPLATE, so the exception branches below are not reached through this
         * adapter.
         */
        override fun getItemViewType(position: Int) = HOLDER_TEMPLATE

        override fun getItemCount() = viewModel.templates.size

        override fun onCreateViewHolder(
            viewGroup: ViewGroup,
            viewType: Int
        ): RecyclerView.ViewHolder {

            return when (viewType) {
                HOLDER_TEMPLATE -> {
                    val view = LayoutInflater.from(viewGroup.context)
                        .inflate(R.layout.list_item_workout_template, viewGroup, false)
                    TemplateViewHolder(view)
                }

                else -> throw RuntimeException(
                    "<AuroraBoard><WorkoutTemplatesFragment><WorkoutTemplatesAdapter>" +
                            "<onCreateViewHolder> There is no type that matches the type " +
                            "$viewType."
                )
            }
        }

        override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {

            when (viewHolder) {
                is TemplateViewHolder -> {
                    // The position comes from RecyclerView and is in range of the list size
                    // reported by getItemCount.
                    val template = viewModel.templates[position]
                    viewHolder.bind(template)
                }

                else -> {
                    val s = "<AuroraBoard><WorkoutTemplatesFragment><WorkoutTemplatesAdapter>" +
                            "<onBindViewHolder> Holder of unknown type or holder event type " +
                            "mismatch for position $position."
                    throw RuntimeException(s)
                }
            }
        }
    }

    /**
     * Each holder registers itself as its row's click listener when it is created, so clicks keep
     * working when a holder is rebound to another row.
     */
    private inner class TemplateViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView),
        View.OnClickListener {

        val iconView: ImageView
        val titleView: TextView
        val descriptionView: TextView

        init {
            iconView = itemView.findViewById(R.id.template_icon)
            titleView = itemView.findViewById(R.id.template_title)
            descriptionView = itemView.findViewById(R.id.template_description)
            itemView.setOnClickListener(this)
        }

        fun bind(template: WorkoutTemplate) {
            titleView.text = template.title
            descriptionView.text = template.description
            // Glide ties the request to the item's context and replaces any pending load on
            // iconView, so a recycled row does not show a previous template's icon. fitCenter
            // scales the image to fit inside the view while keeping its aspect ratio.
            Glide.with(itemView.context)
                .load(AllServices.workoutTemplateIconURL(template))
                .fitCenter()
                .into(iconView)
        }

        override fun onClick(view: View) {
            // NO_POSITION (-1) arrives while the row is being removed or the adapter is
            // mid-update. Acting on it would index the list with -1.
            val position = bindingAdapterPosition
            if (position != RecyclerView.NO_POSITION) {
                onTemplateClicked(position)
            }
        }
    }
}
