// Stand-in for MPAndroidChart's Legend and axes (library not served): plain holders of the settings the charts are given.
package com.github.mikephil.charting.components

import com.github.mikephil.charting.formatter.IAxisValueFormatter

class Legend : ComponentBase() {
    enum class LegendVerticalAlignment { TOP, CENTER, BOTTOM }
    enum class LegendHorizontalAlignment { LEFT, CENTER, RIGHT }
    enum class LegendOrientation { HORIZONTAL, VERTICAL }
    enum class LegendForm { SQUARE, CIRCLE, LINE }

    var verticalAlignment = LegendVerticalAlignment.BOTTOM
    var horizontalAlignment = LegendHorizontalAlignment.LEFT
    var orientation = LegendOrientation.HORIZONTAL
    var form = LegendForm.SQUARE
    var formSize = 8f
    var formToTextSpace = 5f
    var xEntrySpace = 6f
    private var drawInside = false
    fun setDrawInside(enabled: Boolean) { drawInside = enabled }
    fun isDrawInsideEnabled() = drawInside
}

abstract class AxisBase : ComponentBase() {
    /**
     * Null stays null here; the library's getter substitutes a default formatter.
     */
    var valueFormatter: IAxisValueFormatter? = null
    /**
     * The library's setter also marks the minimum as custom and recomputes the axis range.
     */
    var axisMinimum = 0f
    private var granularity = false
    private var gridLines = true
    fun setGranularityEnabled(enabled: Boolean) { granularity = enabled }
    fun isGranularityEnabled() = granularity
    fun setDrawGridLines(enabled: Boolean) { gridLines = enabled }
    fun isDrawGridLinesEnabled() = gridLines
}

class XAxis : AxisBase() {
    enum class XAxisPosition { TOP, BOTTOM }
    var position = XAxisPosition.TOP
    var labelRotationAngle = 0f
}

class YAxis(val axisDependency: AxisDependency) : AxisBase() {
    enum class AxisDependency { LEFT, RIGHT }
}
