/*
 * Loads a stored report definition and shows its rows either in a grid or as a list of text rows,
 * chosen by the stored RaporGorunum value. onCreate starts one background thread that runs a chain
 * of BtQuery requests in order, waiting on each. They read the report's description, its SQL and
 * group-by text and its column-title lines, then fetch the rows into newDataSet and save
 * compressed copies to TBLRAPORLAR. RaporOlustur then turns newDataSet into grid rows, or into
 * paired value and title strings for the list through DetayDuzenle and BaslikDuzenle. The search
 * button reruns that step with the text in etAramaOzelRapor.
 */
package com.obvatia.atikerp.ozelRapor

import android.app.Activity
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.widget.Button
import android.widget.ListView
import com.obvatia.BitekTools.BtAltForm
import com.obvatia.BitekTools.BtEdit
import com.obvatia.BitekTools.BtGrid
import com.obvatia.BitekTools.BtLabel
import com.obvatia.atikerp.R
import com.obvatia.bitekmobil.BtCompression
import com.obvatia.bitekmobil.BtDelimitter
import com.obvatia.bitekmobil.BtFloatToStrOnd
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.BtXML
import com.obvatia.bitekmobil.DetayKelimeKontrol
import com.obvatia.bitekmobil.ExceptYakala
import com.obvatia.bitekmobil.KayitliVeriInt
import com.obvatia.bitekmobil.KayitliVeriString
import com.obvatia.bitekmobil.SonunaEkle
import com.obvatia.bitekmobil.StringArama
import com.obvatia.bitekmobil.StringSatirDuzenle
import com.obvatia.bitekmobil.TarihDuzenle
import com.obvatia.bitekmobil.appContext
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.HashMap

/**
 * Report screen whose fields are filled by the loader thread started in onCreate and read later by
 * the view-building and search code on the UI thread.
 */
