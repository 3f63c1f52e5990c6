/*
 * Draws a stacked bar chart. DrawStackedBarChart builds one BarEntry per index of yData, stacking
 * up to three values, and replaces whatever the chart showed before. Construction reads btName and
 * btTag from layout attributes and installs a long-press handler. That handler shows BtSQL.text,
 * so the dialog holds whatever callers appended through SQL.Add before the press.
 */
package com.obvatia.BitekTools

import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.support.v7.app.AlertDialog
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.Window
import com.obvatia.bitekmobil.BtMes
import com.obvatia.bitekmobil.KayitliVeriString
import com.obvatia.bitekmobil.R
import com.obvatia.bitekmobil.getAppContext
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet

class BtStackedBarChart : BarChart {


    constructor(context: Context) : super(context) {
        init(context, null, 0)
    }

    /**
     * Filled from the BtTag attribute in init; stays -1 when the attribute is absent.
     */
    private var btTag = -1
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context, attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init(context, attrs, defStyle)
    }

    var vbs = false
    var BtSQL = SQL()
    /**
     * Text builds up by appending and nothing here clears it. For example, Add("SELECT a") then
     * Add(" FROM b") gives "SELECT a FROM b".
     */
    class SQL{
        var text = ""
        fun  Add(str : String){
            text += str
        }
    }
    var btName = "";
    var vbsScript = ArrayList<String>()
    var vbsEvent =ArrayList<String>()

    /**
     * All three constructors call this. The one-argument constructor passes null attrs, so only
     * the default values apply.
     */
    private fun init(context: Context, attrs: AttributeSet?, defStyle: Int) {
        val a =  context.obtainStyledAttributes(
                attrs, R.styleable.BtStackedBarChart, defStyle, 0)

        try
        {
            // getString returns null for a missing attribute, so btName falls back to an empty
            // string.
            btName = if(a.getString(R.styleable.BtStackedBarChart_btName) != null){a.getString(R.styleable.BtStackedBarChart_btName)}else{""}
            btTag = a.getInteger(R.styleable.BtStackedBarChart_BtTag, -1)
            // Admin users can view the chart's SQL source with a long press
            setOnLongClickListener(object : View.OnLongClickListener{
                override fun onLongClick(view: View): Boolean {
                    if(KayitliVeriString("Admin", context) == "E")
                    {
                        // The dialog has a single item, so index 0 is the only choice and it shows
                        // the SQL text.
                        val pic_list = arrayOfNulls<CharSequence>(1)
                        pic_list[0] = getAppContext()!!.getString(R.string.SQL_Kaynagini_Goster)
                        val alert = AlertDialog.Builder(context)
                        alert.setItems(pic_list, object : DialogInterface.OnClickListener
                        {
                            override fun onClick(dialog: DialogInterface?, selectedIndex: Int) {
                                if(selectedIndex == 0) {
                                    BtMes(getAppContext()!!.getString(R.string.Bilgi), BtSQL.text, context = context)
                                }
                            }
                        })
                        val dialog = alert.create()
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                        dialog.window!!.attributes.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                        dialog.show()
                    }
                    // Returns true in every case, so the long press is consumed even for non-admin
                    // users who see no dialog.
                    return true
                }
            })
        }
        catch(ex : Exception){
            // A failure while reading attributes is printed and swallowed, and finally still
            // recycles the TypedArray.
            println(ex.message)
        }
        finally
        {
            a.recycle()
        }
    }

    /**
     * Any non-null yData2 or yData3 must hold at least yData.size items, because each is indexed
     * by yData's positions and a shorter list throws. xData names the stack segments and xxData
     * labels the bars by index.
     */
    fun DrawStackedBarChart(yData : ArrayList<Float>,
                            yData2 : java.util.ArrayList<Float>? = null,
                            yData3 : java.util.ArrayList<Float>? = null,
                            xData : ArrayList<String>,
                            xxData : ArrayList<String>,
                            yEntryName : String = "",
                            chartBilgi : String = "",
                            anim : Boolean = true){
        // This runs before the size check, so an empty yData leaves a blank chart instead of the
        // old data.
        clear()
        if(yData.size > 0) {

            setPinchZoom(false)
            setDrawGridBackground(false)
            setDrawBarShadow(false)
            setDrawValueAboveBar(false)
            setHighlightFullBarEnabled(false)
            val description = this.description
            description.text = chartBilgi

            val leftAxis = this.axisLeft
            leftAxis.valueFormatter = MyAxisValueFormatter()

            leftAxis.axisMinimum = 0f

            val rightAxis = this.axisRight
            rightAxis.isEnabled = false

            val xAxis = this.xAxis
            xAxis.position = XAxis.XAxisPosition.TOP



            val l = this.legend
            l.verticalAlignment = Legend.LegendVerticalAlignment.TOP
            l.horizontalAlignment = Legend.LegendHorizontalAlignment.RIGHT
            l.orientation = Legend.LegendOrientation.HORIZONTAL
            l.setDrawInside(false)
            l.formSize = 8f
            l.formToTextSpace = 4f
            l.xEntrySpace = 6f

            val values = ArrayList<BarEntry>()


            for (i in 0 until yData.size) {

                // The stack depth depends on which optional lists were given. For example,
                // yData=[1,2] with only yData3=[5,6] gives stacks [1,0,5] and [2,0,6], and with
                // only yData2 each stack has two segments.
                if(yData3 != null) {

                    values.add(
                        BarEntry(
                            i.toFloat(),
                            floatArrayOf(
                                yData[i],
                                yData2?.get(i) ?: 0f,
                                yData3[i]
                            )
                        )
                    )
                }
                else if(yData2 != null && yData3 == null) {

                    values.add(
                        BarEntry(
                            i.toFloat(),
                            floatArrayOf(
                                yData[i],
                                yData2[i]
                            )
                        )
                    )
                }
                else if(yData2 == null && yData3 == null) {

                    values.add(
                        BarEntry(
                            i.toFloat(),
                            floatArrayOf(
                                yData[i]
                            )
                        )
                    )
                }
            }


            val set = BarDataSet(values, yEntryName)
            // The colours go to the stack segments in order and repeat when a bar has more
            // segments; the second argument sets full alpha.
            set.setColors(intArrayOf(-0x10000, -0xffff01, -0xff0100), 255);
            // stackLabels takes an array, so xData is copied into one; these labels name each
            // stack position.
            val sss = arrayOfNulls<String>(xData.size)
            for(i in 0 until xData.size) {
                sss[i] = xData[i]
            }
            set.stackLabels = sss
            set.valueTextSize = 10f
            // Each bar's x value is its index i, so the formatter labels bar i with xxData[i].
            xAxis.valueFormatter = IndexAxisValueFormatter(xxData)
            xAxis.position = XAxis.XAxisPosition.BOTTOM

            val dataSets = ArrayList<IBarDataSet>()
            dataSets.add(set)

            val data = BarData(dataSets)
            data.setValueFormatter(MyValueFormatter())
            data.setValueTextColor(Color.WHITE)
            this.setData(data)
            // Animation lasts 1500 ms on both axes, and invalidate runs either way so the new data
            // is drawn.
            if(anim){  this.animateXY(1500,1500)}
            this.invalidate()
        }
    }
}
