/*
 * Draws numeric values for Turkish provinces on a GeoChart map shown inside a WebView, and reports
 * which province the user taps. Callers fill either the province data set or the region data set,
 * set isBolgesel, degerStr and toolTip, and then call Open(). Open() builds the chart rows as
 * JavaScript text, embeds them in an HTML page and loads that page. A selection in the chart is
 * written to the browser console, and a WebChromeClient forwards it to the registered listener.
 * The setters only swap map references, so Open() has to be called again to redraw.
 */
package com.obvatia.BitekTools

import android.app.Activity
import android.content.Context
import android.graphics.Point
import android.util.AttributeSet
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.ProgressBar

import com.obvatia.bitekmobil.Bolgeler
import com.obvatia.bitekmobil.BtDelimitter
import com.obvatia.bitekmobil.GetString
import com.obvatia.bitekmobil.Iller
import com.obvatia.bitekmobil.R
import com.obvatia.bitekmobil.onBtMapChartItemClickListener

class BtMapChart : LinearLayout {
    private lateinit var wvMapChart: WebView
    private lateinit var pbMapChart: ProgressBar
    /**
     * Receives the label of the tapped province, or "--". While this is null, taps are ignored.
     */
    private var mListener: onBtMapChartItemClickListener? = null
    private lateinit var lblKayitBulunamadi: BtLabel
    var btTag = -1
    var btName = ""
    /**
     * Holds the value column names, separated by ';'. With one name the table gets one value
     * column; with more, it gets two. For example, "Satış;Hedef" gives the header ['İl', 'Satış',
     * 'Hedef'].
     */
    var degerStr = ""
    /**
     * Selects which data set Open() reads: true reads dataSetBolgeler, false reads dataSetIller.
     */
    var isBolgesel = false
    /**
     * Open() reads index 0 of each list, and also index 1 when degerStr names more than one
     * column. A list shorter than that makes Open() throw.
     */
    private var dataSetIller = HashMap<Iller, ArrayList<Float>>()
    /**
     * When false, Open() adds tooltip trigger 'none' to the chart options.
     */
    var toolTip = false
    var vbs = false
    var vbsScript = ArrayList<String>()
    var vbsEvent = ArrayList<String>()
    /**
     * Each region's values are repeated for every province in that region's ilListe.
     */
    private var dataSetBolgeler = HashMap<Bolgeler, ArrayList<Float>>()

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
     * Any exception while reading attributes is swallowed, so the defaults set on the fields stay.
     * The finally block still recycles the TypedArray.
     */
    private fun init(context: Context, attrs: AttributeSet?, defStyleAttr: Int) {
        inflate(context, R.layout.btmapchart, this)
        wvMapChart = findViewById(R.id.wvMapChart)
        pbMapChart = findViewById(R.id.pbMapChart)
        lblKayitBulunamadi = findViewById(R.id.lblKayitBulunamadi)
        // The progress bar stays hidden until Open() starts loading a page.
        pbMapChart.visibility = View.INVISIBLE
        val array = context.obtainStyledAttributes(
                attrs, R.styleable.BtMapChart, defStyleAttr, 0
        )
        try {
            btName = array.getString(R.styleable.BtMapChart_btName) ?: ""
            btTag = array.getInteger(R.styleable.BtMapChart_BtTag, -1)
            isBolgesel = array.getBoolean(R.styleable.BtMapChart_isBolgesel, false)
            degerStr = array.getString(R.styleable.BtMapChart_degerStr) ?: ""
        } catch (_: Exception) {
        } finally {
            array.recycle()
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        wvMapChart = findViewById(R.id.wvMapChart)
        pbMapChart = findViewById(R.id.pbMapChart)
        lblKayitBulunamadi = findViewById(R.id.lblKayitBulunamadi)
        pbMapChart.visibility = View.INVISIBLE
    }

    fun Open() {
        // If the data set for the active mode is empty, the "no record" label is shown and no page
        // is loaded.
        if (isBolgesel && dataSetBolgeler.keys.size == 0) {
            lblKayitBulunamadi.visibility = View.VISIBLE
            wvMapChart.visibility = View.INVISIBLE
        } else if (!isBolgesel && dataSetIller.keys.size == 0) {
            lblKayitBulunamadi.visibility = View.VISIBLE
            wvMapChart.visibility = View.INVISIBLE
        } else {
            pbMapChart.visibility = View.VISIBLE
            lblKayitBulunamadi.visibility = View.INVISIBLE
            wvMapChart.visibility = View.VISIBLE
            var rows: String
            // The header row names the key column 'İl' and then one or two value columns,
            // following how degerStr splits on ';'.
            if (BtDelimitter(degerStr, ';').size == 1) {
                rows = "['İl', '" + degerStr + "'],\n"
            }
            else {
                rows = "['İl', '" + BtDelimitter(degerStr, ';')[0] + "', '" + BtDelimitter(degerStr, ';')[1] + "'],\n"
            }
            if (!isBolgesel) {
                // The outer loop runs over the enum and the inner loop over the keys. This emits
                // rows in enum declaration order, not in HashMap order, with one row per matching
                // key.
                for (il in Iller.values()) {
                    for (iller in dataSetIller.keys) {
                        if (iller == il) {
                            if (BtDelimitter(degerStr, ';').size == 1) {
                                rows += "\t\t\t\t\t ['${il.text}', ${dataSetIller[iller]!![0]}],\n"
                            } else {
                                rows += "\t\t\t\t\t ['${il.text}', ${dataSetIller[iller]!![0]}, ${dataSetIller[iller]!![1]}],\n"
                            }
                        }
                    }
                }
            } else {
                for (bolge in Bolgeler.values()) {
                    for (bolgeler in dataSetBolgeler.keys) {
                        if (bolge == bolgeler) {
                            // Each region becomes one row per member province, all with the
                            // region's values. For example, a region with three provinces and
                            // value 12.5 gives three rows of 12.5 each.
                            for (il in bolge.ilListe) {
                                if (BtDelimitter(degerStr, ';').size == 1) {
                                    rows += "\t\t\t\t\t ['${il.text}', ${dataSetBolgeler[bolgeler]!![0]}],\n"
                                } else {
                                    rows += "\t\t\t\t\t ['${il.text}', ${dataSetBolgeler[bolgeler]!![0]}, ${dataSetBolgeler[bolgeler]!![1]}],\n"
                                }
                            }
                        }
                    }
                }
            }
            // Cut the separator after the last row
            val chartData = GetString(rows, 0, rows.length - 2)

            // The view's context must be an Activity, or this cast throws ClassCastException.
            val display = (this.context as Activity).windowManager.defaultDisplay
            val size = Point()
            display.getSize(size)
            val width = size.x
            val height = size.y

            // The page loads the chart loader script from the network, so the map needs internet
            // access. region 'TR' limits the map to Turkey.
            val html = "<html>\n" +
                    "   <head>\n" +
                    "       <script type=\"text/javascript\" src=\"https://www.gstatic.com/charts/loader.js\"></script>\n" +
                    "       <script type=\"text/javascript\">\n" +
                    "           google.charts.load('current', {'packages': ['geochart'], 'mapsApiKey': 'YOUR_MAPS_API_KEY'});\n" +
                    "           google.charts.setOnLoadCallback(drawRegionsMap);\n" +
                    "           function drawRegionsMap() {\n" +
                    "               var data = google.visualization.arrayToDataTable([\n" +
                    "                   $chartData\n" +
                    "               ]);\n" +
                    "               var options = {\n" +
                    "                   region: 'TR',\n"
            // The two option blocks differ only in the tooltip line. Both colour provinces by
            // value on a two-colour scale and leave provinces without data white.
            val tooltipOption = if (toolTip) html + "                   resolution: 'provinces',\n" +
                    "                   colorAxis: {colors: ['#efed83', '#bc8216']},\n" +
                    "                   datalessRegionColor: 'white'\n" +
                    "               };\n"
            else html +
                    "                   tooltip: {trigger: 'none'},\n" +
                    "                   resolution: 'provinces',\n" +
                    "                   colorAxis: {colors: ['#efed83', '#bc8216']},\n" +
                    "                   datalessRegionColor: 'white'\n" +
                    "               };\n"
            // selectHandler logs the first column of the selected row, which is the province name.
            // An empty selection, a deselection or an empty result logs '--'. This console output
            // is the only channel back to Kotlin.
            val html2 = tooltipOption +
                    "               var chart = new google.visualization.GeoChart(document.getElementById('geochart-colors'));\n" +
                    "               chart.draw(data, options);\n" +
                    "               javascript:google.visualization.events.addListener(chart, 'select', selectHandler);\n" +
                    "               function selectHandler() {\n" +
                    "                   var selection = chart.getSelection();\n" +
                    "                   var message = '';\n" +
                    "                   var item = selection[0];\n" +
                    "                   if (selection.length == 0) {\n" +
                    "                       message = '--';\n" +
                    "                   }\n" +
                    "                   else if (item.row == null && item.column == null) {\n" +
                    "                       message = '--';\n" +
                    "                   }\n" +
                    "                   else if (item.row != null) {\n" +
                    "                       message += data.getFormattedValue(item.row, 0);\n" +
                    "                   }\n" +
                    "                   if (message == '') {\n" +
                    "                       message = '--';\n" +
                    "                   }\n" +
                    "                   console.log(message);\n" +
                    "               }\n" +
                    "           };\n" +
                    "       </script>\n" +
                    "   </head>\n" +
                    "   <body>\n" +
                    "       <div id=\"geochart-colors\" style=\"width: 350px; height: 500px;\"></div>\n" +
                    "   </body>\n" +
                    "</html>\n"

            // Every console message reaches the listener, including script errors and warnings,
            // not only selections.
            wvMapChart.webChromeClient = object : WebChromeClient() {
                override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                    mListener?.BtMapChartItemClick(consoleMessage?.message())
                    return super.onConsoleMessage(consoleMessage)
                }
            }
            // Hides the progress bar when the HTML finishes loading. The chart itself is drawn
            // asynchronously after the loader script runs, so it can appear later.
            wvMapChart.webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    pbMapChart.visibility = View.INVISIBLE
                    super.onPageFinished(view, url)
                }
            }
            // The cache is cleared so that each Open() fetches and runs the page again.
            wvMapChart.clearFormData()
            wvMapChart.clearCache(true)
            // JavaScript must be enabled before the page is loaded, or the chart script never
            // runs.
            wvMapChart.settings.javaScriptEnabled = true
            // With a null base URL, the page is loaded from a string rather than a site.
            wvMapChart.loadDataWithBaseURL(null, html2, "text/html", "utf-8", null)
        }
    }

    /**
     * Keeps the caller's map itself, so later changes to it show up on the next Open().
     */
    fun setDataSetBolgeler(dataSetBolgeler: HashMap<Bolgeler, ArrayList<Float>>) {
        this.dataSetBolgeler = dataSetBolgeler
    }

    fun setDataSetIller(dataSetIller: HashMap<Iller, ArrayList<Float>>) {
        this.dataSetIller = dataSetIller
    }

    fun setOnBtMapChartClickListener(eventListener: onBtMapChartItemClickListener) {
        this.mListener = eventListener
    }
}
