/*
 * Shows a generated workout for one wall and template as a list of a summary chart row, section
 * header rows and tappable climb rows. The wall and template come from the fragment arguments in
 * onCreate, and the view model is attached in onViewCreated. Its observed state drives update(),
 * which switches between the spinner and the list, rebinds the rows or offers a retry. The toolbar
 * items open an angle picker, a knobs dialog or a regenerate prompt. The pickers' results return
 * through fragment result listeners, which save the angle or set params and then reload. Tapping a
 * climb records its index in the view model and navigates to the detail screen, which reads that
 * selection.
 */
package com.galvira.auroraboard.controller

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.os.BundleCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.DifficultyGrade
import com.galvira.auroraboard.model.Wall
import com.galvira.auroraboard.model.WorkoutClimb
import com.galvira.auroraboard.model.WorkoutTemplate
import com.galvira.auroraboard.service.AllServices
import com.galvira.auroraboard.view.applyNavigationBarInset
import com.galvira.auroraboard.view.applyStatusBarInset
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.ValueFormatter
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet

class WorkoutMasterFragment: Fragment() {

    /**
     * The adapter is built with the fragment, but it reads viewModel on every call, so it must not
     * be asked for counts or bindings before onViewCreated assigns viewModel.
     */
    private val adapter = WorkoutAdapter()
    private lateinit var spinner: ProgressBar
    private lateinit var recyclerView: RecyclerView
    private lateinit var wall: Wall
    private lateinit var template: WorkoutTemplate
    /**
     * Lives on the fragment instance, not the view, so a recreated view (for example after
     * returning from the detail screen) reuses the loaded workout instead of loading again.
     */
    private var initialLoad = true

    /**
     * Resolved on first use during row binding; if no context is attached then, 0 is cached and
     * kept for the life of the fragment.
     */
    private val grey: Int by lazy {
        context?.let { ContextCompat.getColor(it, R.color.greyStar) } ?: 0
    }

    private val yellow: Int by lazy {
        context?.let { ContextCompat.getColor(it, R.color.yellowStar) } ?: 0
    }

    /**
     * Assigned in onViewCreated; the menu handlers, adapter and result listeners all depend on it,
     * so they only work once the view exists.
     */
    lateinit var viewModel: WorkoutViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // Missing arguments, a missing wall key or a missing template all throw here and stop the
        // fragment from being created.
        val args = this.arguments ?: throw Exception("<WorkoutMasterFragment><onCreate> arguments is null.")

        if (!args.containsKey("wall")) {
            throw Exception("<WorkoutMasterFragment><onCreate> Could not determine a wall value.")
        }
        // The wall is stored as a Serializable; a null or non-Wall value fails on this cast.
        wall = args.getSerializable("wall") as Wall

        // BundleCompat performs the typed Parcelable lookup across platform versions, giving null
        // when the key is absent.
        template = BundleCompat.getParcelable(args, "template", WorkoutTemplate::class.java)
            ?: throw Exception("<WorkoutMasterFragment><onCreate> Could not determine a template value.")
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        val tintColor = ContextCompat.getColor(requireContext(), R.color.colorToolbarText)

        // Item id 1 has no icon and an empty title; onPrepareOptionsMenu later fills in the angle
        // text, and it exists only for adjustable walls.
        if (wall.isAdjustable) {
            menu.add(0, 1, 0, "").apply {
                setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            }
        }

        // Item id 2 is offered only when the template has knobs to adjust.
        if (template.knobs.isNotEmpty()) {
            menu.add(0, 2, 0, "").apply {
                setIcon(R.drawable.ic_filter)
                icon?.setTint(tintColor)
                setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            }
        }

        // Item id 3 is always present.
        menu.add(0, 3, 0, "").apply {
            setIcon(R.drawable.ic_refresh)
            icon?.setTint(tintColor)
            setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)

