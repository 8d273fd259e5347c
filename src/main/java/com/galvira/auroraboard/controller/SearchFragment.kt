/*
 * Shows and edits the saved climb filter for the view model's wall as one scrolling list built in
 * code. The list holds a climb count, the setter, minimum and maximum difficulty, switches for
 * climb types, status, logbook and other options, three circuit chip groups and a sort order.
 * Every edit takes the same path: read the wall's filter with readWallClimbFilter, derive a
 * changed copy, store it with saveWallClimbFilter, then call update, which re-reads the filter,
 * recounts matching climbs and redraws every row. Option lists for the pickers go into the view
 * model cache first, and onActivityResult releases their keys. Leaving through the home button
 * reshuffles climbs when the sort is random, then finishes the host activity with RESULT_OK.
 */
package com.galvira.auroraboard.controller

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView

import androidx.annotation.StringRes
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.galvira.auroraboard.R
import com.galvira.auroraboard.service.AllServices.displayBenchmarks
import com.galvira.auroraboard.service.AllServices.readCircuitDetails
import com.galvira.auroraboard.service.AllServices.readClimbsCount
import com.galvira.auroraboard.service.AllServices.readDifficultyGrade
import com.galvira.auroraboard.service.AllServices.readListedDifficultyGrades
import com.galvira.auroraboard.service.AllServices.readSetters
import com.galvira.auroraboard.service.AllServices.readWallClimbFilter
import com.galvira.auroraboard.service.AllServices.saveWallClimbFilter
import com.galvira.auroraboard.service.AllServices.shuffleClimbs
import com.galvira.auroraboard.service.ViewModelCache.cacheViewModel
import com.galvira.auroraboard.service.ViewModelCache.clearCaches
import com.google.android.material.chip.ChipGroup

import java.util.Locale

/**
 * The fragment is its own OnCheckedChangeListener, so one handler, onCheckedChanged, serves all
 * eleven switches and tells them apart by comparing the button with each switch field.
 */
class SearchFragment : Fragment(), CompoundButton.OnCheckedChangeListener {

    /**
     * Supplies the wall (its uuid and layoutId) and the angle used for every filter read, write
     * and count; this fragment keeps no filter field of its own, only storage keyed by wall uuid.
     */
    private val viewModel by WallClimbsViewModelDelegate()

    /**
     * Cache keys of option lists handed to pickers. Each single-picker launch adds one, and
     * onActivityResult clears the whole set at once, so a key is released by whichever result
     * arrives next, whatever its request code.
     */
    private val viewModelKeysToClearOnResult: MutableSet<String> = mutableSetOf()

    /**
     * Container that receives every row in onCreateView; rows appear in the order they are added.
     */
    private lateinit var list: ViewGroup

    private lateinit var setterDetail: TextView

    /**
     * Shows the number of climbs matching the stored filter, rewritten on each update call.
     */
    private lateinit var climbCount: TextView

    private lateinit var minDifficultyDetail: TextView

    private lateinit var maxDifficultyDetail: TextView

    /**
     * Each switch mirrors one Boolean of the filter: update sets it from the stored value, and
     * onCheckedChanged saves user changes back.
     */
    private lateinit var includeBouldersSlider: SwitchCompat

    private lateinit var includeRoutesSlider: SwitchCompat

    private lateinit var includeEstablishedsSlider: SwitchCompat

    private lateinit var includeProjectsSlider: SwitchCompat

    private lateinit var includeDraftsSlider: SwitchCompat

    private lateinit var includeClimbedClimbsSlider: SwitchCompat

    private lateinit var includeUnclimbedClimbsSlider: SwitchCompat

    private lateinit var requireLikeSlider: SwitchCompat

    private lateinit var includeBlockedSlider: SwitchCompat

    private lateinit var requireBetaLinksSlider: SwitchCompat

    private lateinit var requireBenchmarkSlider: SwitchCompat

    /**
     * Chip groups showing the circuits chosen for the any-of, all-of and none-of lists; they are
     * refilled from readCircuitDetails on every update.
     */
    private lateinit var anyOfCircuitUUIDsChipGroup: ChipGroup

    private lateinit var allOfCircuitUUIDsChipGroup: ChipGroup

    private lateinit var noneOfCircuitUUIDsChipGroup: ChipGroup

    /**
     * Shows the label of the stored sort key, or none when no sort is stored.
     */
    private lateinit var sortDetail: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call onCreateOptionsMenu and onOptionsItemSelected are not invoked, and the
        // home and clear actions would do nothing.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        // Rows are inflated with a null parent and added to list by hand, so the order of the
        // blocks below is the on-screen order.
        val view = inflater.inflate(R.layout.fragment_search, container, false)

        list = view.findViewById(R.id.list)

