/*
 * Extends the charting library's PieChart so that it reads a name and a tag from XML attributes,
 * gives admins a long-press dialog showing the SQL text, and draws a styled pie from parallel
 * value and label lists. All three constructors pass through init, which reads the styled
 * attributes and installs the long-press listener. DrawPieChart first clears the chart, then, for
 * non-empty data, builds shortened entries, a coloured data set, the legend and the center text,
 * assigns the data, and redraws. BtSQL text is built up by appending through Add and is read only
 * by the long-press dialog.
 */
package com.obvatia.BitekTools

import android.content.Context
import android.graphics.Color
import android.support.v7.app.AlertDialog
import android.util.AttributeSet
import android.view.Gravity
import android.view.Window
import com.obvatia.bitekmobil.BtMes
import com.obvatia.bitekmobil.KayitliVeriString
import com.obvatia.bitekmobil.R
import com.obvatia.bitekmobil.appContext
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import com.github.mikephil.charting.formatter.PercentFormatter
import com.github.mikephil.charting.utils.ColorTemplate

class BtPieChart: PieChart {

    constructor(context: Context) : super(context) {
        init(context, null, 0)
    }
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context, attrs, 0)
    }
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(context, attrs, defStyleAttr)
    }

    /**
     * Defaults to -1 when the BtTag attribute is absent from the layout.
     */
    private var btTag : Int = -1
    class SQL{
        var Text : String = ""
        /**
         * Appends with no separator, so callers must include their own spaces or line breaks
         * between fragments.
         */
        fun Add(str: String) {
            Text += str
        }
    }
    var BtSQL : SQL = SQL()
    var btName : String = ""
    var vbs: Boolean = false
    var vbsScript: ArrayList<String> = ArrayList()
    var vbsEvent: ArrayList<String> = ArrayList()


    private fun init(context: Context, attrs: AttributeSet?, defStyleAttr: Int) {
        val a = context.obtainStyledAttributes(attrs, R.styleable.BtPieChart, defStyleAttr, 0)
        try {
            // A missing btName attribute becomes an empty string rather than null.
            btName = if (a.getString(R.styleable.BtPieChart_btName) != null) a.getString(R.styleable.BtPieChart_btName) else ""
            btTag = a.getInteger(R.styleable.BtPieChart_BtTag, -1)

            // Longclick listenerini ayarla: yönetici ise SQL kaynağını gösterme seçeneği sunulur
            setOnLongClickListener {
                // The dialog opens only when the saved Admin value equals "E", but the listener
                // still returns true, so a long press is consumed for every user.
                if (KayitliVeriString("Admin", context) == "E") {
                    val adminItems = arrayOf<CharSequence>(appContext!!.getString(R.string.SQL_Kaynagini_Goster))
                    val builder = AlertDialog.Builder(context)
                    builder.setItems(adminItems) { dialog, which ->
                        if (which == 0) {
                            BtMes(appContext!!.getString(R.string.Bilgi), BtSQL.Text, context = context)
                        }
                    }
                    val alert = builder.create()
                    alert.requestWindowFeature(Window.FEATURE_NO_TITLE)
                    // Places the untitled item list at the bottom center of the screen.
                    alert.window!!.attributes.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                    alert.show()
                }
                true
            }
        } catch (hata: Exception) {
            System.out.println(">>" + hata.message)
        } finally {
            // Recycling in finally releases the TypedArray even if reading attributes or setting
            // the listener throws.
            a.recycle()
        }
    }

     fun DrawPieChart(
        yData: ArrayList<Float>,
        xData: ArrayList<String>,
        yEntryName: String = "",
        chartBilgi : String = "",
        merkezYazi : String = "",
        yuzdelikli : Boolean = true,
        chartDondurme : Boolean = true, // Kullanıcı tarafından çizimi döndürmeye izinli mi kontrol ediyor
        anim : Boolean = true
    ) {
        // Clearing comes before the size check, so an empty yData leaves an empty chart rather
        // than stale slices.
        clear()

        // xData must have at least as many items as yData, or xData[i] below throws an index
        // exception.
        if (yData.size > 0) {
            this.isRotationEnabled = chartDondurme

            //Diğer genel
            this.holeRadius = 55f
            this.setTransparentCircleAlpha(0)
            this.setDrawEntryLabels(false)
            this.setEntryLabelTextSize(16f)
            this.setEntryLabelColor(Color.BLACK)
            this.isDrawHoleEnabled = true

            //Yüzde değeri gösteriliyor
            this.setUsePercentValues(yuzdelikli)

            //Pasta çiziminin adı
            this.description.text= chartBilgi
            this.description.textSize = 20f

            val yVals  = ArrayList<PieEntry>()
            for (i in yData.indices) {
                var veri = ""
                // 22 karakterden uzun etiketler ilk 19 karakter + ".." olarak kısaltılıyor
                if (xData[i].length>22){
                    for (j in 0..18){
                        veri+= xData[i][j]
                    }
                    veri+=".."
                    yVals.add(PieEntry(yData[i], veri))

                }
                else {
                    yVals.add(PieEntry(yData[i], xData[i]))
                }
            }

            // One entry is added per yData index, so this is true whenever the outer check passed.
            if (yVals.size>0) {

                val dataSet = PieDataSet(yVals, yEntryName)      //List<PieEntry> yVals
                dataSet.sliceSpace = 2f         // pie dilimleri arasındaki boşluk
                dataSet.valueTextSize = 16f
                dataSet.setValueTextColor(Color.BLACK)
                dataSet.setDrawValues(true)

                ///çeşitli pasta dilimi rengi örnekleri birleştiriliyor
                dataSet.setColors(
                    ColorTemplate.JOYFUL_COLORS + ColorTemplate.MATERIAL_COLORS + ColorTemplate.PASTEL_COLORS +
                            ColorTemplate.COLORFUL_COLORS + ColorTemplate.LIBERTY_COLORS,
                    255
                )   //pie dilimi rengi

                dataSet.xValuePosition = PieDataSet.ValuePosition.OUTSIDE_SLICE
                //alt bilgi yazılarının konumu

                val l = this.legend
                l.textSize = 14f
                l.formSize = 12f
                l.form= Legend.LegendForm.CIRCLE
                l.verticalAlignment= Legend.LegendVerticalAlignment.TOP
                l.horizontalAlignment= Legend.LegendHorizontalAlignment.LEFT
                l.orientation = Legend.LegendOrientation.VERTICAL

                //pie ortasındaki deliğin rengi
                this.setHoleColor(Color.WHITE)

                //pie dilimi ortası yazı ve rengi
                this.centerText = merkezYazi
                this.setCenterTextSize(17f) ;
                this.setCenterTextColor(Color.BLACK);
                this.setDrawCenterText(true);


                // The data set is wrapped and assigned only after all styling is done, so the
                // chart picks up the finished set.
                val data = PieData(dataSet)
                this.data = data

                // With percent values on, the chart shows each slice as a share of the total, and
                // PercentFormatter adds the percent sign to the shown numbers.
                if (yuzdelikli)
                    data.setValueFormatter(PercentFormatter())

                if (anim)
                    // Animates both axes over 1500 ms each.
                    this.animateXY(1500, 1500)
            }
            // Forces a redraw so that the new data also appears when animation is turned off.
            this.invalidate()

        }

    }
}
