/*
 * Formats each chart value as a grouped number with one decimal place, so 1234.56 becomes
 * "1,234.6" with a comma-grouping default locale.
 */
package com.obvatia.BitekTools

import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.formatter.IValueFormatter
import com.github.mikephil.charting.utils.ViewPortHandler
import java.text.DecimalFormat

// Value labels of the chart bars, formatted like MyAxisValueFormatter
class MyValueFormatter : IValueFormatter {

    private val mFormat = DecimalFormat("###,###,###,##0.0")

    override fun getFormattedValue(value: Float, entry: Entry, dataSetIndex: Int, viewPortHandler: ViewPortHandler): String {
        return "" + mFormat.format(value)
    }
}
