/* Stand-in for MPAndroidChart, which no registry here serves: only the members this app calls, written from its callers. */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;

/** Draws each data set's entries scaled into the view: bars for a BarChart, joined points for a LineChart. */
public abstract class BarLineChartBase<T extends ChartData<?>> extends Chart<T> {
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BarLineChartBase(Context context) { super(context); }
    public BarLineChartBase(Context context, AttributeSet attrs) { super(context, attrs); }

    public YAxis getAxisLeft() { return axisLeft; }
    public YAxis getAxisRight() { return axisRight; }
    /**
     * These switches do nothing in this stub, while MPAndroidChart uses them to turn its zoom,
     * scaling and highlight gestures on or off.
     */
    public void setPinchZoom(boolean enabled) { }
    public void setScaleEnabled(boolean enabled) { }
    public void setDoubleTapToZoomEnabled(boolean enabled) { }
    public void setHighlightPerTapEnabled(boolean enabled) { }
    public void setHighlightPerDragEnabled(boolean enabled) { }

    protected abstract boolean drawsBars();

    /**
     * This stub draws only bars or joined lines. MPAndroidChart also draws axes, grid lines,
     * labels, values, circles and the legend.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        T data = getData();
        if (data == null || getWidth() == 0 || getHeight() == 0) return;
        XAxis x = getXAxis();
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = 0f;
        for (DataSet<?> set : data.drawn()) {
            for (Entry e : set.getEntries()) {
                minX = Math.min(minX, e.getX()); maxX = Math.max(maxX, e.getX()); maxY = Math.max(maxY, e.getY());
            }
        }
        if (maxY <= 0f) return;
        if (x.isAxisMinimumSet()) minX = x.getAxisMinimum();
        if (x.isAxisMaximumSet()) maxX = x.getAxisMaximum();
        float spanX = Math.max(maxX - minX, 1f);
        float w = getWidth(), h = getHeight();
        for (DataSet<?> set : data.drawn()) {
            paint.setColor(set.getColor());
            float lastX = 0, lastY = 0; boolean first = true;
            for (Entry e : set.getEntries()) {
                float cx = (e.getX() - minX) / spanX * w, cy = h - e.getY() / maxY * h;
                if (drawsBars()) {
                    float half = w / (spanX + 1) * 0.4f;
                    canvas.drawRect(cx - half, cy, cx + half, h, paint);
                } else {
                    if (!first) canvas.drawLine(lastX, lastY, cx, cy, paint);
                    lastX = cx; lastY = cy; first = false;
                }
            }
        }
    }
}