        // The climb count row has no click handler; it only displays the number update computes.
        val climbCountItem = inflater.inflate(R.layout.list_item_detail, null)
        list.addView(climbCountItem)
        climbCountItem.findViewById<TextView>(R.id.label).setText(R.string.Climbs)
        climbCount = climbCountItem.findViewById<TextView>(R.id.detail)

        val setterCategoryHeader = inflater.inflate(R.layout.list_item_header, null)
        list.addView(setterCategoryHeader)
        setterCategoryHeader.findViewById<TextView>(R.id.label).setText(R.string.SETTER)

        val setterItem = inflater.inflate(R.layout.list_item_detail, null)
        list.addView(setterItem)
        // Tapping the row opens the setter picker; the detail TextView kept below is the one
        // update rewrites.
        setterItem.setOnClickListener { view -> this.onSetterNameClicked() }
        setterItem.findViewById<TextView>(R.id.label).setText(R.string.Username)
        setterDetail = setterItem.findViewById<TextView>(R.id.detail)

        val difficultyCategoryHeader = inflater.inflate(R.layout.list_item_header, null)
        list.addView(difficultyCategoryHeader)
        difficultyCategoryHeader.findViewById<TextView>(R.id.label).setText(R.string.DIFFICULTY)

        val minDifficultyItem = inflater.inflate(R.layout.list_item_detail, null)
        list.addView(minDifficultyItem)
        minDifficultyItem.setOnClickListener { view -> this.onMinDifficultyClicked() }
        minDifficultyItem.findViewById<TextView>(R.id.label).setText(R.string.MinDifficulty)
        minDifficultyDetail = minDifficultyItem.findViewById<TextView>(R.id.detail)

        val maxDifficultyItem = inflater.inflate(R.layout.list_item_detail, null)
        list.addView(maxDifficultyItem)
        maxDifficultyItem.setOnClickListener { view -> this.onMaxDifficultyClicked() }
        maxDifficultyItem.findViewById<TextView>(R.id.label).setText(R.string.MaxDifficulty)
        maxDifficultyDetail = maxDifficultyItem.findViewById<TextView>(R.id.detail)

        // The benchmark row is added to the list only when displayBenchmarks allows it. Its switch
        // is still looked up and registered either way, so update and onCheckedChanged can use
        // requireBenchmarkSlider whether or not the row is shown.
        val requireBenchmarkItem = inflater.inflate(R.layout.list_item_slider, null)
        val context = requireContext()
        if(displayBenchmarks(context)) {
            list.addView(requireBenchmarkItem)
        }
        requireBenchmarkItem.findViewById<TextView>(R.id.label).setText(R.string.RequireBenchmark)
        requireBenchmarkSlider = requireBenchmarkItem.findViewById(R.id.slider)
        requireBenchmarkSlider.setOnCheckedChangeListener(this)

        val climbTypeCategoryHeader = inflater.inflate(R.layout.list_item_header, null)
        list.addView(climbTypeCategoryHeader)
        climbTypeCategoryHeader.findViewById<TextView>(R.id.label).setText(R.string.CLIMB_TYPES)

        val includeBouldersItem = inflater.inflate(R.layout.list_item_slider, null)
        list.addView(includeBouldersItem)
        includeBouldersItem.findViewById<TextView>(R.id.label).setText(R.string.IncludeBoulders)
        includeBouldersSlider = includeBouldersItem.findViewById(R.id.slider)
        includeBouldersSlider.setOnCheckedChangeListener(this)

        val includeRoutesItem = inflater.inflate(R.layout.list_item_slider, null)
        list.addView(includeRoutesItem)
        includeRoutesItem.findViewById<TextView>(R.id.label).setText(R.string.IncludeRoutes)
        includeRoutesSlider = includeRoutesItem.findViewById(R.id.slider)
        includeRoutesSlider.setOnCheckedChangeListener(this)

        val statusCategoryHeader = inflater.inflate(R.layout.list_item_header, null)
        list.addView(statusCategoryHeader)
        statusCategoryHeader.findViewById<TextView>(R.id.label).setText(R.string.STATUS)

        val includeEstablishedsItem = inflater.inflate(R.layout.list_item_slider, null)
        list.addView(includeEstablishedsItem)
        includeEstablishedsItem.findViewById<TextView>(R.id.label).setText(R.string.IncludeEstablisheds)
        includeEstablishedsSlider = includeEstablishedsItem.findViewById(R.id.slider)
        includeEstablishedsSlider.setOnCheckedChangeListener(this)

        val includeProjectsItem = inflater.inflate(R.layout.list_item_slider, null)
        list.addView(includeProjectsItem)
        includeProjectsItem.findViewById<TextView>(R.id.label).setText(R.string.IncludeProjects)
        includeProjectsSlider = includeProjectsItem.findViewById(R.id.slider)
        includeProjectsSlider.setOnCheckedChangeListener(this)

