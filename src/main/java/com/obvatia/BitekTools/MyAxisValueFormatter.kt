/*
 * Formats chart axis values as grouped numbers with one decimal digit.
 */
package com.obvatia.BitekTools

import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.formatter.IAxisValueFormatter
import java.text.DecimalFormat

class MyAxisValueFormatter : IAxisValueFormatter {

    private val mFormat: DecimalFormat

    init {
        // The pattern gives grouping and exactly one decimal, for example 1234.5 becomes "1,234.5"
        // and 0.04 becomes "0.0".
        mFormat = DecimalFormat("###,###,###,##0.0")
    }

    override fun getFormattedValue(value: Float, axis: AxisBase): String {

        return "" + mFormat.format(value)
    }
}
