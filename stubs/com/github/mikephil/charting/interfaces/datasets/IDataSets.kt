// Stand-in for MPAndroidChart's data set interfaces (library not served): what the chart data applies to each set.
package com.github.mikephil.charting.interfaces.datasets

import com.github.mikephil.charting.formatter.IValueFormatter

interface IDataSet {
    var valueTextSize: Float
    var valueFormatter: IValueFormatter?
    fun setValueTextColor(color: Int)
}

interface IBarDataSet : IDataSet