        val includeDraftsItem = inflater.inflate(R.layout.list_item_slider, null)
        list.addView(includeDraftsItem)
        includeDraftsItem.findViewById<TextView>(R.id.label).setText(R.string.IncludeDrafts)
        includeDraftsSlider = includeDraftsItem.findViewById(R.id.slider)
        includeDraftsSlider.setOnCheckedChangeListener(this)

        val logbookCategoryHeader = inflater.inflate(R.layout.list_item_header, null)
        list.addView(logbookCategoryHeader)
        logbookCategoryHeader.findViewById<TextView>(R.id.label).setText(R.string.LOGBOOK)

        val includeClimbedClimbsItem = inflater.inflate(R.layout.list_item_slider, null)
        list.addView(includeClimbedClimbsItem)
        includeClimbedClimbsItem.findViewById<TextView>(R.id.label).setText(R.string.IncludeClimbedClimbs)
        includeClimbedClimbsSlider = includeClimbedClimbsItem.findViewById(R.id.slider)
        includeClimbedClimbsSlider.setOnCheckedChangeListener(this)

        val includeUnclimbedClimbsItem = inflater.inflate(R.layout.list_item_slider, null)
        list.addView(includeUnclimbedClimbsItem)
        includeUnclimbedClimbsItem.findViewById<TextView>(R.id.label).setText(R.string.IncludeUnclimbedClimbs)
        includeUnclimbedClimbsSlider = includeUnclimbedClimbsItem.findViewById(R.id.slider)
        includeUnclimbedClimbsSlider.setOnCheckedChangeListener(this)

        val otherCategoryHeader = inflater.inflate(R.layout.list_item_header, null)
        list.addView(otherCategoryHeader)
        otherCategoryHeader.findViewById<TextView>(R.id.label).setText(R.string.OTHER)

        val requireLikeItem = inflater.inflate(R.layout.list_item_slider, null)
        list.addView(requireLikeItem)
        requireLikeItem.findViewById<TextView>(R.id.label).setText(R.string.RequireLike)
        requireLikeSlider = requireLikeItem.findViewById(R.id.slider)
        requireLikeSlider.setOnCheckedChangeListener(this)

        val includeBlockedItem = inflater.inflate(R.layout.list_item_slider, null)
        list.addView(includeBlockedItem)
        includeBlockedItem.findViewById<TextView>(R.id.label).setText(R.string.IncludeBlocked)
        includeBlockedSlider = includeBlockedItem.findViewById(R.id.slider)
        includeBlockedSlider.setOnCheckedChangeListener(this)

        val requireBetaLinksItem = inflater.inflate(R.layout.list_item_slider, null)
        list.addView(requireBetaLinksItem)
        requireBetaLinksItem.findViewById<TextView>(R.id.label).setText(R.string.RequireBetaLinks)
        requireBetaLinksSlider = requireBetaLinksItem.findViewById(R.id.slider)
        requireBetaLinksSlider.setOnCheckedChangeListener(this)

        val circuitsCategoryHeader = inflater.inflate(R.layout.list_item_header, null)
        list.addView(circuitsCategoryHeader)
        circuitsCategoryHeader.findViewById<TextView>(R.id.label).setText(R.string.CIRCUITS)

        // Each circuit row opens the circuit picker for its own list when tapped; the chip group
        // inside only displays the current choice.
        val anyOfCircuitUUIDsItem = inflater.inflate(R.layout.list_item_chip_group, null)
        list.addView(anyOfCircuitUUIDsItem)
        anyOfCircuitUUIDsItem.findViewById<TextView>(R.id.label).setText(getString(R.string.Any_of))
        anyOfCircuitUUIDsItem.setOnClickListener { view -> this.onAnyOfCircuitUUIDsClicked() }
        anyOfCircuitUUIDsChipGroup = anyOfCircuitUUIDsItem.findViewById(R.id.circuit_list)

        val allOfCircuitUUIDsItem = inflater.inflate(R.layout.list_item_chip_group, null)
        list.addView(allOfCircuitUUIDsItem)
        allOfCircuitUUIDsItem.findViewById<TextView>(R.id.label).setText(getString(R.string.All_of))
        allOfCircuitUUIDsItem.setOnClickListener { view -> this.onAllOfCircuitUUIDsClicked() }
        allOfCircuitUUIDsChipGroup = allOfCircuitUUIDsItem.findViewById(R.id.circuit_list)

        val noneOfCircuitUUIDsItem = inflater.inflate(R.layout.list_item_chip_group, null)
        list.addView(noneOfCircuitUUIDsItem)
        noneOfCircuitUUIDsItem.findViewById<TextView>(R.id.label).setText(getString(R.string.None_of))
        noneOfCircuitUUIDsItem.setOnClickListener { view -> this.onNoneOfCircuitUUIDsClicked() }
        noneOfCircuitUUIDsChipGroup = noneOfCircuitUUIDsItem.findViewById(R.id.circuit_list)

