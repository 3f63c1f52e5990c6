/*
 * A line chart view on MPAndroidChart's LineChart reads a name and tag from XML attributes and
 * gives admin users a long-press dialog that shows the SQL text held for the chart. Callers build
 * that text through btSQL.Add, then call DrawLineChart for one series or DrawLineChartMulti for
 * several. Each draw clears the old data first, so a second call replaces the chart rather than
 * adding to it. X labels come from xData by index, so label i belongs to the i-th value of every
 * series.
 */
package com.obvatia.BitekTools

import android.content.Context
import android.graphics.Color
import android.graphics.DashPathEffect
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.util.AttributeSet
import android.view.Gravity
import android.view.Window

import com.obvatia.bitekmobil.R
import com.obvatia.bitekmobil.KayitliVeriString
import com.obvatia.bitekmobil.appContext
import com.obvatia.bitekmobil.BtMes
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter
import com.github.mikephil.charting.utils.ColorTemplate
import com.github.mikephil.charting.utils.Utils

class BtLineChart : LineChart {

    var btName = ""
    private var btTag = -1
    var btSQL = SQL()
    var vbsScript = ArrayList<String>()
    var vbsEvent = ArrayList<String>()
    var vbs = false

    constructor(context: Context) : super(context) {
        init(context, null, 0)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context, attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        init(context, attrs, defStyle)
    }

    /**
     * All three constructors route here. attrs is null from the code-only constructor, so the
     * defaults apply: an empty btName and a btTag of -1.
     */
    private fun init(context: Context, attrs: AttributeSet?, defStyle: Int) {

        val a = context.obtainStyledAttributes(
            attrs, R.styleable.BtLineChart, defStyle, 0
        )

        try {
            btName = a.getString(R.styleable.BtLineChart_btName) ?: ""
            btTag = a.getInteger(R.styleable.BtLineChart_BtTag, -1)

            // admin users can view the SQL source of the chart via long click
            setOnLongClickListener {
                // The admin flag is read on each long press rather than once at creation, so a
                // change to the stored value takes effect without recreating the view.
                if (KayitliVeriString("Admin", context) == "E") {
                    val items = arrayOf<CharSequence>(appContext!!.getString(R.string.SQL_Kaynagini_Goster))
                    val builder = AlertDialog.Builder(context)
                    builder.setItems(items) { dialog, which ->
                        if (which == 0) {
                            val title = appContext!!.getString(R.string.Bilgi)
                            BtMes(title, btSQL.text, null, context)
                        }
                    }

                    val dialog: AlertDialog = builder.create()
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                    val wmlp = dialog.window!!.attributes

                    // Gravity is set on the window attributes before show(), which places the
                    // dialog at the bottom centre.
                    wmlp.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                    dialog.show()
                }
                // Returning true consumes the long press even for non-admin users, so no further
                // long-click handling runs.
                true
            }
        } catch (e: Exception) {
            // A failure only prints its message, and the finally block still recycles the
            // TypedArray.
            println(e.message)
        } finally {
            a.recycle()
        }
    }

    /**
     * Add concatenates with no separator: Add("SELECT *") then Add("FROM t") gives "SELECT *FROM
     * t", so callers must supply their own spacing.
     */
    class SQL {
        var text = ""
        fun Add(data:String){
            text += data
        }
    }


