package com.galvira.auroraboard.controller

import android.content.Context
import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.ClimbInfoBar
import com.galvira.auroraboard.model.DifficultyGrade
import com.galvira.auroraboard.service.AllServices
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter

/**
 * This function configs the difficulty chart.
 */
fun configDifficultyChart(difficultyChart: BarChart, context: Context) {
    val colorWhite = context.getColor(R.color.listItemBackgroundContrast)

    difficultyChart.setTouchEnabled(false)
    // Empty text keeps the chart blank instead of showing a placeholder while no data is set.
    difficultyChart.setNoDataText("")

    difficultyChart.legend.apply {
        isEnabled = false
    }
    difficultyChart.description.apply {
        text = ""
    }
    difficultyChart.axisLeft.apply {
        setSpaceBottom(0f)
    }
    // Bars start at zero and the left axis counts in whole steps.
    difficultyChart.axisLeft.axisMinimum = 0f
    difficultyChart.axisLeft.granularity = 1f
    difficultyChart.axisLeft.isGranularityEnabled = true
    difficultyChart.axisLeft.textColor = colorWhite
    difficultyChart.axisRight.apply {
        isEnabled = false
    }
    difficultyChart.xAxis.apply {
        labelRotationAngle = 90f
        position = XAxis.XAxisPosition.BOTTOM
        granularity = 1f
        isGranularityEnabled = true
        textColor = colorWhite
    }
    difficultyChart.xAxis.setDrawLabels(true)
    difficultyChart.xAxis.setDrawAxisLine(true)
    difficultyChart.xAxis.setDrawGridLines(false)
}

/**
 * This function sets data for the difficulty chart for the climb info screen.
 * @param difficultyChart the chart to update
 * @param difficultyBars the data to show in the chart
 * @param useRouteGrade boolean flag to indicate if we should show route grades instead of boulder grades
 */
fun setDifficultyChartData(
    difficultyChart: BarChart,
    difficultyBars: List<ClimbInfoBar>,
    useRouteGrade: Boolean,
    context: Context
) {
    // The difficulties that Aurora uses only span 10 to 31 (inclusive).
    val difficultyGradeStrings = ArrayList(List(32) { i -> "" })

    // Map each difficulty to its grade so the x-axis labels can be looked up.
    val difficultyGradeMapping = mutableMapOf<Int, DifficultyGrade>()
    for (difficultyGrade in AllServices.readDifficultyGrades()) {
        // A repeated difficulty keeps the last grade read.
        difficultyGradeMapping[difficultyGrade.difficulty] = difficultyGrade
    }

    // Insert the bars into a map keyed by difficulty.
    // These will be used later to generate bars.
    val difficultyBarMapping = mutableMapOf<Int, ClimbInfoBar>()
    for (difficultyBar in difficultyBars) {
        // A repeated x overwrites the earlier bar, so only the last one is shown.
        difficultyBarMapping[difficultyBar.x] = difficultyBar
    }

    // Iterate over all of the difficulties, update the difficulty grade strings
    // array (hack), and create bars in difficulty order.
    val barEntries = ArrayList<BarEntry>()
    // Difficulties without a grade keep an empty label; bars with x outside 10..31 are never
    // drawn.
    for (difficulty in 10..31) {
        // Set the string to set as the bar label.
        difficultyGradeMapping[difficulty]?.let {
            // IndexAxisValueFormatter picks the label at index x, and bars use the difficulty as
            // x, so each label sits at its difficulty index; indices 0 to 9 stay empty.
            difficultyGradeStrings[difficulty] = if (useRouteGrade) it.routeName else it.boulderName
        }

        // Create a BarEntry with the difficulty and amount.
        difficultyBarMapping[difficulty]?.let {
            barEntries.add(BarEntry(difficulty.toFloat(), it.y))
        }
    }

    val barDataSet = BarDataSet(barEntries, "")
    barDataSet.valueTextSize = 10f
    barDataSet.setDrawValues(false)
    barDataSet.color = context.getColor(R.color.chartBarColor)
    val data = BarData(barDataSet)

    // Provide the labels for the bars. Difficulties without any bar still get a label,
    // so the whole range is shown.
    difficultyChart.xAxis.valueFormatter = IndexAxisValueFormatter(difficultyGradeStrings)
    difficultyChart.xAxis.axisMinimum = 10 - 0.5f // first entry is 10, so start half a value before
    difficultyChart.xAxis.axisMaximum = 31 + 0.5f // last entry is 31, so end half a value after
    // 22 is one label per difficulty from 10 to 31, so no grade is skipped.
    difficultyChart.xAxis.setLabelCount(22)
    difficultyChart.data = data
    difficultyChart.invalidate()
}
