/*
 * Checks BtBarChart.DrawBarChart under Robolectric: values become bar entries, the last argument
 * becomes the description, long axis labels are cut, and a call with empty lists leaves no chart
 * data.
 */
package com.obvatia.BitekTools

import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter
import com.obvatia.bitekmobil.appContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ChartTest {
    @Test fun barChartTakesValuesAndLabels() {
        appContext = RuntimeEnvironment.getApplication()
        val chart = BtBarChart(appContext!!)
        chart.DrawBarChart(arrayListOf(3f, 5f), arrayListOf("Ocak", "Şubat Ayı Satış"), "Satış", "Aylık")
        val set = chart.data!!.dataSets[0] as BarDataSet
        assertEquals(listOf(3f, 5f), set.entries.map { it.y })
        assertEquals("Aylık", chart.description.text)
        val labels = chart.xAxis.valueFormatter as IndexAxisValueFormatter
        // The 15-character label comes back as its first ten characters, trailing space included,
        // plus "...".
        assertEquals("Şubat Ayı ...", labels.getFormattedValue(1f, chart.xAxis))

        // Emptying also works after a real draw: the earlier data is gone and data reads null.
        chart.DrawBarChart(ArrayList(), ArrayList())
        assertNull(chart.data)
    }
}
