// Stand-in for MPAndroidChart's value formatters (library not served): turn axis and value numbers into label text.
package com.github.mikephil.charting.formatter

import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.utils.ViewPortHandler
import java.text.DecimalFormat

interface IAxisValueFormatter {
    fun getFormattedValue(value: Float, axis: AxisBase): String
}

interface IValueFormatter {
    fun getFormattedValue(value: Float, entry: Entry, dataSetIndex: Int, viewPortHandler: ViewPortHandler): String
}

/** Label i for axis position i; positions outside the list get "". */
class IndexAxisValueFormatter(values: Collection<String>) : IAxisValueFormatter {
    val values: Array<String> = values.toTypedArray()
    override fun getFormattedValue(value: Float, axis: AxisBase): String = values.getOrElse(Math.round(value)) { "" }
}

class PercentFormatter : IValueFormatter, IAxisValueFormatter {
    private val format = DecimalFormat("###,###,##0.0")
    override fun getFormattedValue(value: Float, entry: Entry, dataSetIndex: Int, viewPortHandler: ViewPortHandler) = format.format(value) + " %"
    override fun getFormattedValue(value: Float, axis: AxisBase) = format.format(value) + " %"
}
