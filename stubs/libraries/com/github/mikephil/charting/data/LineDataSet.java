/* Stand-in for MPAndroidChart, which no registry here serves: only the members this app calls, written from its callers. */
package com.github.mikephil.charting.data;

import android.graphics.Color;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import java.util.List;

public class LineDataSet extends DataSet<Entry> implements ILineDataSet {
    private boolean drawCircles = true, drawCircleHole = true;
    private int circleColor = Color.rgb(140, 234, 255), circleHoleColor = Color.WHITE;
    private float circleRadius = 8f, circleHoleRadius = 4f, lineWidth = 2.5f;

    public LineDataSet(List<Entry> entries, String label) { super(entries, label); }

    public void setDrawCircles(boolean enabled) { drawCircles = enabled; }
    public void setCircleColor(int color) { circleColor = color; }
    public float getCircleRadius() { return circleRadius; }
    /**
     * This stub stores radii and the line width as given. MPAndroidChart converts them from dp to
     * pixels and clamps the line width to 0..10.
     */
    public void setCircleRadius(float radius) { circleRadius = radius; }
    public float getCircleHoleRadius() { return circleHoleRadius; }
    public void setCircleHoleRadius(float radius) { circleHoleRadius = radius; }
    public void setCircleHoleColor(int color) { circleHoleColor = color; }
    public void setDrawCircleHole(boolean enabled) { drawCircleHole = enabled; }
    public float getLineWidth() { return lineWidth; }
    public void setLineWidth(float width) { lineWidth = width; }
}
