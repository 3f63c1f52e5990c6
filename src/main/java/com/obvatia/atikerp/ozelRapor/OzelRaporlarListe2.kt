/*
 * Shows the custom reports open to the user as a grid of group tiles, loaded from a web-service
 * query, and opens the report the user picks. onCreate makes sure the local TBLRAPORLAR table
 * exists. It then runs a worker thread that fetches the stored report-list query, runs it, caches
 * the compressed result locally and fills newDataSet2 with one Table per row. RaporListeOlustur
 * turns those rows into group tiles. Tapping a tile opens a dialog of sub-groups and ungrouped
 * reports, and each sub-group opens a second dialog. Picking a report saves its title and code
 * with VeriKaydetString, then RaporAc runs on a new thread: it reads the report's display and
 * filter parameters, records the report in TBLRAPORLAR and starts OzelRapor or OzelRaporFiltre.
 */
package com.obvatia.atikerp.ozelRapor

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.Button
import android.widget.GridView
import android.widget.ImageView
import android.widget.Toast
import com.obvatia.BitekTools.BtAltForm
import com.obvatia.atikerp.R
import com.obvatia.atikerp.adapters.GridData
import com.obvatia.atikerp.adapters.GridViewAdapter
import com.obvatia.atikerp.adapters.onGridViewClickListener
import com.obvatia.bitekmobil.AradakileriGetir
import com.obvatia.bitekmobil.BtCompression
import com.obvatia.bitekmobil.BtDelimitter
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.ExceptYakala
import com.obvatia.bitekmobil.GetString
import com.obvatia.bitekmobil.KayitliVeriBool
import com.obvatia.bitekmobil.KayitliVeriString
import com.obvatia.bitekmobil.VeriKaydetInt
import com.obvatia.bitekmobil.VeriKaydetString
import com.obvatia.bitekmobil.XdenSonra
import com.obvatia.bitekmobil.XeKadar
import com.obvatia.bitekmobil.appContext
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory
import java.io.IOException
import java.io.StringReader
import java.text.SimpleDateFormat
import java.util.Calendar