class OzelRapor : BtAltForm() {
    private var kulLogKayit: Boolean = false
    private var offlineMi: Boolean = false
    private var paylasAktif: Boolean = false
    private var paylasIptal: Boolean = false
    /**
     * Set to true once the report has been shown and again after each search.
     */
    internal var paylasKontrol: Boolean = false
    private var raporAdapter: OzelRaporAdapter? = null
    private var sonView: View? = null
    /**
     * Room left for a row's value text, in dp, after fixed space for the titles; set once in
     * onCreate.
     */
    private var tvDetayWidth: Int = 0
    private var veriIndex: Int = 0
    /**
     * One Table per fetched record, keyed by column name; empty until the loader thread finishes,
     * so the search button does nothing before then.
     */
    var newDataSet = ArrayList<Table>()
    /**
     * Grid mode only: holds the same Table objects as newDataSet, not copies.
     */
    private var newDataSet2 = ArrayList<Table>()
    /**
     * Column type list from the data query; DetayKelimeKontrol uses it to pick how each value is
     * formatted, and the grid receives it as kolonTipList.
     */
    var kolonTipDataSet = BtXML.Table()
    var table = Table()
    var raporSorgu: String = ""
    var groupByText: String = ""
    /**
     * sahaBaslikSorgu and sahaBaslikText are parallel lists: entry i is a column name and its
     * title, both taken from the same title line.
     */
    var sahaBaslikSorgu = ArrayList<String>()
    var sahaBaslikText = ArrayList<String>()
    /**
     * One entry per title, holding the line count that DetayDuzenle gave that column's value in
     * the most recently built row; BaslikDuzenle reads it.
     */
    var detaySatir = ArrayList<Int>()
    private var sonIndex: Int = -1
    /**
     * Backing list of the list-mode adapter; rebuilt on load and on each search.
     */
    var raporVeriler = ArrayList<OzelRaporData>()
    private val compression = BtCompression()
    private var sonRaporTarih = ""
    var info: String = ""
    var raporLinkRaporlar:String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ozel_rapor)
        // This handler is the default for every thread in the process, so it also covers the
        // loader thread started below.
        Thread.setDefaultUncaughtExceptionHandler(ExceptYakala(null, "OzelRapor", 1, null))

        val etAramaRapor = findViewById<BtEdit>(R.id.etAramaOzelRapor)
        etAramaRapor.setEnabled(false)
        val btnAramaRapor = findViewById<Button>(R.id.btnOzelRaporAra)
        btnAramaRapor.isClickable = false

        // The text-list layout (RaporGorunum 0) is locked to portrait, so tvDetayWidth stays valid
        // for the whole session.
        if (KayitliVeriInt("RaporGorunum") == 0) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        title = KayitliVeriString("OzelRapor")
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        // Screen width in dp minus 182: e.g. 1080 px at density 3.0 gives 360 - 162 - 20 = 178.
        tvDetayWidth = Math.round(
            (displayMetrics.widthPixels.toFloat()) / displayMetrics.density - 162 - 20.toFloat()
        )
        val grdOzelRapor = findViewById<BtGrid>(R.id.grdOzelRapor)
        grdOzelRapor.dipToplam = true
        val strRaporYukleniyor = getString(R.string.Rapor_Yukleniyor)

        ProgressStart(strRaporYukleniyor)

        // All queries run here off the UI thread; view changes are posted back with runOnUiThread.
        Thread(Runnable {
            val acikBilgi = BtQuery()
            acikBilgi.btUseWebServis = true
            acikBilgi.sql.text =
                "SELECT PARAM, VALUE_TEXT FROM DBO.PRGFN_PROGPARAMOKU(${KayitliVeriString("ProgramKodu")}, '${
                    KayitliVeriString("OzelRaporKod")
                }', 0) WHERE PARAM IN ('ACIKLAMALAR', 'RAPOR_LINK_RAPORLAR')"
            acikBilgi.Open()

            // Each web-service query is polled every 50 ms until serviceCheck is set, so the
            // queries below run strictly one after another.
            while (!acikBilgi.serviceCheck) {
                Thread.sleep(50)
            }
            // Only the two requested PARAM rows are read; any other rows would be passed over.
            if (acikBilgi.Found()) {
                for (i in 0..<acikBilgi.RecordCount()) {
                    when (acikBilgi.getFieldByName("PARAM")) {
                        "ACIKLAMALAR" -> info = acikBilgi.getFieldByName("VALUE_TEXT")
                        "RAPOR_LINK_RAPORLAR" -> raporLinkRaporlar = acikBilgi.getFieldByName("VALUE_TEXT")
                    }
                    acikBilgi.Next()
                }
            }

            val sorguParamGetir = BtQuery()
            sorguParamGetir.btUseWebServis = true
            sorguParamGetir.sql.text = "SELECT PARAM, VALUE_TEXT, VALUE_STR FROM ATBLPROGPRMS " +
                    "WHERE MODUL = '${KayitliVeriString("OzelRaporKod")}' AND SUBE_KODU = '0' AND " +
                    "PROGRAM_KODU = ${KayitliVeriString("ProgramKodu")} AND " +
                    "PARAM IN ('DATASQL', 'GROUPBY_TEXT', 'FILTRE_SAHALAR', 'STAB')"
            sorguParamGetir.Open()

            while (!sorguParamGetir.serviceCheck) {
                Thread.sleep(50)
            }

            if (sorguParamGetir.Found()) {
                for (i in 0..<sorguParamGetir.RecordCount()) {
                    when (sorguParamGetir.getFieldByName("PARAM")) {
                        "DATASQL" -> raporSorgu = sorguParamGetir.getFieldByName("VALUE_TEXT")
                        "GROUPBY_TEXT" -> groupByText = sorguParamGetir.getFieldByName("VALUE_TEXT")
                    }
                    sorguParamGetir.Next()
                }
            }
            // Birden fazla satır varsa son satır hariç tutulur, satırlar boşlukla birleştirilir
            val boluSorgu = BtDelimitter(raporSorgu, '\n')
            // With a single piece the query text is left as it is; with more, the last piece is
            // dropped and the rest are joined with spaces.
            if (boluSorgu.size > 1) {
                raporSorgu = ""
                for (i in 0..<boluSorgu.size - 1) {
                    raporSorgu += boluSorgu[i] + " "
                }
            }

            // The group-by text goes after a space, so it cannot run into the end of the query.
            raporSorgu += " "
            raporSorgu += groupByText
            // Every @KULLANICI_NO in the query is replaced with the stored KullaniciNo before the
            // query is used.
            if (StringArama(raporSorgu, "@KULLANICI_NO")) raporSorgu = raporSorgu.replace("@KULLANICI_NO", KayitliVeriString("KullaniciNo"))
            System.out.println("raporSorgu --- > $raporSorgu")
            val grdOzelRaporSorgu = findViewById<BtGrid>(R.id.grdOzelRapor)
            // The grid keeps the same query text; grid mode's Open on empty data relies on it.
            grdOzelRaporSorgu.btSQL.text = raporSorgu

            val kaydet = BtQuery()
            kaydet.btUseWebServis = true
            kaydet.sql.text =
                "SELECT VALUE_TEXT FROM ATBLPROGPRMS WHERE " +
                        "MODUL = '${KayitliVeriString("OzelRaporKod")}' AND SUBE_KODU = '0' AND " +
                        "PROGRAM_KODU = ${KayitliVeriString("ProgramKodu")} AND " +
                        "PARAM = 'SAHA_BASLIK'"
            kaydet.Open()

            while (!kaydet.serviceCheck) {
                Thread.sleep(50)
            }

            // Without a SAHA_BASLIK row nothing is fetched, newDataSet stays empty and
            // RaporOlustur shows an empty report.
            if (kaydet.Found()) {
                val query = BtQuery(KayitliVeriString("DBName"))
                // The old title row for this report is deleted before the new one is inserted, so
                // repeated opens leave one such row.
                query.Delete(
                    "TBLRAPORLAR",
                    "RAPOR_ADI = '${KayitliVeriString("OzelRapor")}' AND RAPOR_KODU = '${KayitliVeriString("OzelRaporKod")}' AND RAPOR_TIPI = 'OZEL_RAPOR_SAHA_BASLIK'"
                )
                query.sql.text =
                    "INSERT INTO TBLRAPORLAR(RAPOR_TIPI, RAPOR_ADI, RAPOR_KODU, DATASET, SCHEMA) VALUES(" +
                            "'OZEL_RAPOR_SAHA_BASLIK', " +
                            "'${KayitliVeriString("OzelRapor")}', " +
                            "'${KayitliVeriString("OzelRaporKod")}', " +
                            "'${kaydet.compressData}', " +
                            "'${kaydet.compressSchema}')"
                query.ExecSQL()
                val sahaBaslik = BtDelimitter(kaydet.getFieldByName("VALUE_TEXT"), '\n', true)
                // Only the first empty entry is removed; other malformed lines are skipped by the
                // size check below.
                if (sahaBaslik.indexOf("") != -1) {
                    sahaBaslik.remove("")
                }

                for (i in sahaBaslik.indices) {
                    val line = sahaBaslik[i]
                    // Each title line gives two pieces split on '=': piece 0 is the column name
                    // used as a key, piece 1 the title shown; lines with fewer than two pieces are
                    // skipped.
                    val parca = BtDelimitter(line, '=')
                    if (parca.size < 2) continue
                    sahaBaslikSorgu.add(parca[0])
                    System.out.println("mert --- > ${sahaBaslikSorgu.toString()}")
                    sahaBaslikText.add(parca[1])
                    detaySatir.add(0)
                    table.veriler.put(parca[0], "")
                }
                val getir = BtQuery()
                getir.btUseWebServis = true
                getir.sql.text = raporSorgu
                // The fetch is limited to the title columns, so newDataSet rows hold only those
                // keys.
                getir.setKolonListe(sahaBaslikSorgu)
                System.out.println("sahaBaslikSorgu -/*-/*${sahaBaslikSorgu.toString()}")
                getir.Open()

                while (!getir.serviceCheck) {
                    Thread.sleep(50)
                }

                // Trailing column names are dropped until both lists have the same length, because
                // the grid and BaslikDuzenle pair them by index.
                while (sahaBaslikSorgu.size != sahaBaslikText.size) {
                    sahaBaslikSorgu.removeAt(sahaBaslikSorgu.size - 1)
                }

                // The existing OZEL_RAPOR row for this report is updated with the fresh compressed
                // data, schema and column types, stamped with the current time in dd/MM/yyyy
                // HH:mm:ss.
                if (getir.Found()) {
                    val sdf = SimpleDateFormat("dd/MM/yyyy HH:mm:ss")
                    val currentDate: Date = Calendar.getInstance().time
                    val tarih = sdf.format(currentDate)

                    val ekle = BtQuery(KayitliVeriString("DBName"))
                    ekle.sql.text = "UPDATE TBLRAPORLAR SET " +
                            "KOLONTIP = '${getir.compressKolonTip}', " +
                            "DATASET = '${getir.compressData}', " +
                            "SCHEMA = '${getir.compressSchema}', " +
                            "TARIH = '${tarih}' WHERE " +
                            "RAPOR_ADI = '${KayitliVeriString("OzelRapor")}' AND " +
                            "RAPOR_KODU = '${KayitliVeriString("OzelRaporKod")}' AND " +
                            "RAPOR_TIPI = 'OZEL_RAPOR'"
                    ekle.ExecSQL()

                    kolonTipDataSet = getir.KolonTipList()
                    // Cleared first so that only the records of this fetch end up in newDataSet.
                    newDataSet.clear()
                    System.out.println("didid --${sahaBaslikSorgu.toString()}")

                    for (i in 0..<getir.RecordCount()) {
                        val newTable = Table()
                        for (item in sahaBaslikSorgu) {
                            newTable.veriler.put(
                                item,
                                if (getir.FieldIsNull(item)) {
                                    ""
                                } else {
                                    getir.getFieldByName(item)
                                })
                        }
                        newDataSet.add(newTable)
                        getir.Next()
                    }
                }
            }
            // Called on the loader thread; RaporOlustur posts its own view updates to the UI
            // thread.
            RaporOlustur()
            // Search is enabled only after the data and the view are ready, which keeps
            // btnOzelRaporAraClicked from reading a half-filled newDataSet.
            runOnUiThread {
                val etAramaRapor = findViewById<BtEdit>(R.id.etAramaOzelRapor)
                etAramaRapor.setEnabled(true)
                val btnAramaRapor = findViewById<Button>(R.id.btnOzelRaporAra)
                btnAramaRapor.isClickable = true
            }
        }).start()
    }

    /**
     * Builds the shown form of newDataSet, list rows for RaporGorunum 0 or grid rows for 1, then
     * updates the views on the UI thread and stops the progress display.
     */
    fun RaporOlustur() {
        val raporGorunum = KayitliVeriInt("RaporGorunum")
        if (raporGorunum == 0) {
            var sb: String?
            for (i in 0..<newDataSet.size) {
                // Rows with no value containing the search text come back empty and are left out;
                // BaslikDuzenle must follow DetayDuzenle because it reads the line counts just
                // written to detaySatir.
                sb = DetayDuzenle(i, tvDetayWidth.toFloat())
                val baslik = BaslikDuzenle()
                if (sb.isNotEmpty()) {
                    raporVeriler.add(OzelRaporData(sb, baslik))
                }
            }
        } else if (KayitliVeriInt("RaporGorunum") == 1) {
            // Only the Table references are copied, so grid rows share their maps with newDataSet.
            newDataSet2.clear()
            for (item in newDataSet) {
                newDataSet2.add(item)
            }
        }

        runOnUiThread {
            // With no rows in grid mode the grid is still opened, showing a count of 0; list mode
            // falls through to the block below.
            if (newDataSet.size == 0) {
                if (KayitliVeriInt("RaporGorunum") == 1) {
                    val tvKayitAdetOzelRapor = findViewById<BtLabel>(R.id.tvKayitAdetOzelRapor)
                    tvKayitAdetOzelRapor.setText("0 " + getString(R.string.Kayit))
                    val grdOzelRapor = findViewById<BtGrid>(R.id.grdOzelRapor)
                    grdOzelRapor.Open()
                    ProgressStop()
                }
            } else {
                val tvKayitAdetOzelRapor = findViewById<BtLabel>(R.id.tvKayitAdetOzelRapor)
                tvKayitAdetOzelRapor.setText("" + newDataSet.size + " " + getString(R.string.Kayit))

                if (KayitliVeriInt("RaporGorunum") == 1) {
                    // Each grid row is given the same HashMap as the matching report row, not a
                    // copy.
                    val data = ArrayList<BtGrid.Table>()
                    for (i in newDataSet2.indices) {
                        data.add(BtGrid.Table())
                        data[i].veriler = newDataSet2[i].veriler
                    }
                    val grdOzelRapor = findViewById<BtGrid>(R.id.grdOzelRapor)
                    grdOzelRapor.baslikSorguList = sahaBaslikSorgu
                    grdOzelRapor.baslikTextList = sahaBaslikText
                    grdOzelRapor.kolonTipList = kolonTipDataSet
                    grdOzelRapor.setDataSet(data)
                    grdOzelRapor.Open()
                    ProgressStop()
                }
            }
            // The list view shows the rows built above in its list, in place of the grid.
            if (KayitliVeriInt("RaporGorunum") == 0) {
                findViewById<BtGrid>(R.id.grdOzelRapor).visibility = View.GONE
                val lvOzelRapor = findViewById<ListView>(R.id.lvOzelRapor)
                lvOzelRapor.visibility = View.VISIBLE
                raporAdapter = OzelRaporAdapter(this, raporVeriler)
                lvOzelRapor.adapter = raporAdapter
                ProgressStop()
            }
            // Set together once the report is on screen.
            paylasKontrol = true
            kulLogKayit = true
        }
    }

    /**
     * One report row: column name to display text.
     */
    class Table {
        var veriler = HashMap<String, String>()
    }

    /**
     * Reruns the search over newDataSet, filtering the grid (mode 1) or rebuilding the list rows
     * (mode 0); it does nothing until the loader thread has filled newDataSet.
     */
    fun btnOzelRaporAraClicked(view: View) {
        if (newDataSet.size > 0) {
            raporVeriler.clear()
            // The list is emptied at once with a fresh adapter, so old rows vanish while the
            // search runs.
            val contx = appContext as Activity
            raporAdapter = OzelRaporAdapter(contx, raporVeriler)
            findViewById<ListView>(R.id.lvOzelRapor).adapter = raporAdapter
            val tvKayitAdetOzelRapor = findViewById<BtLabel>(R.id.tvKayitAdetOzelRapor)
            tvKayitAdetOzelRapor.setText("")

            // The thread only posts its work back, so the filtering itself runs on the UI thread.
            Thread(Runnable {
                runOnUiThread {
                    raporVeriler.clear()
                    if (KayitliVeriInt("RaporGorunum") == 1) {
                        val tvKayitAdetOzelRapor = findViewById<BtLabel>(R.id.tvKayitAdetOzelRapor)
                        val grdOzelRapor = findViewById<BtGrid>(R.id.grdOzelRapor)
                        val etAramaOzelRapor = findViewById<BtEdit>(R.id.etAramaOzelRapor)
                        tvKayitAdetOzelRapor.setText(
                            grdOzelRapor.RefreshData(etAramaOzelRapor.text.toString()).toString() + " " + getString(R.string.Kayit)
                        )
                    } else if (KayitliVeriInt("RaporGorunum") == 0) {
                        // The rows that hold the search text are built again and shown in the list.
                        for (i in 0..<newDataSet.size) {
                            val sb = DetayDuzenle(i, tvDetayWidth.toFloat())
                            val baslik = BaslikDuzenle()
                            if (sb.isNotEmpty()) {
                                raporVeriler.add(OzelRaporData(sb, baslik))
                            }
                        }
                        tvKayitAdetOzelRapor.setText("" + raporVeriler.size + " " + getString(R.string.Kayit))
                        // Setting the adapter again makes the list redraw from the refilled
                        // raporVeriler.
                        findViewById<ListView>(R.id.lvOzelRapor).adapter = raporAdapter
                    }
                    paylasKontrol = true
                }
            }).start()
        }
    }

    /**
     * Returns the value text for row id, one entry per title column, or an empty string if no
     * column value contains the current search text. As a side effect, detaySatir[n] is set to the
     * line count of the nth column's value.
     */
    private fun DetayDuzenle(id: Int, tvBoyut: Float): String {
        var sb = ""
        // Missing columns are added as empty strings, so the !! reads below always find a value.
        for (key in sahaBaslikSorgu) {
            if (!newDataSet[id].veriler.containsKey(key)) {
                newDataSet[id].veriler.put(key, "")
            }
        }

        // The search stops at the first column that matches; one match is enough to keep the row.
        var arananVarMi = false
        for (key in sahaBaslikSorgu) {
            for (s in newDataSet[id].veriler.keys) {
                if (s == key) {
                    if (StringArama(newDataSet[id].veriler[s]!!,
                            findViewById<BtEdit>(R.id.etAramaOzelRapor).text.toString())) {
                        arananVarMi = true
                    }
                    break
                }
            }
            if (arananVarMi) break
        }
        if (!arananVarMi) {
            return ""
        }

        // Width passed to StringSatirDuzenle, scaled from tvBoyut: with tvBoyut 178, 20 * 178 /
        // 168 is about 21.19.
        val pixel = 20.0.toFloat() * tvBoyut / 168.0.toFloat()
        var satir = 0
        // satir follows the position of the column in sahaBaslikSorgu, so detaySatir lines up with
        // sahaBaslikText; it never goes past the last detaySatir entry.
        outerloop@ for (key in sahaBaslikSorgu) {
            if (satir >= detaySatir.size) {
                break
            }
            for (s in newDataSet[id].veriler.keys) {
                if (s == key) {
                    val kelime = newDataSet[id].veriler[s]
                    // Case 0 is formatted through BtFloatToStrOnd, case 1 through TarihDuzenle
                    // using element 0 of the value split on 'T', and any other case as the raw
                    // text.
                    when (DetayKelimeKontrol(s, kolonTipDataSet)) {
                        0 -> {
                            val strKelime = BtFloatToStrOnd(kelime!!)
                            val stringDuzenle = StringSatirDuzenle(strKelime, pixel)
                            sb += stringDuzenle.xxString
                            detaySatir[satir] = stringDuzenle.satirSayisi
                        }
                        1 -> {
                            val strTarih =
                                BtDelimitter(kelime!!, 'T').get(0)
                            val stringDuzenle = StringSatirDuzenle(TarihDuzenle(strTarih), pixel)
                            sb += stringDuzenle.xxString
                            detaySatir[satir] = stringDuzenle.satirSayisi
                        }
                        else -> {
                            val stringDuzenle = StringSatirDuzenle(kelime!!, pixel)
                            sb += stringDuzenle.xxString
                            System.out.println("aa" + stringDuzenle.xxString)
                            detaySatir[satir] = stringDuzenle.satirSayisi
                            System.out.println("detaySatir[i]" + detaySatir[satir])
                        }
                    }
                    // Once a column is written, the loop moves to the next column name.
                    ++satir
                    continue@outerloop
                }
            }
        }
        return sb
    }

    /**
     * Builds the title column for one list row: each title is passed to SonunaEkle with the
     * longest title length plus one, then ':' is added. Each title is followed by as many newlines
     * as detaySatir holds for it, so it must run right after DetayDuzenle for the same row.
     */
    private fun BaslikDuzenle(): String {
        var enBuyukKelime = 0
        for (text in sahaBaslikText) {
            if (text.length > enBuyukKelime) {
                enBuyukKelime = text.length
            }
        }
        var sb = ""
        System.out.println("/*2")
        for (s in sahaBaslikText.withIndex()) {
            // With titles of 2 and 5 characters, both are passed width 6 and a space fill
            // character.
            sb += SonunaEkle(s.value, enBuyukKelime + 1, ' ')
            sb += ":"
            var i = 0
            // A value that took 2 lines adds 2 newlines after its title, so the next title starts
            // level with the next value.
            while (i < detaySatir[s.index]) {
                sb += "\n"
                i++
            }
        }
        return sb
    }

    /**
     * Only sets paylasIptal; it starts nothing on its own.
     */
    fun btnOzelRaporPaylasClicked(view: View) {
        paylasIptal = true
    }
}