        if (wall.isAdjustable) {
            menu.findItem(1)?.apply {
                // For a stored angle of 40 the item reads "40°"; it is re-read on every menu
                // preparation, so each invalidation picks up a newly saved angle.
                title = "${AllServices.readCurrentAngle(wall)}°"
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Forces the menu to be prepared again so the angle title reflects any angle changed while
        // this screen was hidden.
        activity?.invalidateOptionsMenu()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // These ids must match the ones assigned in onCreateOptionsMenu.
        return when (item.itemId) {
            1 -> {
                onAngleClicked()
                true
            }

            2 -> {
                onKnobsClicked()
                true
            }

            3 -> {
                onRefreshClicked()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun onAngleClicked() {
        // The picker receives every angle for the wall's product plus the current one; the choice
        // comes back through the REQUEST_ANGLE listener.
        val allAngles = AllServices.readAngles(viewModel.wall.productId)
        val currentAngle = AllServices.readCurrentAngle(viewModel.wall)
        val dialog = AnglePickerFragment.newInstance(allAngles, currentAngle)
        // Shown on parentFragmentManager, the same manager the result listeners are registered on,
        // so the dialog results reach them.
        dialog.show(parentFragmentManager, "AnglePicker")
    }

    private fun onKnobsClicked() {
        // The knobs dialog starts from the view model's current params, and its result comes back
        // through the REQUEST_KNOBS listener.
        val dialog = WorkoutKnobsFragment.newInstance(viewModel.template, viewModel.params)
        dialog.show(parentFragmentManager, "WorkoutKnobs")
    }

    private fun onRefreshClicked() {
        // Regeneration only happens after confirmation, and it is the only path that calls load
        // with regen set to true.
        val dialog = AlertDialog.Builder(requireContext())
            .setTitle("Regenerate Workout?")
            .setMessage("This will create a new workout with the same settings.")
            .setPositiveButton("Regenerate") { _, _ ->
                viewModel.load(regen = true)
            }
            .setNegativeButton("Cancel", null)
            .create()
        dialog.show()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return inflater.inflate(R.layout.fragment_workout_master, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The delegate is invoked directly with this fragment and the property reference; it must
        // run before the observer and listeners below use viewModel.
        viewModel = WorkoutViewModelDelegate().getValue(this, ::viewModel)

        // Bound to the view lifecycle, so updates stop when the view is destroyed and the current
        // state is delivered again when a new view starts observing.
        viewModel.state.observe(viewLifecycleOwner, object : Observer<WorkoutViewModel.State> {
            override fun onChanged(value: WorkoutViewModel.State) {
                this@WorkoutMasterFragment.update()
            }
        })

        parentFragmentManager.setFragmentResultListener("REQUEST_ANGLE", viewLifecycleOwner) { _, bundle ->
            val resultAngle = AnglePickerFragment.resultAngle(bundle)
            // The angle is saved per wall UUID, then the menu is invalidated so its title changes,
            // and the workout reloads for that angle without regenerating.
            AllServices.saveLocalAngle(resultAngle, viewModel.wall.uuid)
            requireActivity().invalidateOptionsMenu()
            viewModel.load(regen = false)
        }

        parentFragmentManager.setFragmentResultListener("REQUEST_KNOBS", viewLifecycleOwner) { _, bundle ->
            val resultParams = WorkoutKnobsFragment.resultParams(bundle)
            // Params must be assigned before load(), which runs with them. regen is false here
            // and true only for the explicit regenerate action.
            viewModel.params = resultParams
            viewModel.load(regen = false)
        }

        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        toolbar.applyStatusBarInset()
        (activity as? AppCompatActivity)?.setSupportActionBar(toolbar)
        (activity as? AppCompatActivity)?.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The title comes from the view model's template, not from the template field parsed in
        // onCreate.
        toolbar.title = viewModel.template.title

        recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view).apply {
            applyNavigationBarInset()
            layoutManager = LinearLayoutManager(requireContext())
            adapter = this@WorkoutMasterFragment.adapter
        }
        spinner = view.findViewById(R.id.spinner)

        // Only the first view of this fragment instance triggers a load; later views rely on the
        // view model's existing state.
        if (initialLoad) {
            viewModel.load(regen = false)
            initialLoad = false
        }
    }

    private fun update() {
        // A null state falls into the else branch, so the list is shown.
        when (viewModel.state.value) {
            WorkoutViewModel.State.LOADING -> {
                recyclerView.visibility = View.GONE
                spinner.visibility = View.VISIBLE
            }
            else -> {
                spinner.visibility = View.GONE
                recyclerView.visibility = View.VISIBLE
            }
        }

        if (viewModel.state.value == WorkoutViewModel.State.LOADED) {
            // A full rebind is used because the row count and row types can change between loads.
            adapter.notifyDataSetChanged()
        }

        if(viewModel.state.value == WorkoutViewModel.State.FAILED) {
            // The error is cleared before the dialog is shown; Retry reloads without regenerating,
            // and Cancel only closes the dialog.
            viewModel.clearError()
            AlertDialog.Builder(requireContext())
                .setTitle("Alert")
                .setMessage(getString(R.string.could_not_load_data))
                .setPositiveButton(getString(R.string.Retry)) { _, _ ->
                    viewModel.load(regen = false)
                }
                .setNegativeButton(getString(R.string.Cancel), null)
                .show()
        }
    }

    private fun onClimbClicked(position: Int) {
        // Positions out of range and non-climb rows are ignored; item.index is used instead of the
        // position because table positions also count the summary and section rows.
        val item = viewModel.tableItems.getOrNull(position) as? WorkoutTableClimb ?: return
        viewModel.selectIndex(item.index)

        val wall = viewModel.wall
        val workoutTemplate = viewModel.template
        // Only the wall and template are passed; the detail screen learns the chosen climb through
        // the selection made on the view model.
        val args = WorkoutDetailFragmentArgs(wall, workoutTemplate).toBundle()

        findNavController().navigate(R.id.workout_detail_action, args)
    }

    private inner class WorkoutAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun getItemCount(): Int = viewModel.tableItems.size

        /**
         * The codes 0, 1 and 2 must match the cases in onCreateViewHolder; any other row class
         * throws.
         */
        override fun getItemViewType(position: Int): Int {
            val item = viewModel.tableItems[position]
            return when (item) {
                is WorkoutTableSummary -> 0
                is WorkoutSection -> 1
                is WorkoutTableClimb -> 2
                else -> throw IllegalArgumentException("Unknown item type at $position")
            }
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int,
        ): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return when (viewType) {
                0 -> SummaryViewHolder(inflater.inflate(R.layout.list_item_workout_summary, parent, false))
                1 -> SectionViewHolder(inflater.inflate(R.layout.list_item_header, parent, false))
                2 -> ClickableClimbViewHolder(inflater.inflate(R.layout.list_climbs_item, parent, false))
                else -> throw IllegalArgumentException(
                    "<AuroraBoard><WorkoutMasterFragment><Adapter><onCreateViewHolder> Invalid viewType: $viewType"
                )
            }
        }

        override fun onBindViewHolder(
            holder: RecyclerView.ViewHolder,
            position: Int,
        ) {
            when (holder) {
                is SummaryViewHolder -> {
                    // The angle and the set of recently ascended climbs are re-read on every bind,
                    // so ascents logged at the current angle show up after a rebind.
                    val currentAngle = AllServices.readCurrentAngle(viewModel.wall)
                    val recentlyAscendedUUIDs = AllServices.readRecentlyAscendedClimbUUIDs(currentAngle)
                    holder.bind(viewModel.climbs, recentlyAscendedUUIDs, viewModel.gradeLookup)
                }

                is SectionViewHolder -> {
                    // This cast relies on getItemViewType having produced a SectionViewHolder only
                    // for WorkoutSection rows.
                    holder.bind(viewModel.tableItems[position] as WorkoutSection)
                }

                is ClickableClimbViewHolder -> {
                    val item = viewModel.tableItems[position] as WorkoutTableClimb
                    val angle = AllServices.readCurrentAngle(viewModel.wall)
                    holder.bind(item, angle)
                }

                else -> {
                    throw RuntimeException(
                        "<AuroraBoard><WorkoutMasterFragment><Adapter><onBindViewHolder> Holder of unknown type or holder type mismatch for position $position."
                    )
                }
            }
        }
    }

    private inner class SectionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val label = itemView.findViewById<TextView>(R.id.label)

        fun bind(item: WorkoutSection) {
            // A null title is shown as blank text.
            label.text = item.title ?: ""
        }
    }

    private inner class ClickableClimbViewHolder(itemView: View): ClimbViewHolder(itemView), View.OnClickListener {

        init {
            // Registered once when the holder is created; recycling only rebinds the data, not the
            // listener.
            itemView.setOnClickListener(this)
        }

        private lateinit var item: WorkoutTableClimb

        fun bind(item: WorkoutTableClimb, angle: Int) {
            this.item = item
            // If no summary exists for the climb, no summary is bound.
            val summary = AllServices.readClimbSummary(item.climb.uuid)
            summary?.let {
                // The row's own click opens the climb; the listener keeps bindClimbSummary from
                // clearing it.
                bindClimbSummary(requireContext(), summary, angle, displayAngleWithDifficultyGrade = false, grey, yellow,
                    object : OnClimbClickedListener {
                        override fun onClimbClicked(climbUUID: String) = onClick(itemView)
                    })
            }
        }

        override fun onClick(view: View) {
            val position = bindingAdapterPosition
            // NO_POSITION occurs while the row is being removed or before layout settles, so such
            // taps are dropped.
            if (position == RecyclerView.NO_POSITION) return
            onClimbClicked(position)
        }
    }

    inner class SummaryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val chart = itemView.findViewById<LineChart>(R.id.chart)

        fun bind(
            climbs: List<WorkoutClimb>,
            recentlyAscendedClimbUUIDs: Set<String>,
            gradeLookup: Map<Int, DifficultyGrade>
        ) {
            val faded = ContextCompat.getColor(itemView.context, R.color.colorPrimaryFaded)
            val bright = ContextCompat.getColor(itemView.context, R.color.colorPrimary)

            // Four series: faded lines for warm-up and main climbs, plus overlay points marking
            // climbs that have been ascended.
            val warmFaded = mutableListOf<Entry>()
            val mainFaded = mutableListOf<Entry>()
            val warmBright = mutableListOf<Entry>()
            val mainBright = mutableListOf<Entry>()

            val firstClimb = climbs.firstOrNull()
            // Warm-up mode starts only if the first climb is in "Warm Up", and once it ends it
            // never resumes, so later warm-up climbs are plotted in the main line.
            var isInWarmup = firstClimb?.section == "Warm Up"

            climbs.forEachIndexed { index, climb ->
                val point = Entry(index.toFloat() + 1, climb.difficulty.toFloat())
                val hasBeenClimbed = recentlyAscendedClimbUUIDs.contains(climb.uuid)

                if (isInWarmup && climb.section == "Warm Up") {
                    warmFaded.add(point)
                    if (hasBeenClimbed) {
                        warmBright.add(point)
                    }
                } else {
                    // The first main point also closes the warm-up line
                    if (isInWarmup) {
                        warmFaded.add(point)
                        isInWarmup = false
                    }

                    mainFaded.add(point)

                    if (hasBeenClimbed) {
                        mainBright.add(point)
                    }
                }
            }

            val dataSets = mutableListOf<ILineDataSet>()
            val backgroundColor = ContextCompat.getColor(itemView.context, R.color.background)

            if (warmFaded.isNotEmpty()) {
                // The warm-up line uses the faded color and hollow circles whose hole matches the
                // background.
                LineDataSet(warmFaded, null).apply {
                    color = faded
                    setDrawCircles(true)
                    setCircleColor(faded)
                    circleRadius = 3f
                    circleHoleRadius = 1.5f
                    setCircleHoleColor(backgroundColor)
                    setDrawCircleHole(true)
                    lineWidth = 1.5f
                    setDrawValues(false)
                }.also { dataSets.add(it) }
            }
            if (mainFaded.isNotEmpty()) {
                // The main line uses the bright color with the same hollow circle style.
                LineDataSet(mainFaded, null).apply {
                    color = bright
                    setDrawCircles(true)
                    setCircleColor(bright)
                    circleRadius = 3f
                    circleHoleRadius = 1.5f
                    setCircleHoleColor(backgroundColor)
                    setDrawCircleHole(true)
                    lineWidth = 1.5f
                    setDrawValues(false)
                }.also { dataSets.add(it) }
            }
            if (warmBright.isNotEmpty()) {
                // The overlay sets have transparent, zero-width lines and solid circles without
                // holes. They are added after the line sets, so they draw over the hollow circles
                // and climbed points appear filled.
                LineDataSet(warmBright, null).apply {
                    color = Color.TRANSPARENT
                    setDrawCircles(true)
                    setCircleColor(faded)
                    circleRadius = 3f
                    setDrawCircleHole(false)
                    lineWidth = 0f
                    setDrawValues(false)
                }.also { dataSets.add(it) }
            }
            // Same overlay as the warm-up case, in the bright color, for ascended main climbs.
            if (mainBright.isNotEmpty()) {
                LineDataSet(mainBright, null).apply {
                    color = Color.TRANSPARENT
                    setDrawCircles(true)
                    setCircleColor(bright)
                    circleRadius = 3f
                    setDrawCircleHole(false)
                    lineWidth = 0f
                    setDrawValues(false)
                }.also { dataSets.add(it) }
            }

            chart.data = LineData(dataSets)

            chart.legend.isEnabled = false
            chart.description.isEnabled = false
            // Touch, zoom and highlighting are disabled, so the chart acts as a static picture
            // inside a scrolling list.
            chart.setTouchEnabled(false)
            chart.setPinchZoom(false)
            chart.setScaleEnabled(false)
            chart.setDoubleTapToZoomEnabled(false)
            chart.setHighlightPerTapEnabled(false)
            chart.setHighlightPerDragEnabled(false)

            chart.xAxis.apply {
                // The x axis is hidden, and its minimum of 0 keeps the first point at x = 1 away
                // from the left edge.
                isEnabled = false
                axisMinimum = 0f
            }

            chart.axisLeft.apply {
                setDrawGridLines(false)
                axisLineColor = Color.GRAY
                textColor = Color.GRAY
                setDrawAxisLine(true)
                isEnabled = true
                // Granularity 1 keeps left-axis labels on whole difficulty values, which the
                // formatter maps to grades.
                granularity = 1f
                isGranularityEnabled = true

                valueFormatter = object : ValueFormatter() {
                    override fun getAxisLabel(value: Float, axis: AxisBase?): String {
                        val key = value.toInt()
                        // A difficulty missing from gradeLookup falls back to its number, so 12
                        // with no entry is labelled "12".
                        return gradeLookup[key]?.boulderName ?: key.toString()
                    }
                }
                // Half a unit of padding on each side: difficulties from 3 to 7 give an axis of
                // 2.5 to 7.5, and an empty list gives -0.5 to 0.5.
                val minDifficulty = climbs.minOfOrNull { it.difficulty } ?: 0
                val maxDifficulty = climbs.maxOfOrNull { it.difficulty } ?: 0
                axisMinimum = (minDifficulty - 0.5f)
                axisMaximum = (maxDifficulty + 0.5f)
            }
            chart.axisRight.isEnabled = false

            // Recomputes the chart's bounds from the newly assigned data and axis settings.
            chart.notifyDataSetChanged()
        }
    }
}