class OzelRaporlarListe2  : BtAltForm() {
    /**
     * Top-level grid adapter. It is built on the worker thread in RaporListeOlustur but attached
     * to the grid only inside runOnUiThread.
     */
    private var adapter: GridViewAdapter? = null
    private var offlineMi = false
    /**
     * Position in newDataSet of the Table that XmlParse is filling. It rises by one at each
     * closing Table tag, so it must be 0 and newDataSet empty when a parse starts, or the indexes
     * drift.
     */
    private var veriIndex = 0
    /**
     * Receives the xmlSchema and dt texts when XmlParse meets those elements.
     */
    private var serviceResult: ServiceResult = ServiceResult()
    /**
     * Rows collected by XmlParse, one Table per Table element.
     */
    private var newDataSet = ArrayList<Table>()
    /**
     * Report rows from the list query, filled in onCreate. RaporListeOlustur and every dialog
     * click handler search this list by group, sub-group and title.
     */
    private var newDataSet2 = ArrayList<Table>()
    /**
     * Receives errorCode and errorDetail from XmlParse.
     */
    private var error: Error = Error()
    /**
     * SQL text that lists the reports, taken from the VALUE_TEXT parameter. For non-admins it
     * already contains the KULLANICI_NO filter.
     */
    var ozelRaporSorgu = ""
    private var raporTip = ""
    /**
     * FILTRE_SAHALAR value of the chosen report. Empty means the report opens with no filter
     * screen.
     */
    private var filtreKontrol = ""
    /**
     * Report titles, kept in the same order as ozelRaporlarKodlar so that equal indexes describe
     * the same row.
     */
    private var ozelRaporlarListe = arrayListOf<String>()
    private var ozelRaporlarKodlar = arrayListOf<String>()
    private val compression = BtCompression()
    /**
     * One tile per distinct group, in first-seen order. A tile's position here is the btnTag
     * passed to the top-level click handler.
     */
    private var raporVeriler = ArrayList<GridData>()
    private var sonRaporTarih = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ozel_raporlar_liste2)
        // Installs a process-wide handler for uncaught exceptions, tagged with this form's name.
        Thread.setDefaultUncaughtExceptionHandler(ExceptYakala(formAdi = "OzelRaporlarListe"))
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // The table must exist before the worker thread deletes from it and inserts into it. IF
        // NOT EXISTS keeps the statement harmless on later starts.
        val q0 = BtQuery()
        q0.SQL.text = "CREATE TABLE IF NOT EXISTS TBLRAPORLAR(\n" +
                "REC_NO INTEGER AUTO_INCREMENT\n" +
                ",RAPOR_TIPI VARCHAR\n" +
                ",RAPOR_ADI VARCHAR\n" +
                ",RAPOR_KODU VARCHAR\n" +
                ",DATASET VARCHAR\n" +
                ",KOLONTIP VARCHAR\n" +
                ",SCHEMA VARCHAR\n" +
                ",GRAFIK VARCHAR\n" +
                ",TARIH VARCHAR\n" +
                ")"
        q0.ExecSQL()
        title = getString(R.string.OzelRaporlar)
        var message = getString(R.string.Lutfen_Bekleyiniz)
        // The progress indicator stays up until the UI block in RaporListeOlustur or the failure
        // branch at 142 calls ProgressStop.
        ProgressStart(message)
        Thread {
            val query1 = BtQuery()
            query1.btUseWebServis = true
            query1.centerServiceDB = true
            // The admin flag picks which stored query to fetch: admins read SORGU_ADMIN, everyone
            // else reads SORGU_AND.
            query1.SQL.text =
                if (KayitliVeriBool("KullaniciAdmin"))
                    "SELECT VALUE_TEXT FROM ATBLMOBILPRMS WHERE PROGRAM_KODU = " + KayitliVeriString("ProgramKodu") + " AND SUBE_KODU = '0' AND MODUL = 'MOBIL' AND PARAM = 'SORGU_ADMIN'"
                else
                    "SELECT VALUE_TEXT FROM ATBLMOBILPRMS WHERE PROGRAM_KODU = " + KayitliVeriString("ProgramKodu") + " AND SUBE_KODU = '0' AND MODUL = 'MOBIL' AND PARAM = 'SORGU_AND'"
            query1.Open()
            // Waits by polling serviceCheck every 50 ms before reading any result. This blocks
            // only the worker thread.
            while (!query1.serviceCheck)
                Thread.sleep(50)
            if (query1.Found()) {
                // For non-admins, every "WHERE 1=1" becomes a user filter. For example, "SELECT
                // ... WHERE 1=1 AND X" with user 12 becomes "... WHERE KULLANICI_NO = '12' AND 1=1
                // AND X". A query without that exact text is left unfiltered.
                ozelRaporSorgu = if (KayitliVeriBool("KullaniciAdmin"))
                    query1.getFieldByName("VALUE_TEXT")
                else
                    query1.getFieldByName("VALUE_TEXT").replace(
                        "WHERE 1=1",
                        "WHERE KULLANICI_NO = '" + KayitliVeriString("KullaniciNo") + "' AND 1=1"
                    )
                val query = BtQuery()
                query.btUseWebServis = true
                query.SQL.text = ozelRaporSorgu
                query.Open()
                while (!query.serviceCheck)
                    Thread.sleep(50)
                // Timestamp stored with the cached list, for example 05/03/2024 14:07:09.
                val sdf = SimpleDateFormat("dd/MM/yyyy HH:mm:ss")
                val currentDate = sdf.format(Calendar.getInstance().time)
                // Deletes the earlier cached list before inserting the new one, so repeated
                // openings do not pile up rows. This runs even when the query returns no records.
                val q1 = BtQuery(KayitliVeriString("DBName"))
                q1.Delete(
                    "TBLRAPORLAR",
                    "RAPOR_ADI = 'OZEL_RAPOR_LISTE' AND RAPOR_TIPI = 'OZEL_RAPOR_LISTE'"
                )
                q1.SQL.text = "INSERT INTO TBLRAPORLAR(RAPOR_TIPI, RAPOR_ADI, DATASET, SCHEMA, TARIH) VALUES('OZEL_RAPOR_LISTE', 'OZEL_RAPOR_LISTE', '" + query.compressData + "', '" + query.compressSchema + "', '" + currentDate + "')"
                q1.ExecSQL()
                if (query.Found()) {
                    for (i in 0 until query.RecordCount()) {
                        ozelRaporlarListe.add(query.getFieldByName("RAPOR_BASLIK"))
                        ozelRaporlarKodlar.add(query.getFieldByName("RAPOR_KODU"))
                        query.Next()
                    }
                    // Cleared so the list holds only this query's rows.
                    newDataSet2.clear()
                    query.First()
                    for (i in 0 until query.RecordCount()) {
                        val table = Table()
                        table.raporBaslik = query.getFieldByName("RAPOR_BASLIK")
                        table.raporKodu = query.getFieldByName("RAPOR_KODU")
                        table.grubu = query.getFieldByName("GRUBU")
                        table.altGrubu = query.getFieldByName("ALT_GRUBU")
                        table.raporParamKod = query.getFieldByName("RAPOR_PARAM_KOD")
                        newDataSet2.add(table)
                        query.Next()
                    }
                    // Called on the worker thread. RaporListeOlustur does its own UI work through
                    // runOnUiThread.
                    RaporListeOlustur()
                } else {
                    // The report query returned nothing, so the user sees a toast and the screen
                    // closes.
                    runOnUiThread {
                        message = getString(R.string.Kayit_Bulunamadi)
                        Toast.makeText(appContext, message, Toast.LENGTH_LONG).show()
                        finish()
                    }
                }
            } else {
                runOnUiThread {
                    ProgressStop()
                    message = getString(R.string.Kayit_Bulunamadi)
                    Toast.makeText(appContext, message, Toast.LENGTH_LONG).show()
                    finish()
                }
            }
        }.start()
        // The list icon stores view mode 1 under OzelRaporlarGorunum, opens the OzelRaporListe
        // screen and closes this one.
        findViewById<ImageView>(R.id.ivliste).setOnClickListener {
            VeriKaydetInt(1, "OzelRaporlarGorunum")
            intent = Intent(appContext, OzelRaporListe::class.java)
            startActivity(intent)
            finish()
        }
    }

    /**
     * Builds the group tiles and the nested dialogs from newDataSet2, and saves a compact report
     * list. It runs on the worker thread and switches to the UI thread only to attach listeners
     * and the adapter.
     */
    fun RaporListeOlustur() {
        // Collects one "title;image;code|" entry per report. For example, two reports give
        // "Sales;menu64orjN;R1|Stock;;R2|".
        var ozelRaporListeStr = ""


        val gruplar = arrayListOf<String>()
        val altGrupListe =
            hashMapOf<String, ArrayList<String>>()

        newDataSet2.forEach {
            // Reads the image from raporParamKod. The string is split on ';', and a piece counts
            // when XeKadar("=") of its first quoted part equals IMAGE_INDEX. The image name is
            // then "menu64orj" plus XdenSonra("="). If several pieces match, the last one wins;
            // with no match the image stays empty.
            var imageIndex = ""
            if (it.raporParamKod.isNotEmpty()) {
                it.raporParamKod.BtDelimitter(';').forEach {
                    if (it.AradakileriGetir('"', '"')[0].XeKadar("=") == "IMAGE_INDEX") {
                        imageIndex = "menu64orj" + it.AradakileriGetir('"', '"')[0].XdenSonra("=")
                    }
                }
            }

            ozelRaporListeStr += it.raporBaslik + ";" + imageIndex + ";" + it.raporKodu + "|"
        }

        //Grupları ayıkla
        newDataSet2.forEach {
            // Distinct groups in first-seen order. An empty group name also becomes a group.
            if (!gruplar.contains(it.grubu))
                gruplar.add(it.grubu)
        }

        //Alt grup grup listesini hazırla
        gruplar.forEach {
            var grup = it
            altGrupListe.put(grup, arrayListOf<String>())
            //Alt grupları ayıkla
            newDataSet2.forEach {
                if (it.grubu == grup) {
                    // Adds a sub-group only if that name is not already in the group's list.
                    if (!(0 until altGrupListe[grup]!!.size).map { i -> altGrupListe[grup]!![i] }
                            .any { altGrup -> altGrup == it.altGrubu }
                    )
                        altGrupListe.get(grup)!!.add(it.altGrubu)
                }
            }
        }

        //Üst gruplar için image index değerlerini ayıkla
        gruplar.forEach {
            var grup = it
            var imageIndex = ""
            newDataSet2.forEach {
                if (it.grubu == grup) {
                    if (it.raporParamKod.isNotEmpty()) {
                        it.raporParamKod.BtDelimitter(';').forEach {
                            if (it.AradakileriGetir('"', '"')[0].XeKadar("=") == "GRUP_IMAGE_INDEX") {
                                imageIndex = "menu64orj" + it.AradakileriGetir('"', '"')[0].XdenSonra("=")
                            }
                        }
                    }
                }
            }
            // Tiles are added in gruplar order, so btnTag indexes both raporVeriler and gruplar
            // the same way.
            raporVeriler.add(
                GridData(
                    grup,
                    imageIndex
                )
            )
        }

        adapter = GridViewAdapter(appContext as Activity, raporVeriler)
        runOnUiThread {
            adapter!!.setOnGridViewClickListener(object : onGridViewClickListener {
                // btnTag is the tapped tile's position in raporVeriler.
                override fun GridViewClick(btnTag: Int) {

                    val grupAdi = raporVeriler[btnTag].text
                    // The dialog lists sub-group tiles first, marked with kirilim true, and then
                    // the reports of this group that have no sub-group.
                    var items = arrayListOf<GridData>()

                    //Alt grupları alt gruplar listesine koy
                    altGrupListe[grupAdi]!!.forEach { altGrupAdi ->
                        var imageIndex = ""
                        // Skips the empty sub-group name, because those reports are added one by
                        // one in the loop below.
                        if (altGrupAdi.isNotEmpty()) {
                            newDataSet2.forEach {
                                // Takes the sub-group tile image from ALT_GRUP_IMAGE_INDEX on the
                                // rows of this group and sub-group, with the last match winning.
                                if (grupAdi == it.grubu && it.altGrubu == altGrupAdi) {
                                    if (it.raporParamKod.isNotEmpty()) {
                                        it.raporParamKod.BtDelimitter(';').forEach {
                                            if (it.AradakileriGetir('"', '"')[0].XeKadar("=") == "ALT_GRUP_IMAGE_INDEX") {
                                                imageIndex = "menu64orj" + it.AradakileriGetir('"', '"')[0].XdenSonra("=")
                                            }
                                        }
                                    }
                                }
                            }
                            val grupList = GridData(altGrupAdi, imageIndex, true)
                            items.add(grupList)
                        }
                    }
                    newDataSet2.forEach {
                        if (grupAdi == it.grubu) {
                            //Alt grubu olan raporlar eklenmesin
                            if (it.altGrubu.isEmpty()) {
                                var imageIndex = ""
                                if (it.raporParamKod.isNotEmpty()) {
                                    it.raporParamKod.BtDelimitter(';').forEach {
                                        if (it.AradakileriGetir('"', '"')[0].XeKadar("=") == "IMAGE_INDEX") {
                                            imageIndex = "menu64orj" + it.AradakileriGetir('"', '"')[0].XdenSonra("=")
                                        }
                                    }
                                }
                                items.add(GridData(it.raporBaslik, imageIndex))
                            }
                        }
                    }

                    val adapter = GridViewAdapter(appContext as Activity, items)

                    // The dialog is not cancelable, so only the btnIptal button closes it.
                    val alertDialogBuilderUserInput =
                        AlertDialog.Builder(appContext as Activity)
                    alertDialogBuilderUserInput.setCancelable(false)
                    val view = layoutInflater.inflate(R.layout.menu_popup, null)
                    alertDialogBuilderUserInput.setView(view)
                    val alertDialog = alertDialogBuilderUserInput.create()

                    adapter.setOnGridViewClickListener(object : onGridViewClickListener {
                        override fun GridViewClick(btnTag: Int) {
                            //Kırılım değilse doğrudan raporu aç
                            if (!items[btnTag].kirilim) {
                                val raporAdi = items[btnTag].text
                                for (table in newDataSet2) {
                                    if (grupAdi == table.grubu && raporAdi == table.raporBaslik && table.altGrubu.isEmpty()) {
                                        VeriKaydetString(raporAdi, "OzelRapor")
                                        VeriKaydetString(table.raporKodu, "OzelRaporKod")
                                        break
                                    }
                                }
                                // The return keeps a report tile from going on to build the
                                // sub-group dialog.
                                Thread { RaporAc() }.start()
                                return
                            }

                            // A sub-group tile lists every report in this group and sub-group.
                            val altGrupAdi = items[btnTag].text
                            val altItems = arrayListOf<GridData>()
                            newDataSet2.forEach {
                                if (grupAdi == it.grubu && altGrupAdi == it.altGrubu) {
                                    var imageIndex = ""
                                    if (it.raporParamKod.isNotEmpty()) {
                                        it.raporParamKod.BtDelimitter(';').forEach {
                                            if (it.AradakileriGetir('"', '"')[0].XeKadar("=") == "IMAGE_INDEX") {
                                                imageIndex = "menu64orj" + it.AradakileriGetir('"', '"')[0].XdenSonra("=")
                                            }
                                        }
                                    }
                                    altItems.add(GridData(it.raporBaslik, imageIndex))
                                }
                            }

                            val altAdapter = GridViewAdapter(appContext as Activity, altItems)

                            AlertDialog.Builder(appContext as Activity).setCancelable(false)
                            val view2 = layoutInflater.inflate(R.layout.menu_popup, null)
                            alertDialogBuilderUserInput.setView(view2)
                            val alertDialog2 = alertDialogBuilderUserInput.create()

                            altAdapter.setOnGridViewClickListener(object : onGridViewClickListener {
                                override fun GridViewClick(btnTag: Int) {
                                    // Same lookup as above, except the sub-group name must also
                                    // match. The first matching row sets the saved title and code.
                                    val altGrupRaporAdi = altItems[btnTag].text
                                    for (table in newDataSet2) {
                                        if (grupAdi == table.grubu && altGrupRaporAdi == table.raporBaslik && altGrupAdi == table.altGrubu) {
                                            VeriKaydetString(altGrupRaporAdi, "OzelRapor")
                                            VeriKaydetString(table.raporKodu, "OzelRaporKod")
                                            break
                                        }
                                    }
                                    Thread { RaporAc() }.start()
                                }
                            })

                            view2.findViewById<GridView>(R.id.grdListe).adapter = altAdapter

                            // Applies the dialog animation style and a fully transparent window
                            // background, ColorDrawable(0).
                            alertDialog2.window?.attributes!!.windowAnimations = R.style.DialogAnimation
                            alertDialog2.window?.setBackgroundDrawable(ColorDrawable(0))
                            alertDialog2.show()
                            view2.findViewById<Button>(R.id.btnIptal)
                                .setOnClickListener(object : View.OnClickListener {
                                    override fun onClick(v: View) {
                                        alertDialog2.dismiss()
                                    }
                                })
                        }
                    })

                    view.findViewById<GridView>(R.id.grdListe).adapter = adapter

                    alertDialog.window!!.attributes!!.windowAnimations = R.style.DialogAnimation
                    alertDialog.window!!.setBackgroundDrawable(ColorDrawable(0))
                    alertDialog.show()
                    view.findViewById<Button>(R.id.btnIptal)
                        .setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View) {
                                alertDialog.dismiss()
                            }
                        })
                }

            })
            // Saves the report list under a key made of the user number and company, for example
            // "12_3_OzelRaporlarListe". It is passed through GetString with the range 0 to length
            // - 1.
            VeriKaydetString(
                GetString(ozelRaporListeStr, 0, ozelRaporListeStr.length - 1),
                KayitliVeriString("KullaniciNo") + "_" + KayitliVeriString("Sirket") + "_OzelRaporlarListe"
            )
            // Attaches the top-level grid and ends the progress indicator, which also serves as
            // the success path for onCreate's loading.
            findViewById<GridView>(R.id.grdListe).adapter = adapter
            ProgressStop()
        }
    }

    /**
     * Looks up the RAPOR_GOSTERIM and FILTRE_SAHALAR parameters of the saved report code, records
     * the report in TBLRAPORLAR and opens the next screen. It waits on the service, so callers
     * start it on a background thread.
     */
    fun RaporAc() {
        // Reset so that a filter from an earlier report cannot steer this one to the filter
        // screen.
        filtreKontrol = ""
        val query = BtQuery()
        query.btUseWebServis = true
        // Single quotes in the code are doubled, so O'K becomes O''K. Because MODUL is matched
        // with LIKE, a % or _ in the code acts as a wildcard.
        query.SQL.text =
            "SELECT PARAM, ISNULL(VALUE_STR, '') AS VALUE_STR, ISNULL(VALUE_TEXT, '') AS VALUE_TEXT FROM ATBLPROGPRMS WHERE MODUL LIKE '" + KayitliVeriString(
                "OzelRaporKod"
            ).replace("'", "''") + "' AND SUBE_KODU = 0 AND PROGRAM_KODU = " + KayitliVeriString("ProgramKodu") + " AND PARAM IN ('RAPOR_GOSTERIM', 'FILTRE_SAHALAR')"
        query.Open()
        while (!query.serviceCheck)
            Thread.sleep(50)

        if (query.Found()) {
            for (i in 0 until query.RecordCount()) {
                // Each row carries one parameter, and PARAM decides which field receives its
                // value. Other PARAM values are ignored.
                when (query.getFieldByName("PARAM")) {
                    "RAPOR_GOSTERIM" -> raporTip = query.getFieldByName("VALUE_STR")
                    "FILTRE_SAHALAR" -> filtreKontrol = query.getFieldByName("VALUE_TEXT")
                }
                query.Next()
            }

            // Replaces any earlier local record of this report with a fresh one whose GRAFIK is
            // 'F', using the same quote doubling.
            val q1 = BtQuery(KayitliVeriString("DBName"))
            q1.Delete(
                "TBLRAPORLAR",
                "RAPOR_ADI = '" + KayitliVeriString("OzelRapor").replace("'", "''") + "' AND RAPOR_KODU = '" + KayitliVeriString("OzelRaporKod").replace("'", "''") + "' AND RAPOR_TIPI = 'OZEL_RAPOR'"
            )

            q1.SQL.text =
                "INSERT INTO TBLRAPORLAR(RAPOR_TIPI, GRAFIK, RAPOR_ADI, RAPOR_KODU) VALUES('OZEL_RAPOR', 'F', '" + KayitliVeriString("OzelRapor").replace("'", "''") + "', '" + KayitliVeriString(
                    "OzelRaporKod"
                ).replace("'", "''") + "')"
            q1.ExecSQL()

            // An empty filter opens OzelRapor directly; otherwise OzelRaporFiltre comes first. If
            // the parameter query found no rows, nothing opens.
            if (filtreKontrol.isEmpty()) {
                val i = Intent(appContext, OzelRapor::class.java)
                startActivity(i)
            } else {
                val i = Intent(appContext, OzelRaporFiltre::class.java)
                startActivity(i)
            }
        }
    }

    @Throws(
        XmlPullParserException::class,
        IOException::class
    )
    /**
     * Walks the XML events. Each Table start tag appends a new Table, and each Table end tag moves
     * veriIndex on. Text inside a named element goes to the current Table or to serviceResult or
     * error. Field elements such as RAPOR_BASLIK must sit inside a Table element, because
     * newDataSet[veriIndex] has to exist.
     */
    private fun XmlParse(xml: String) {
        val factory = XmlPullParserFactory.newInstance()
        // Namespace awareness makes xpp.name the local name without a prefix, so the plain names
        // in the when branches match.
        factory.isNamespaceAware = true
        val xpp = factory.newPullParser()
        xpp.setInput(
            StringReader(xml)
        )
        var eventType = xpp.eventType
        var name = ""
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                if (xpp.name == "Table")
                    newDataSet.add(Table())
                // The element name is remembered until its end tag clears it. This way whitespace
                // text between elements reaches no branch.
                name = xpp.name
            } else if (eventType == XmlPullParser.END_TAG) {
                if (xpp.name == "Table")
                    veriIndex++
                name = ""
            } else if (eventType == XmlPullParser.TEXT) {
                if (name != "") {
                    when (name) {
                        "VALUE_STR" -> newDataSet[veriIndex].valueStr = xpp.text
                        "RAPOR_BASLIK" -> newDataSet[veriIndex].raporBaslik = xpp.text
                        "RAPOR_KODU" -> newDataSet[veriIndex].raporKodu = xpp.text
                        "VALUE_TEXT" ->
                            if (ozelRaporSorgu.isEmpty())
                                ozelRaporSorgu =
                                    if (KayitliVeriBool("KullaniciAdmin"))
                                        xpp.text
                                    else
                                        xpp.text.replace("WHERE 1=1", "WHERE KULLANICI_NO = '" + KayitliVeriString("KullaniciNo") + "' AND 1=1")
                            else
                                newDataSet[veriIndex].valueText = xpp.text
                        "PARAM" -> newDataSet[veriIndex].param = xpp.text
                        "xmlSchema" -> serviceResult.xmlSchema = xpp.text
                        "dt" -> serviceResult.dt = xpp.text
                        "errorCode" -> error.errorCode = xpp.text
                        "errorDetail" -> error.errorDetail = xpp.text
                        "GRUBU" -> newDataSet[veriIndex].grubu = xpp.text
                        "ALT_GRUBU" -> newDataSet[veriIndex].altGrubu = xpp.text
                        "RAPOR_PARAM_KOD" -> newDataSet[veriIndex].raporParamKod = xpp.text
                    }
                }
            }
            eventType = xpp.next()
        }
    }

    /**
     * Back simply closes this screen without going through any other screen.
     */
    override fun onBackPressed() {
        finish()
    }

    private class ServiceResult {
        var xmlSchema = ""
        var dt = ""
    }

    private class Error {
        var errorCode = ""
        var errorDetail = ""
    }

    /**
     * One report row. The first five fields come from the list query's columns. param, valueStr
     * and valueText are filled only by XmlParse.
     */
    class Table {
        var raporKodu = ""
        var raporBaslik = ""
        var grubu = ""
        var altGrubu = ""
        var raporParamKod = ""
        var param = ""
        var valueStr = ""
        var valueText = ""
    }
}
