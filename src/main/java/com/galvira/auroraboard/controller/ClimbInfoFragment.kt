/*
 * Shows details for one climb at a given wall angle: name, setter, description, first ascent,
 * ascent count and a difficulty bar chart. newInstance stores the climb UUID and angle in the
 * arguments, and the lazily built ClimbInfoViewModel reads them back under the same keys.
 * onCreateView looks up the views and configures the chart, then onViewCreated observes the view
 * model's state and calls load. Each state change toggles the spinner and scroller, and on LOADED
 * with data, bindData fills the labels from the view model's climb and climbStat. A missing result
 * or the FAILED state shows an alert dialog.
 */
package com.galvira.auroraboard.controller

import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.ClimbInfo
import com.github.mikephil.charting.charts.BarChart
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Renders key and value on two lines with the key in bold; the span ends at key.length + 1, so it
 * also covers the newline. For key "Name" and value "abc" the text is "Name\nabc", with indices 0
 * to 5 in bold.
 */
private fun headerFormatHelper(key: String, value: String, textView: TextView) {
    val string = "$key\n$value"
    val spannable = SpannableStringBuilder(string)
    val span = StyleSpan(Typeface.BOLD)
    spannable.setSpan(span, 0, key.length + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    textView.text = spannable
}

/**
 * Reads a UTC "yyyy-MM-dd HH:mm:ss" timestamp and returns it as a medium-length date in the device
 * locale and time zone, so a time near midnight UTC can show as the neighbouring day. If parsing
 * throws, it falls back to the text before the first space, or to the whole string when there is
 * no space.
 */
private fun formatDate(date: String): String {
    val utcFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
    utcFormat.timeZone = TimeZone.getTimeZone("UTC")
    val parsedDate: Date? = try {
        utcFormat.parse(date)
    } catch (e: Exception) {
        null
    }

    parsedDate?.let {
        val localFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault())
        return localFormat.format(it)
    }
    return date.split(" ")[0]
}

class ClimbInfoFragment: Fragment() {
    companion object {
        /**
         * The argument keys here must match the ones read in viewModel.
         */
        fun newInstance(climbUUID: String, wallAngle: Int): Fragment {
            val fragment = ClimbInfoFragment()
            val args = Bundle()
            args.putString("com.galvira.kilterboard.climbUUID", climbUUID)
            args.putInt("com.galvira.kilterboard.wallAngle", wallAngle)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Built on first access, which happens in onViewCreated; requireArguments throws if the
     * fragment was created without arguments. The provider is scoped to this fragment, so an
     * existing view model is reused, and the factory values only matter when the view model is
     * first created.
     */
    private val viewModel: ClimbInfoViewModel by lazy {
        val args = requireArguments()

        val climbUUID = args.getString("com.galvira.kilterboard.climbUUID")
            ?: throw IllegalArgumentException("<ClimbInfoFragment> Missing climbUUID")

        // Int.MIN_VALUE serves as the not-found default, so an absent angle is reported by the
        // throw below.
        val wallAngle = args.getInt("com.galvira.kilterboard.wallAngle", Int.MIN_VALUE)
        if (wallAngle == Int.MIN_VALUE) {
            throw NullPointerException("<ClimbInfoFragment> Missing wallAngle.")
        }

        val factory = ClimbInfoViewModel.Factory(climbUUID, wallAngle)
        ViewModelProvider(this, factory).get(ClimbInfoViewModel::class.java)
    }

    private var spinner: ProgressBar? = null
    private var scroller: ScrollView? = null
    /**
     * Assigned in onCreateView; state callbacks only arrive after onViewCreated, so these are set
     * by the time bindData uses them.
     */
    private lateinit var nameTextView: TextView
    private lateinit var setterTextView: TextView
    private lateinit var angleTextView: TextView
    private lateinit var descriptionTextView: TextView
    private lateinit var firstAscentTextView: TextView
    private lateinit var ascentCountTextView: TextView
    private lateinit var difficultyChart: BarChart

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_climb_info, container, false)

        spinner = view.findViewById(R.id.spinner)
        scroller = view.findViewById(R.id.scroller)
        nameTextView = view.findViewById(R.id.name_label)
        setterTextView = view.findViewById(R.id.setter_label)
        angleTextView = view.findViewById(R.id.angle_label)
        descriptionTextView = view.findViewById(R.id.description_label)
        firstAscentTextView = view.findViewById(R.id.first_ascent_label)
        ascentCountTextView = view.findViewById(R.id.ascent_count_label)
        difficultyChart = view.findViewById(R.id.difficulty_chart)

        configDifficultyChart(difficultyChart, requireContext())

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Ties the observer to the view's lifecycle, so it is removed when the view is destroyed
        // and a recreated view registers a new one.
        viewModel.state.observe(viewLifecycleOwner, Observer { state ->
            onStateChanged(state)
        })
        viewModel.load()
    }