    fun DrawLineChart(
        yData: ArrayList<Float>,
        xData: ArrayList<String>,
        yEntryName: String = "",
        chartBilgi: String = "",
        anim: Boolean = true
    ) {
        // clear() runs before the size check, so an empty yData leaves the chart blank.
        this.clear()
        if (yData.size > 0) {
            setTouchEnabled(true)
            dragDecelerationFrictionCoef = 0.9f
            setDragEnabled(true)
            setScaleEnabled(true)
            setDrawGridBackground(false)
            mHighLightPerTapEnabled = true
            setPinchZoom(true)

            description.text = chartBilgi
            description.textSize = 20f

            val values = ArrayList<Entry>()

            var i = 0
            // Each value's index becomes its x position. For example, [3.5, 7.0] gives the entries
            // (0, 3.5) and (1, 7.0), which the index formatter labels with xData[0] and xData[1].
            while (i < yData.size) {
                val val1 = yData[i]
                values.add(Entry(i.toFloat(), val1))
                i++
            }

            xAxis.position = XAxis.XAxisPosition.BOTTOM
            xAxis.setDrawGridLines(false)
            xAxis.valueFormatter = IndexAxisValueFormatter(xData)

            val set1: LineDataSet

            set1 = LineDataSet(values, yEntryName)
            set1.enableDashedLine(10f, 5f, 0f)
            set1.color = Color.BLACK
            set1.circleColor = Color.BLACK
            set1.lineWidth = 1f
            set1.circleRadius = 3f
            set1.setDrawCircleHole(false)
            set1.valueTextSize = 12f
            set1.setDrawFilled(true)
            set1.formLineWidth = 1f
            set1.formLineDashEffect = DashPathEffect(floatArrayOf(10f, 5f), 0f)
            set1.formSize = 15f


            // API 18 and above gets the faded drawable fill; older devices fall back to a flat
            // black fill.
            if (Utils.getSDKInt() >= 18) {
                // fill drawable only supported on api level 18 and above
                val drawable = ContextCompat.getDrawable(context, R.drawable.fade_red)
                set1.fillDrawable = drawable
            } else {
                set1.fillColor = Color.BLACK
            }

            val dataSets = ArrayList<LineDataSet>()
            dataSets.add(set1) // add the data sets

            // create a data object with the data sets
            val data = LineData(dataSets)

            setData(data)
            if (anim) animateXY(1500, 1500)
        }
    }

    fun DrawLineChartMulti(
        yData: ArrayList<ArrayList<Float>>,
        xData: ArrayList<String>,
        yEntryName: ArrayList<String>,
        chartBilgi: String = "",
        anim: Boolean = true
    ) {

        this.clear()
        // Only the outer list is checked; an empty inner list still adds a named data set with no
        // points.
        if (yData.size > 0) {
            setTouchEnabled(true)
            setDragEnabled(true)
            setScaleEnabled(true)
            setDrawGridBackground(false)
            setPinchZoom(true)

            description.text = chartBilgi
            description.textSize = 20f


            //x ekseni yaz
            xAxis.position = XAxis.XAxisPosition.BOTTOM
            xAxis.setDrawGridLines(false)
            xAxis.valueFormatter = IndexAxisValueFormatter(xData)

            var i = 0

            val dataSets = ArrayList<LineDataSet>()

            while (i < yData.size) {
                val values = ArrayList<Entry>()
                var y = 0
                while (y < yData[i].size) {
                    values.add(Entry(y.toFloat(), yData[i][y]))
                    y++
                }
                val set: LineDataSet
                // yEntryName needs at least as many names as yData has series, or this index
                // lookup throws.
                val name = yEntryName[i]
                set = LineDataSet(values, name)
                set.enableDashedLine(10f, 5f, 0f)
                // Every series is plotted against the right Y axis.
                set.axisDependency = YAxis.AxisDependency.RIGHT
                // i % 5 keeps the palette index between 0 and 4, so the sixth series (i = 5)
                // reuses the first series' colour.
                set.color = ColorTemplate.PASTEL_COLORS[i % 5]
                set.fillColor = ColorTemplate.PASTEL_COLORS[i % 5]
                set.circleColor = Color.BLACK
                set.lineWidth = 2f
                set.circleRadius = 3f
                set.setDrawCircleHole(false)
                set.valueTextSize = 12f
                // Alpha 65 of 255 keeps the fills translucent, so overlapping series stay visible.
                set.fillAlpha = 65
                set.setDrawFilled(true)
                set.highLightColor = Color.rgb(244, 117, 117)
                set.formSize = 15f
                dataSets.add(set)
                i++
            }

            //create a data object with the data sets
            val data = LineData(dataSets)

            setData(data)
            // Both axes animate over 1500 ms, matching the single-series draw.
            if (anim) animateXY(1500, 1500)

        }
    }

}
