/* Stand-in for MPAndroidChart, which no registry here serves: only the members this app calls, written from its callers. */
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    private float spaceBottom = 10f;

    public void setSpaceBottom(float percent) { spaceBottom = percent; }
    public float getSpaceBottom() { return spaceBottom; }
}
