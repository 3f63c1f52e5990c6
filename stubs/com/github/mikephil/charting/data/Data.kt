// Stand-in for MPAndroidChart's entries, data sets and chart data (library not served): plain holders of the values and styling handed in.
package com.github.mikephil.charting.data

import android.graphics.DashPathEffect
import android.graphics.drawable.Drawable
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.formatter.IValueFormatter
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet
import com.github.mikephil.charting.interfaces.datasets.IDataSet

open class Entry(val x: Float, val y: Float)

class BarEntry : Entry {
    /** The stacked values, or null for a plain bar; y is their sum. */
    val yVals: FloatArray?
    constructor(x: Float, y: Float) : super(x, y) { yVals = null }
    constructor(x: Float, vals: FloatArray) : super(x, vals.sum()) { yVals = vals }
}

class PieEntry(value: Float, val label: String) : Entry(0f, value)

abstract class DataSet<T : Entry>(val entries: List<T>, val label: String) : IDataSet {
    val colors = mutableListOf(0xFF8CB4D2.toInt())
    var color: Int
        get() = colors[0]
        set(value) { colors.clear(); colors.add(value) }
    /**
     * Stored as given; the library's setter converts the size from dp to pixels.
     */
    override var valueTextSize = 17f
    override var valueFormatter: IValueFormatter? = null
    private var valueTextColor = 0xFF000000.toInt()
    private var drawValues = true

    fun setColors(colors: IntArray, alpha: Int) {
        this.colors.clear()
        colors.mapTo(this.colors) { (alpha shl 24) or (it and 0xFFFFFF) }
    }
    override fun setValueTextColor(color: Int) { valueTextColor = color }
    fun getValueTextColor() = valueTextColor
    fun setDrawValues(enabled: Boolean) { drawValues = enabled }
    fun isDrawValuesEnabled() = drawValues
}

class BarDataSet(entries: List<BarEntry>, label: String) : DataSet<BarEntry>(entries, label), IBarDataSet {
    var stackLabels: Array<String?> = arrayOf()
}

class LineDataSet(entries: List<Entry>, label: String) : DataSet<Entry>(entries, label) {
    var circleColor = 0xFF8CB4D2.toInt()
    /**
     * Width and radius are stored unchecked; the library clamps line width to 0..10, ignores a
     * radius below 1, and converts both from dp to pixels.
     */
    var lineWidth = 1f
    var circleRadius = 4f
    var fillColor = 0xFF8CB4D2.toInt()
    var fillAlpha = 85
    var fillDrawable: Drawable? = null
    var highLightColor = 0xFFFF8C00.toInt()
    var formLineWidth = 1f
    var formLineDashEffect: DashPathEffect? = null
    var formSize = 8f
    var axisDependency = YAxis.AxisDependency.LEFT
    var dashPathEffect: DashPathEffect? = null
        private set
    private var drawCircleHole = true
    private var drawFilled = false

    fun enableDashedLine(lineLength: Float, spaceLength: Float, phase: Float) {
        dashPathEffect = DashPathEffect(floatArrayOf(lineLength, spaceLength), phase)
    }
    fun setDrawCircleHole(enabled: Boolean) { drawCircleHole = enabled }
    fun isDrawCircleHoleEnabled() = drawCircleHole
    fun setDrawFilled(enabled: Boolean) { drawFilled = enabled }
    fun isDrawFilledEnabled() = drawFilled
}

class PieDataSet(entries: List<PieEntry>, label: String) : DataSet<PieEntry>(entries, label) {
    enum class ValuePosition { INSIDE_SLICE, OUTSIDE_SLICE }
    /**
     * Stored unchecked; the library clamps slice space to 0..20 and converts it from dp to pixels.
     */
    var sliceSpace = 0f
    var xValuePosition = ValuePosition.INSIDE_SLICE
}

/** Value text size, formatter and colour given here go to every data set. */
abstract class ChartData<T : IDataSet>(val dataSets: List<T>) {
    fun setValueTextSize(size: Float) = dataSets.forEach { it.valueTextSize = size }
    fun setValueFormatter(formatter: IValueFormatter) = dataSets.forEach { it.valueFormatter = formatter }
    fun setValueTextColor(color: Int) = dataSets.forEach { it.setValueTextColor(color) }
}

class BarData(dataSets: List<IBarDataSet>) : ChartData<IBarDataSet>(dataSets)

class LineData(dataSets: List<LineDataSet>) : ChartData<LineDataSet>(dataSets)

class PieData(dataSet: PieDataSet) : ChartData<PieDataSet>(listOf(dataSet))
