/* Stand-in for MPAndroidChart, which no registry here serves: only the members this app calls, written from its callers. */
package com.github.mikephil.charting.components;

import android.graphics.Color;
import com.github.mikephil.charting.formatter.ValueFormatter;

public abstract class AxisBase extends ComponentBase {
    private float granularity = 1f;
    private boolean granularityEnabled;
    private Float axisMinimum;
    private Float axisMaximum;
    private boolean drawLabels = true, drawAxisLine = true, drawGridLines = true;
    private int axisLineColor = Color.GRAY;
    private int labelCount = 6;
    private ValueFormatter valueFormatter;

    public float getGranularity() { return granularity; }
    public void setGranularity(float granularity) { this.granularity = granularity; granularityEnabled = true; }
    public boolean isGranularityEnabled() { return granularityEnabled; }
    public void setGranularityEnabled(boolean enabled) { granularityEnabled = enabled; }
    /**
     * When a bound is not set, this stub reads it as 0. MPAndroidChart returns the range it
     * computed from the data. This stub's setLabelCount stores any count, while the library clamps
     * it to 2..25.
     */
    public float getAxisMinimum() { return axisMinimum == null ? 0f : axisMinimum; }
    public void setAxisMinimum(float min) { axisMinimum = min; }
    public boolean isAxisMinimumSet() { return axisMinimum != null; }
    public float getAxisMaximum() { return axisMaximum == null ? 0f : axisMaximum; }
    public void setAxisMaximum(float max) { axisMaximum = max; }
    public boolean isAxisMaximumSet() { return axisMaximum != null; }
    public void setDrawLabels(boolean enabled) { drawLabels = enabled; }
    public void setDrawAxisLine(boolean enabled) { drawAxisLine = enabled; }
    public void setDrawGridLines(boolean enabled) { drawGridLines = enabled; }
    public int getAxisLineColor() { return axisLineColor; }
    public void setAxisLineColor(int color) { axisLineColor = color; }
    public void setLabelCount(int count) { labelCount = count; }
    public int getLabelCount() { return labelCount; }
    public ValueFormatter getValueFormatter() { return valueFormatter; }
    public void setValueFormatter(ValueFormatter formatter) { valueFormatter = formatter; }
}
