/*
 * A bar chart view that reads a name and tag from XML attributes, offers admin users a long-press
 * menu showing stored SQL text, and plots a list of floats against text labels. Every constructor
 * funnels into init, which reads the attributes and registers the long-press listener. Callers
 * build up btSQL through Add and then call DrawBarChart. The dialog reads btSQL.text only when its
 * item is tapped, so text added after construction still appears.
 */
package com.obvatia.BitekTools

import android.content.Context
import android.content.DialogInterface
import android.support.v7.app.AlertDialog
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.Window

import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.BtMes
import com.obvatia.bitekmobil.GetString
import com.obvatia.bitekmobil.KayitliVeriString
import com.obvatia.bitekmobil.R
import com.obvatia.bitekmobil.appContext
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet
import com.github.mikephil.charting.utils.ColorTemplate

class BtBarChart : BarChart {
    constructor (context: Context) : super(context) {
        init(context, null, 0)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context,attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init(context, attrs, defStyle)
    }

    /**
     * Collects text by plain concatenation with no separator, so callers must supply their own
     * spacing between parts.
     */
    class SQL() {
        var text: String = ""
        fun Add(str: String) {
            text += str
        }
    }

    private fun init(context :Context,attrs: AttributeSet? , defStyle: Int)
    {
        val a = context.obtainStyledAttributes(
                attrs, R.styleable.BtBarChart, defStyle, 0)

        try {
            // getString returns null when the attribute is absent; the elvis operator turns that
            // into an empty name.
            btName = a.getString(R.styleable.BtBarChart_btName)?:""
            btTag = a.getInteger(R.styleable.BtBarChart_BtTag, -1)

            // Admin users can view the SQL source behind the chart with a long press
            setOnLongClickListener (object: View.OnLongClickListener {
                override fun onLongClick(v: View?): Boolean {
                    // The menu opens only when the stored "Admin" value equals "E"; for any other
                    // value the press does nothing visible.
                    if (KayitliVeriString("Admin", context) == "E") {
                        var sec=arrayOfNulls<CharSequence>(1)
                            sec[0]=appContext!!.getString(R.string.SQL_Kaynagini_Goster)
                        var alertDialog = AlertDialog.Builder(context).setItems(sec,
                                DialogInterface.OnClickListener { di, which ->
                                    if (which == 0) {
                                        BtMes(appContext!!.getString(R.string.Onay), btSQL.text,
                                                context = context)
                                    }
                                }).create()
                        // This must be called before show(), which is why the dialog is created
                        // first and shown last.
                        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                        alertDialog.window!!.attributes.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                        alertDialog.show()
                    }
                    // Returning true consumes the long press for every user, admin or not.
                    return true;
                }
            })

        }
        catch (e: Exception) {
            // On failure the exception message is only printed, and btName and btTag keep their
            // defaults.
            println(e.message)
        }
        finally {
            // Being in finally, the TypedArray is recycled even when reading the attributes
            // throws.
            a.recycle()
        }
    }

    lateinit var fqr: BtQuery
    var vbs = false;
    var btTag=-1
    var btSQL: SQL = SQL()
    var btName: String=""

    var vbsScript: ArrayList<String> = ArrayList();
    var vbsEvent: ArrayList<String> = ArrayList();

    fun DrawBarChart(yData: ArrayList<Float>, xData: ArrayList<String>, yEntryName: String = "", chartBilgi: String = "", anim: Boolean = true) {
        // Old data is cleared first, so an empty yData leaves the chart blank instead of showing
        // the previous bars.
        clear()
        if (yData.size > 0) {
            setDrawBarShadow(false)
            setDrawValueAboveBar(true)
            setMaxVisibleValueCount(100)
            setPinchZoom(false)
            setDrawGridBackground(true)
            description.text = chartBilgi
            description.setTextSize(20.0f)

            var yVals1 = ArrayList<BarEntry>()
            for (i in yData.indices) {
                // The bar's x is its index; for example yData [3, 5] gives entries (0, 3) and (1,
                // 5).
                yVals1.add(BarEntry(i.toFloat(), yData[i]))
            }

            // create a dataset
            val set1 = BarDataSet(yVals1, yEntryName)
            // An alpha of 255 makes the JOYFUL_COLORS palette fully opaque.
            set1.setColors(ColorTemplate.JOYFUL_COLORS, 255)
            val dataSets = ArrayList<IBarDataSet>()
            dataSets.add(set1)
            val data = BarData(dataSets)
            data.setValueTextSize(16.0f)
            this.setData(data)

            // These settings place the legend horizontally in the top-right corner, drawn inside
            // the chart area.
            var xAxis = getLegend()
            xAxis.verticalAlignment = Legend.LegendVerticalAlignment.TOP
            xAxis.horizontalAlignment = Legend.LegendHorizontalAlignment.RIGHT
            xAxis.orientation = Legend.LegendOrientation.HORIZONTAL
            xAxis.setDrawInside(true)

            var ax = getXAxis()
            ax.setGranularityEnabled(true)
            ax.setDrawGridLines(false)
            ax.position = XAxis.XAxisPosition.BOTTOM
            ax.textSize = 10.0f
            ax.labelRotationAngle = 90.0f
            var atlar=ArrayList<String>()

            for (s in xData){
                // A "..." is appended to every label, whatever its length.
                atlar.add(GetString(s,0,10)+"...")
            }

            // IndexAxisValueFormatter maps x index i to atlar[i], so xData must follow the same
            // order as yData.
            ax.valueFormatter = IndexAxisValueFormatter(atlar)


            if (anim) {
                // Both axes animate over 1500 ms; invalidate below still forces a redraw when anim
                // is false.
                animateXY(1500, 1500)
            }
            invalidate()
        }
    }
}