        val sortCategoryHeader = inflater.inflate(R.layout.list_item_header, null)
        list.addView(sortCategoryHeader)
        sortCategoryHeader.findViewById<TextView>(R.id.label).setText(R.string.SORT)

        val sortItem = inflater.inflate(R.layout.list_item_detail, null)
        list.addView(sortItem)
        sortItem.setOnClickListener { view -> this.onSortClicked() }
        sortItem.findViewById<TextView>(R.id.label).setText(R.string.Order)
        sortDetail = sortItem.findViewById<TextView>(R.id.detail)

        // update must run last: it writes to every lateinit view assigned above and would throw if
        // any were still unset.
        update()

        return view
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // The menu supplies the clear item handled in onOptionsItemSelected.
        inflater.inflate(R.menu.fragment_search, menu);
    }

    private fun update() {
        val wUUID = viewModel.wall.uuid
        // The filter is re-read on every redraw instead of being held in a field, so the screen
        // always shows the latest save.
        val filter = readWallClimbFilter(wUUID)

        // Every filter field is passed, including climbName, which no row here edits; a name
        // filter stored elsewhere still narrows this count.
        val count = readClimbsCount(viewModel.wall, viewModel.angle, true,
            filter.climbName, filter.setterName, filter.minDifficulty, filter.maxDifficulty,
            filter.includeBoulders, filter.includeRoutes,
            filter.includeEstablisheds, filter.includeProjects, filter.includeDrafts,
            filter.includeClimbedClimbs, filter.includeUnclimbedClimbs,
            filter.requireLike, filter.includeBlocked, filter.requireBetaLinks, filter.requireBenchmark,
            filter.anyOfCircuitUUIDs, filter.allOfCircuitUUIDs, filter.noneOfCircuitUUIDs)
        climbCount.text = count.toString()

        // context is null when the fragment is not attached. The text is still set then; only the
        // colour is skipped.
        val context = this.context
        setterDetail.apply {
            val setterName = filter.setterName
            // A null setter name means no setter filter and shows none in greyStar. Any other
            // value shows the name in listItemAccessory.
            when(setterName) {
                null -> {
                    this.text = getText(R.string.none)
                    if(context != null) {
                        this.setTextColor(ContextCompat.getColor(context, R.color.greyStar))
                    }
                }
                else -> {
                    this.text = setterName
                    if(context != null) {
                        this.setTextColor(ContextCompat.getColor(context, R.color.listItemAccessory))
                    }
                }
            }
        }
        minDifficultyDetail.apply {
            val difficulty = filter.minDifficulty
            // A stored difficulty is turned into a grade only for display. If readDifficultyGrade
            // gives null, the row shows none as though no minimum were set; otherwise it shows the
            // boulder name, a newline, then the route name.
            val difficultyGrade =
                if(difficulty == null) {
                    null
                } else {
                    readDifficultyGrade(difficulty)
                }
            when(difficultyGrade) {
                null -> {
                    this.text = getText(R.string.none)
                    if(context != null) {
                        this.setTextColor(ContextCompat.getColor(context, R.color.greyStar))
                    }
                }
                else -> {
                    this.text = difficultyGrade.boulderName + "\n" + difficultyGrade.routeName
                    if(context != null) {
                        this.setTextColor(ContextCompat.getColor(context, R.color.listItemAccessory))
                    }
                }
            }
        }
        // Same display rules as the minimum row, applied to filter.maxDifficulty.
        maxDifficultyDetail.apply {
            val difficulty = filter.maxDifficulty
            val difficultyGrade =
                if(difficulty == null) {
                    null
                } else {
                    readDifficultyGrade(difficulty)
                }

            when(difficultyGrade) {
                null -> {
                    this.text = getText(R.string.none)
                    if(context != null) {
                        this.setTextColor(ContextCompat.getColor(context, R.color.greyStar))
                    }
                }
                else -> {
                    this.text = difficultyGrade.boulderName + "\n" + difficultyGrade.routeName
                    if(context != null) {
                        this.setTextColor(ContextCompat.getColor(context, R.color.listItemAccessory))
                    }
                }
            }
        }
        // Assigning isChecked calls onCheckedChanged only when a switch's state actually changes.
        // That handler saves the value just read back into the filter and calls update again, so
        // this redraw leaves the stored filter unchanged.
        includeBouldersSlider.isChecked = filter.includeBoulders
        includeRoutesSlider.isChecked = filter.includeRoutes
        includeEstablishedsSlider.isChecked = filter.includeEstablisheds
        includeProjectsSlider.isChecked = filter.includeProjects
        includeDraftsSlider.isChecked = filter.includeDrafts
        includeClimbedClimbsSlider.isChecked = filter.includeClimbedClimbs
        includeUnclimbedClimbsSlider.isChecked = filter.includeUnclimbedClimbs
        requireLikeSlider.isChecked = filter.requireLike
        includeBlockedSlider.isChecked = filter.includeBlocked
        requireBetaLinksSlider.isChecked = filter.requireBetaLinks
        requireBenchmarkSlider.isChecked = filter.requireBenchmark
        // Circuit details are read once and shared by all three chip groups.
        val allCircuits = readCircuitDetails()
        populateSomeCircuitChips(anyOfCircuitUUIDsChipGroup, allCircuits, filter.anyOfCircuitUUIDs)
        populateSomeCircuitChips(allOfCircuitUUIDsChipGroup, allCircuits, filter.allOfCircuitUUIDs)
        populateSomeCircuitChips(noneOfCircuitUUIDsChipGroup, allCircuits, filter.noneOfCircuitUUIDs)
        // A null sort shows none; any other key is labelled through mapSort, the same mapping the
        // sort picker uses for its options.
        sortDetail.apply {
            val sort = filter.sort
            when(sort) {
                null -> {
                    text = getText(R.string.none)
                    if(context != null) {
                        setTextColor(ContextCompat.getColor(context, R.color.greyStar))
                    }
                }
                else -> {
                    val resources = this@SearchFragment.getResources()
                    text = mapSort(sort, resources)
                    if(context != null) {
                        setTextColor(ContextCompat.getColor(context, R.color.listItemAccessory))
                    }
                }
            }
        }
    }

    /**
     * Opens the single-choice picker as a dialog targeted at this fragment with the given request
     * code. The options travel through the view model cache instead of the arguments, and their
     * key is queued for clearing. If there is no fragment manager, no dialog is shown, but the key
     * stays queued until the next result.
     */
    private fun showSinglePicker(title: String, options: ArrayList<SinglePickerOption>, currentValue: String?, requestCode: Int, clearButtonText: String?) {
        val optionsModelCacheKey = cacheViewModel(options)
        viewModelKeysToClearOnResult.add(optionsModelCacheKey)
        val dialog = SinglePickerFragment.newInstance(title, optionsModelCacheKey, currentValue, clearButtonText)
        dialog.setTargetFragment(this, requestCode)
        val fragmentManager = this.getFragmentManager()
        if(fragmentManager != null) {
            dialog.show(fragmentManager, "SinglePickerFragment")
        }
    }

    /**
     * Unlike the difficulty and sort pickers, this one starts SinglePickerActivity instead of the
     * dialog. Each option uses the username as both value and label, with the setter's climb count
     * as a third text. A null context throws NullPointerException instead of opening the picker.
     */
    private fun onSetterNameClicked() {

        val wall = viewModel.wall
        // Usernames are lowercased with the default locale for sorting only, so "alex" comes
        // before "Bo" while each label keeps its own case.
        val allSetters = readSetters(wall, true).sortedBy{ it.username.lowercase(Locale.getDefault()) }

        val options = ArrayList<SinglePickerOption>()
        allSetters.forEach { setterRow ->
            options.add(SinglePickerOption(setterRow.username, setterRow.username, setterRow.countOfClimbs.toString()))
        }

        val optionsModelCacheKey = cacheViewModel(options)
        viewModelKeysToClearOnResult.add(optionsModelCacheKey)

        val filter = readWallClimbFilter(wall.uuid)
        val context = this.context
        if(context == null) {
            throw NullPointerException("SearchFragment: onSetterNameClicked: context is null. Cannot start activity.")
        }
        else {
            startActivityForResult(
                SinglePickerActivity.newStartIntent(context, getString(R.string.Setter), optionsModelCacheKey, filter.setterName, getString(R.string.clear), true),
                REQUEST_SETTER_NAME
            )
        }
    }

    /**
     * Options carry the difficulty number as a string value and the two grade names as the label.
     * onActivityResult parses the chosen value back with toInt, so a grade with difficulty 16 goes
     * out as "16" and is saved as 16. The stored minimum, if any, is passed as the preselected
     * value.
     */
    private fun onMinDifficultyClicked() {
        val wUUID = viewModel.wall.uuid

        val options = ArrayList<SinglePickerOption>()
        readListedDifficultyGrades().forEach { difficultyGrade ->
            options.add(SinglePickerOption(difficultyGrade.difficulty.toString(), difficultyGrade.boulderName + "\n" + difficultyGrade.routeName))
        }

        val filter = readWallClimbFilter(wUUID)
        showSinglePicker(getString(R.string.MinDifficulty), options, filter.minDifficulty?.toString(), REQUEST_MIN_DIFFICULTY, getString(R.string.clear))
    }

    /**
     * Builds the same option list as the minimum picker; only the title, preselected value and
     * request code differ.
     */
    private fun onMaxDifficultyClicked() {
        val wUUID = viewModel.wall.uuid

        val options = ArrayList<SinglePickerOption>()
        readListedDifficultyGrades().forEach { difficultyGrade ->
            options.add(SinglePickerOption(difficultyGrade.difficulty.toString(), difficultyGrade.boulderName + "\n" + difficultyGrade.routeName))
        }

        val filter = readWallClimbFilter(wUUID)
        showSinglePicker(getString(R.string.MaxDifficulty), options, filter.maxDifficulty?.toString(), REQUEST_MAX_DIFFICULTY, getString(R.string.clear))
    }

    /**
     * Routes the changed switch to its save method, then always calls update, even when buttonView
     * matches none of the switches. Each switch is a distinct object, so only one comparison can
     * be true and each switch reaches exactly one save, across both the separate ifs and the
     * else-if chain.
     */
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        if(buttonView == includeBouldersSlider) {
            saveIncludeBoulders(isChecked)
        }
        if(buttonView == includeRoutesSlider) {
            saveIncludeRoutes(isChecked)
        }
        if(buttonView == includeEstablishedsSlider) {
            saveIncludeEstablisheds(isChecked)
        }
        if(buttonView == includeProjectsSlider) {
            saveIncludeProjects(isChecked)
        }
        if(buttonView == includeDraftsSlider) {
            saveIncludeDrafts(isChecked)
        }
        else if(buttonView == includeClimbedClimbsSlider) {
            saveIncludeClimbedClimbs(isChecked)
        }
        else if(buttonView == includeUnclimbedClimbsSlider) {
            saveIncludeUnclimbedClimbs(isChecked)
        }
        else if(buttonView == requireLikeSlider) {
            saveRequireLike(isChecked)
        }
        else if(buttonView == includeBlockedSlider) {
            saveIncludeBlocked(isChecked)
        }
        else if(buttonView == requireBetaLinksSlider) {
            saveRequireBetaLinks(isChecked)
        }
        else if(buttonView == requireBenchmarkSlider) {
            saveRequireBenchmark(isChecked)
        }
        this.update()
    }

    /**
     * Circuit pickers run as an activity started for a result. The stored list is passed as a set,
     * so repeated uuids collapse to one. No options cache key is created here, so nothing is
     * queued for clearing.
     */
    private fun showCircuitPickerActivity(requestCode: Int, @StringRes titleRes: Int, selectedUUIDs: List<String>) {
        startActivityForResult(
            CircuitPickerActivity.startIntent(titleRes, selectedUUIDs.toSet()),
            requestCode
        )
    }

    /**
     * Each circuit handler reads the filter fresh and opens the picker with its own request code,
     * title and current list; onActivityResult saves the result into the matching list.
     */
    private fun onAnyOfCircuitUUIDsClicked() {
        val filter = readWallClimbFilter(viewModel.wall.uuid)
        showCircuitPickerActivity(REQUEST_ANY_OF_CIRCUIT_UUIDS, R.string.Circuits_Any_of, filter.anyOfCircuitUUIDs)
    }

    private fun onAllOfCircuitUUIDsClicked() {
        val filter = readWallClimbFilter(viewModel.wall.uuid)
        showCircuitPickerActivity(REQUEST_ALL_OF_CIRCUIT_UUIDS, R.string.Circuits_All_of, filter.allOfCircuitUUIDs)
    }

    private fun onNoneOfCircuitUUIDsClicked() {
        val filter = readWallClimbFilter(viewModel.wall.uuid)
        showCircuitPickerActivity(REQUEST_NONE_OF_CIRCUIT_UUIDS, R.string.Circuits_None_of, filter.noneOfCircuitUUIDs)
    }

    /**
     * Offers a fixed set of eight sort keys, each labelled through mapSort. The key string, not
     * the label, is what gets saved and later compared, as onBackPressed does with "random".
     * Passing null as the clear text gives this picker no clear option.
     */
    private fun onSortClicked() {
        val filter = readWallClimbFilter(viewModel.wall.uuid)

        val resources = this.getResources()
        val options = ArrayList(listOf("best", "newest", "oldest", "easiest", "hardest", "most_repeats", "least_repeats", "random").map{ SinglePickerOption(it, mapSort(it, resources)) })
        showSinglePicker(getString(R.string.Sort), options, filter.sort, REQUEST_SORT, null)
    }

    /**
     * Cached option lists are released before the result and data checks, so a cancelled or empty
     * result still frees them. Only RESULT_OK with non-null data changes the filter, and every
     * branch that saves also redraws.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        clearCaches(viewModelKeysToClearOnResult)
        viewModelKeysToClearOnResult.clear()

        if(resultCode != Activity.RESULT_OK) { return }
        if(data == null) { return }

        if(requestCode == REQUEST_SETTER_NAME) {
            // data could contain value: null

            val setterName: String? = data.getSerializableExtra("value") as? String
            // as? String yields null both for a missing value and for a cleared choice; saving
            // null leaves the setter unset, which update shows as none.
            saveSetterName(setterName)
            update()
        } else if(requestCode == REQUEST_MIN_DIFFICULTY) {
            // data could contain value: null

            val difficulty: Int? = (data.getSerializableExtra("value") as? String)?.toInt()
            // A null value clears the minimum. Any other value must be a number string such as
            // "16", since toInt throws on anything else; the options built in
            // onMinDifficultyClicked always meet this.
            saveMinDifficulty(difficulty)
            update()
        } else if(requestCode == REQUEST_MAX_DIFFICULTY) {
            // data could contain value: null

            val difficulty: Int? = (data.getSerializableExtra("value") as? String)?.toInt()
            saveMaxDifficulty(difficulty)
            update()

        } else if(requestCode == REQUEST_ANY_OF_CIRCUIT_UUIDS) {

            // The picker returns a set, turned into a list here because the filter stores lists.
            val circuitUUIDs = CircuitPickerActivity.selectedUUIDs(data).toList()
            saveAnyOfCircuitUUIDs(circuitUUIDs)
            update()
        } else if(requestCode == REQUEST_ALL_OF_CIRCUIT_UUIDS) {

            val circuitUUIDs = CircuitPickerActivity.selectedUUIDs(data).toList()
            saveAllOfCircuitUUIDs(circuitUUIDs)
            update()
        } else if(requestCode == REQUEST_NONE_OF_CIRCUIT_UUIDS) {

            val circuitUUIDs = CircuitPickerActivity.selectedUUIDs(data).toList()
            saveNoneOfCircuitUUIDs(circuitUUIDs)
            update()

        } else if(requestCode == REQUEST_SORT) {

            // Sort has no clear path: a null value leaves the stored sort and the screen
            // unchanged.
            val sort: String? = data.getSerializableExtra("value") as? String
            if(sort != null) {
                saveSort(sort)
                update()
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The home arrow finishes the host activity through onBackPressed; clear resets the
        // filter. Any other item is passed to the superclass.
        when (item.itemId) {
            android.R.id.home -> {
                this.onBackPressed()
                return true
            }
            R.id.clear -> {
                this.onClearPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Reached only from the home menu item. With the "random" sort, climbs for the wall's layoutId
     * are reshuffled before the host activity is finished; every other sort key leaves them as
     * they are.
     */
    private fun onBackPressed() {
        val wUUID = viewModel.wall.uuid
        val filter = readWallClimbFilter(wUUID)
        if(filter.sort == "random") {
            shuffleClimbs(viewModel.wall.layoutId)
        }

        // Always inform any parent that this activity has finished with Result.Ok.
        val activity = requireActivity()
        activity.setResult(Activity.RESULT_OK, Intent())
        activity.finish()
    }

    /**
     * Resets the filter and redraws. Switches whose state changes during that redraw fire
     * onCheckedChanged, which saves the same default values back.
     */
    private fun onClearPressed() {
        saveDefaults()
        update()
    }

    /**
     * Each save helper performs the same read-modify-write: read the wall's filter, take a copy
     * with one field replaced, and store it under the same wall uuid. None of them redraws, so
     * callers call update afterwards.
     */
    private fun saveSetterName(setterName: String?){
        val wUUID = viewModel.wall.uuid
        val filter = readWallClimbFilter(wUUID).newChangingSetterName(setterName)
        saveWallClimbFilter(wUUID, filter)
    }

    private fun saveMinDifficulty(minDifficulty: Int?) {
        val wUUID = viewModel.wall.uuid
        val filter = readWallClimbFilter(wUUID).newChangingMinDifficulty(minDifficulty)
        saveWallClimbFilter(wUUID, filter)
    }

    private fun saveMaxDifficulty(maxDifficulty: Int?) {
        val wUUID = viewModel.wall.uuid
        val filter = readWallClimbFilter(wUUID).newChangingMaxDifficulty(maxDifficulty)
        saveWallClimbFilter(wUUID, filter)
    }

    private fun saveIncludeBoulders(includeBoulders: Boolean) {
        val wUUID = viewModel.wall.uuid
        val filter = readWallClimbFilter(wUUID).newChangingIncludeBoulders(includeBoulders)
        saveWallClimbFilter(wUUID, filter)
    }

    private fun saveIncludeRoutes(includeRoutes: Boolean) {
        val wUUID = viewModel.wall.uuid
        val filter = readWallClimbFilter(wUUID).newChangingIncludeRoutes(includeRoutes)
        saveWallClimbFilter(wUUID, filter)
    }

    private fun saveIncludeEstablisheds(includeEstablisheds: Boolean) {
        val wUUID = viewModel.wall.uuid
        val filter = readWallClimbFilter(wUUID).newChangingIncludeEstablisheds(includeEstablisheds)
        saveWallClimbFilter(wUUID, filter)
    }

    private fun saveIncludeProjects(includeProjects: Boolean) {
        val wUUID = viewModel.wall.uuid
        val filter = readWallClimbFilter(wUUID).newChangingIncludeProjects(includeProjects)
        saveWallClimbFilter(wUUID, filter)
    }

    private fun saveIncludeDrafts(includeDrafts: Boolean) {
        val wUUID = viewModel.wall.uuid
        val filter = readWallClimbFilter(wUUID).newChangingIncludeDrafts(includeDrafts)
        saveWallClimbFilter(wUUID, filter)
    }

    private fun saveIncludeClimbedClimbs(includeClimbedClimbs: Boolean) {
        val wUUID = viewModel.wall.uuid
        val filter = readWallClimbFilter(wUUID).newChangingIncludeClimbedClimbs(includeClimbedClimbs)
        saveWallClimbFilter(wUUID, filter)
    }

    private fun saveIncludeUnclimbedClimbs(includeUnclimbedClimbs: Boolean) {
        val wUUID = viewModel.wall.uuid
        val filter = readWallClimbFilter(wUUID).newChangingIncludeUnclimbedClimbs(includeUnclimbedClimbs)
        saveWallClimbFilter(wUUID, filter)
    }

    private fun saveRequireLike(requireLike: Boolean) {
        val wUUID = viewModel.wall.uuid
        val filter = readWallClimbFilter(wUUID).newChangingRequireLike(requireLike)
        saveWallClimbFilter(wUUID, filter)
    }

    private fun saveIncludeBlocked(includeBlocked: Boolean) {
        val wUUID = viewModel.wall.uuid
        val filter = readWallClimbFilter(wUUID).newChangingIncludeBlocked(includeBlocked)
        saveWallClimbFilter(wUUID, filter)
    }

    private fun saveRequireBetaLinks(requireBetaLinks: Boolean) {
        val wUUID = viewModel.wall.uuid
        val filter = readWallClimbFilter(wUUID).newChangingRequireBetaLinks(requireBetaLinks)
        saveWallClimbFilter(wUUID, filter)
    }

    private fun saveRequireBenchmark(requireBenchmark: Boolean) {
        val wUUID = viewModel.wall.uuid
        val filter = readWallClimbFilter(wUUID).newChangingRequireBenchmark(requireBenchmark)
        saveWallClimbFilter(wUUID, filter)
    }

    private fun saveAnyOfCircuitUUIDs(anyOfCircuitUUIDs: List<String>) {
        val wUUID = viewModel.wall.uuid
        val filter = readWallClimbFilter(wUUID).newChangingAnyOfCircuitUUIDs(anyOfCircuitUUIDs)
        saveWallClimbFilter(wUUID, filter)
    }

    private fun saveAllOfCircuitUUIDs(allOfCircuitUUIDs: List<String>) {
        val wUUID = viewModel.wall.uuid
        val filter = readWallClimbFilter(wUUID).newChangingAllOfCircuitUUIDs(allOfCircuitUUIDs)
        saveWallClimbFilter(wUUID, filter)
    }

    private fun saveNoneOfCircuitUUIDs(noneOfCircuitUUIDs: List<String>) {
        val wUUID = viewModel.wall.uuid
        val filter = readWallClimbFilter(wUUID).newChangingNoneOfCircuitUUIDs(noneOfCircuitUUIDs)
        saveWallClimbFilter(wUUID, filter)
    }


    /**
     * Takes a non-null key; onActivityResult drops null values before calling it.
     */
    private fun saveSort(sort: String) {
        val wUUID = viewModel.wall.uuid
        val filter = readWallClimbFilter(wUUID).newChangingSort(sort)
        saveWallClimbFilter(wUUID, filter)
    }

    /**
     * The new filter is derived from the current one through newWithAdvancedDefaults instead of
     * being built from scratch, so any field that method keeps survives a clear.
     */
    private fun saveDefaults() {
        val wUUID = viewModel.wall.uuid
        val filter = readWallClimbFilter(wUUID).newWithAdvancedDefaults()
        saveWallClimbFilter(wUUID, filter)
    }

    companion object {

        /**
         * Creates the fragment with the view model cache key stored as a serializable argument
         * under "viewModelCacheKey", so the key lives in the fragment's arguments instead of in a
         * field.
         */
        fun newInstance(viewModelCacheKey: String): Fragment {
            val fragment = SearchFragment()
            val args = Bundle()
            args.putSerializable("viewModelCacheKey", viewModelCacheKey)
            fragment.setArguments(args)
            return fragment
        }

    }

}
