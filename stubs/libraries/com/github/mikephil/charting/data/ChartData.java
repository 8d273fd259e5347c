/* Stand-in for MPAndroidChart, which no registry here serves: only the members this app calls, written from its callers. */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import java.util.ArrayList;
import java.util.List;

public abstract class ChartData<T extends IDataSet> {
    private final List<T> dataSets;

    /** The data sets as the chart draws them. */
    public List<DataSet<?>> drawn() { List<DataSet<?>> out = new ArrayList<>(); for (T t : dataSets) out.add((DataSet<?>) t); return out; }

    public ChartData(List<T> dataSets) { this.dataSets = new ArrayList<>(dataSets); }

    public List<T> getDataSets() { return dataSets; }
}