    private fun onStateChanged(state: ClimbInfoViewModel.State) {
        when (state) {
            ClimbInfoViewModel.State.INITIAL -> {}
            ClimbInfoViewModel.State.LOADING -> {
                scroller?.visibility = View.GONE
                spinner?.visibility = View.VISIBLE
            }
            // A LOADED state with a null climbInfo is treated like a failure and shows the same
            // alert.
            ClimbInfoViewModel.State.LOADED -> {
                spinner?.visibility = View.GONE
                val climbInfo = viewModel.climbInfo
                if (climbInfo != null) {
                    scroller?.visibility = View.VISIBLE
                    bindData(climbInfo)
                } else {
                    scroller?.visibility = View.GONE
                    alert(R.string.could_not_load_data)
                }
            }
            ClimbInfoViewModel.State.FAILED -> {
                spinner?.visibility = View.GONE
                scroller?.visibility = View.GONE
                alert(R.string.could_not_load_data)
            }
        }
    }

    private fun bindData(climbInfo: ClimbInfo) {
        // Name, setter and description come from the stored climb, first ascent and ascent count
        // from its stats at this angle; this version stores no set-at angle or no-match flag.
        val climb = viewModel.climb
        val climbStat = viewModel.climbStat

        nameTextView.visibility = View.VISIBLE
        headerFormatHelper(getString(R.string.Name), climb?.name ?: "", nameTextView)

        setterTextView.visibility = View.VISIBLE
        headerFormatHelper(getString(R.string.Setter), climb?.setterUsername ?: "", setterTextView)

        angleTextView.text = ""
        angleTextView.visibility = View.GONE

        val description = climb?.description ?: ""
        if (description.isBlank()) {
            descriptionTextView.text = ""
            descriptionTextView.visibility = View.GONE
        } else {
            headerFormatHelper(getString(R.string.Description), description.trim(), descriptionTextView)
        }

        // Without stats at this angle, the first-ascent label is hidden.
        if (climbStat != null) {
            firstAscentTextView.visibility = View.VISIBLE
            // Uses the angle this fragment was opened with.
            val header1 = getString(R.string.First_Ascent) + " @ " + viewModel.angle + "°"
            val header2 = climbStat.faUsername + ", " + formatDate(climbStat.faAt)
            headerFormatHelper(header1, header2, firstAscentTextView)
        } else {
            firstAscentTextView.text = ""
            firstAscentTextView.visibility = View.GONE
        }

        // A missing stat counts as zero, and a count of zero hides the label even when stats
        // exist.
        val ascentCount = climbStat?.ascensionistCount ?: 0
        if (ascentCount > 0) {
            ascentCountTextView.visibility = View.VISIBLE
            val header1 = getString(R.string.Ascents) + " @ " + viewModel.angle + "°"
            val header2 = ascentCount.toString()
            headerFormatHelper(header1, header2, ascentCountTextView)
        } else {
            ascentCountTextView.text = ""
            ascentCountTextView.visibility = View.GONE
        }

        difficultyChart.visibility = View.VISIBLE
        setDifficultyChartData(difficultyChart, climbInfo.difficultyBars, false, requireContext())
    }

    /**
     * A null listener on the Close button just dismisses the dialog.
     */
    private fun alert(message: Int) {
        AlertDialog
            .Builder(requireContext())
            .setTitle(getString(R.string.Alert))
            .setMessage(getString(message))
            .setPositiveButton(R.string.Close, null)
            .show()
    }
}
