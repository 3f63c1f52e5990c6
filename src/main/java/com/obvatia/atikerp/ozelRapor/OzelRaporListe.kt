/*
 * Shows the user's custom reports as a grouped, expandable list and opens the chosen one. onCreate
 * creates the local TBLRAPORLAR table and then starts a worker thread. That thread reads the
 * report-list query from the service (admin or user variant), runs it, caches its compressed
 * result locally and copies the rows into newDataSet2. RaporListeOlustur turns newDataSet2 into
 * the group, sub-group and icon lists for the adapter, and it must run before the click listener
 * is attached. A click stores the report name and code, and RaporAc then fetches that report's
 * parameters and opens either the report or its filter screen.
 */
package com.obvatia.atikerp.ozelRapor

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.Toast
import com.obvatia.BitekTools.BtAltForm
import com.obvatia.atikerp.R
import com.obvatia.bitekmobil.BtCompression
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.ExceptYakala
import com.obvatia.bitekmobil.AradakileriGetir
import com.obvatia.bitekmobil.BtDelimitter
import com.obvatia.bitekmobil.GetString
import com.obvatia.bitekmobil.KayitliVeriBool
import com.obvatia.bitekmobil.KayitliVeriString
import com.obvatia.bitekmobil.VeriKaydetInt
import com.obvatia.bitekmobil.VeriKaydetString
import com.obvatia.bitekmobil.XdenSonra
import com.obvatia.bitekmobil.XeKadar
import com.obvatia.bitekmobil.appContext
import java.text.SimpleDateFormat
import java.util.Calendar

class OzelRaporListe : BtAltForm() {

    private var adapter: OzelRaporlarListeAdapter? = null

    private var anaBaslikListe: ArrayList<String>? = null
    private var imageListBaslik: ArrayList<String>? = null
    private var altBaslikListe: HashMap<String, List<String>>? = null
    private var offlineMi: Boolean = false
    private var veriIndex: Int = 0

    private var serviceResult: ServiceResult = ServiceResult()
    private class ServiceResult {
        var dt: String = ""
        var xmlSchema: String = ""
    }

    private var newDataSet: ArrayList<Table> = ArrayList()
    private var newDataSet2: ArrayList<Table> = ArrayList()
    private val error = Error()
    private var ozelRaporSorgu = ""
    private var raporTip = ""
    private var filtreKontrol = ""

    var ozelRaporlarListe: ArrayList<String> = arrayListOf()
    var ozelRaporlarKodlar: ArrayList<String> = arrayListOf()

    private class Error {
        var errorCode: String = ""
        var errorDetail: String = ""
    }

    private val compression: BtCompression = BtCompression()
    private var sonRaporTarih: String = ""

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ozel_rapor_liste)
        // Replaces the default handler for the whole process, so it also catches failures on the
        // worker threads started below.
        Thread.setDefaultUncaughtExceptionHandler(ExceptYakala(formAdi = "OzelRaporlarListe"))
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // Tablo oluştur
        val query = BtQuery()
        // One local table serves two purposes: the cached list row (RAPOR_TIPI 'OZEL_RAPOR_LISTE')
        // and one row per opened report (RAPOR_TIPI 'OZEL_RAPOR'). IF NOT EXISTS keeps earlier
        // rows across launches.
        query.sql.text = "CREATE TABLE IF NOT EXISTS TBLRAPORLAR(\nREC_NO INTEGER AUTO_INCREMENT\n,RAPOR_TIPI VARCHAR\n" +
                ",RAPOR_ADI VARCHAR\n,RAPOR_KODU VARCHAR\n,DATASET VARCHAR\n,KOLONTIP VARCHAR\n,SCHEMA VARCHAR\n" +
                ",GRAFIK VARCHAR\n,TARIH VARCHAR\n)"
        query.ExecSQL()

        title = getString(R.string.OzelRaporlar)

        ProgressStart(getString(R.string.Lutfen_Bekleyiniz))

        // Every service call below is polled in a blocking loop, so all of this work runs off the
        // UI thread, and screen changes are posted back through runOnUiThread.
        val thread = Thread(Runnable {
            // Rapor listesi sorgusunu servisten al
            val getSP = BtQuery()
            getSP.btUseWebServis = true
            getSP.centerServiceDB = true
            // Admins get the SORGU_ADMIN query text and other users get SORGU_AND. The stored
            // admin flag is read again below to decide whether the query is narrowed.
            getSP.sql.text = if(KayitliVeriBool("KullaniciAdmin")) {
                "SELECT VALUE_TEXT FROM ATBLMOBILPRMS WHERE PROGRAM_KODU = ${KayitliVeriString("ProgramKodu")} AND SUBE_KODU = '0' AND MODUL = 'MOBIL' AND PARAM = 'SORGU_ADMIN'"
            } else {
                "SELECT VALUE_TEXT FROM ATBLMOBILPRMS WHERE PROGRAM_KODU = ${KayitliVeriString("ProgramKodu")} AND SUBE_KODU = '0' AND MODUL = 'MOBIL' AND PARAM = 'SORGU_AND'"
            }
            getSP.Open()

            // Busy-waits in 50 ms steps until the service reply has arrived; Found and
            // getFieldByName are read only after that.
            while (getSP.serviceCheck == false) {
                Thread.sleep(50)
            }

            if (getSP.Found()) {
                ozelRaporSorgu = if(KayitliVeriBool("KullaniciAdmin")){
                    getSP.getFieldByName("VALUE_TEXT")
                }
                else{
                    // Narrows the list to the current user by rewriting the literal "WHERE 1=1" in
                    // the stored query. If the query text lacks that exact phrase, it runs
                    // unchanged.
                    getSP.getFieldByName("VALUE_TEXT").replace("WHERE 1=1","WHERE KULLANICI_NO = '${KayitliVeriString("KullaniciNo")}' AND 1=1")
                }

                val query2 = BtQuery()
                query2.btUseWebServis = true
                query2.sql.text = ozelRaporSorgu
                query2.Open()

                while(query2.serviceCheck == false)
                {
                    Thread.sleep(50)
                }

                // Day/month/year with 24-hour time; written to TARIH as the moment the list cache
                // was saved.
                val dateFormat = SimpleDateFormat("dd/MM/yyyy HH:mm:ss")
                val cal = Calendar.getInstance()
                val tarih = dateFormat.format(cal.time)

                // Ozel rapor listesini tutmak için kaydet
                val query3 = BtQuery(KayitliVeriString("DBName"))
                // Delete-then-insert keeps at most one cached list row. The cached data and schema
                // are stored in compressed form exactly as query2 returns them.
                query3.Delete("TBLRAPORLAR","RAPOR_ADI = 'OZEL_RAPOR_LISTE' AND RAPOR_TIPI = 'OZEL_RAPOR_LISTE'")
                query3.sql.text = "INSERT INTO TBLRAPORLAR(RAPOR_TIPI, RAPOR_ADI, DATASET, SCHEMA, TARIH)" +
                        " VALUES('OZEL_RAPOR_LISTE', 'OZEL_RAPOR_LISTE', " +
                        "'${query2.getCompressData()}', " +
                        "'${query2.getCompressSchema()}', " +
                        "'${tarih}')"
                query3.ExecSQL()

                if(query2.Found())
                {
                    // Rapor Listesi için kaydet
                    for(i in 0 until query2.RecordCount())
                    {
                        // Titles and codes are appended in the same order, so index i in both
                        // lists refers to the same report.
                        ozelRaporlarListe.add(query2.getFieldByName("RAPOR_BASLIK"))
                        ozelRaporlarKodlar.add(query2.getFieldByName("RAPOR_KODU"))
                        query2.Next()
                    }

                    newDataSet2.clear()
                    // Rewinds the cursor, because the first loop left it past the last record.
                    query2.First()
                    // newDataSet2 içine al
                    for(i in 0 until query2.RecordCount()) {
                        val table = Table()
                        table.raporBaslik = query2.getFieldByName("RAPOR_BASLIK")
                        table.raporKodu = query2.getFieldByName("RAPOR_KODU")
                        table.grubu = query2.getFieldByName("GRUBU")
                        table.altGrubu = query2.getFieldByName("ALT_GRUBU")
                        table.raporParamKod = query2.getFieldByName("RAPOR_PARAM_KOD")
                        newDataSet2.add(table)
                        query2.Next()
                    }

                    // Rapor listesini oluştur
                    RaporListeOlustur()

                    // Listedeki rapora tıklandığında
                    adapter!!.setOnListViewClickListener(object : onListViewClickListener {
                        override fun ListViewClick(
                            baslik: String,
                            grup: String,
                            altGrup: String
                        ) {
                            for (table in newDataSet2) {
                                // A report is identified by group, title and sub-group together.
                                // If no row matches, the OzelRapor and OzelRaporKod keys keep the
                                // values they held before.
                                if(grup == table.grubu && baslik == table.raporBaslik && altGrup == table.altGrubu)
                                {
                                    VeriKaydetString(baslik, "OzelRapor")
                                    VeriKaydetString(table.raporKodu, "OzelRaporKod")
                                    break
                                }
                            }

                            // RaporAc polls the service in a loop, so it runs on its own thread
                            // rather than on the UI thread that delivered the click.
                            Thread(Runnable { RaporAc() }).start()
                        }
                    })

                } else {
                    // Both "not found" branches close the screen after the toast. The outer branch
                    // covers a missing list query; this one covers a query that returned no
                    // reports.
                    runOnUiThread {
                        Toast.makeText(appContext, getString(R.string.Kayit_Bulunamadi), Toast.LENGTH_LONG).show()
                        finish()
                    }
                }
            } else {
                runOnUiThread {
                    ProgressStop()
                    Toast.makeText(appContext, getString(R.string.Kayit_Bulunamadi), Toast.LENGTH_LONG).show()
                    finish()
                }
            }
        })
        thread.start()

        findViewById<ImageView>(R.id.ivapps).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Saves view mode 0 before switching to the other list screen, which it opens in
                // place of this one.
                VeriKaydetInt(0, "OzelRaporlarGorunum")

                intent = Intent(appContext, OzelRaporlarListe2::class.java)
                startActivity(intent)
                finish()
            }
        })

    }

    /**
     * Works only from newDataSet2. It fills anaBaslikListe with one entry per distinct group in
     * first-seen order, imageListBaslik with one icon per group, and altBaslikListe mapping each
     * group to its row strings. Each row string is "name|icon", where a missing icon is "*".
     * Example: sub-group A with R1 (IMAGE_INDEX 5) and R2 (no icon) gives one entry
     * "A|*;R1|menu64orj5;R2|*", while reports with an empty sub-group become separate entries such
     * as "R1|menu64orj5".
     */
    fun RaporListeOlustur() {
        // Her alt grubun rapor başlıkları alt grup adına ';' ile eklenir
        var grupBasliklari = ArrayList<String>()
        val altGrupBasliklari = HashMap<String, ArrayList<String>>()
        anaBaslikListe = ArrayList()
        imageListBaslik = ArrayList()
        altBaslikListe = HashMap()
        var raporlarText: String = ""

        //****************************LISTE OLUŞTURMA******************************//

        // Kaydedilecek rapor metnini oluştur
        newDataSet2.forEach {
            var index = ""

            // raporParamKod is split on ';'. From each piece, the first quoted value is taken; the
            // part before '=' is compared with the key and the part after '=' is appended to
            // "menu64orj". If a key repeats, the last piece wins.
            if(it.raporParamKod.isNotEmpty()) {
                for (k in BtDelimitter(it.raporParamKod, ';')) {
                    val paramName = AradakileriGetir(k, '"', '"') [0]

                    if(XeKadar(paramName,"=") == "IMAGE_INDEX") {
                        val temp = AradakileriGetir(k, '"', '"') [0]
                        index = "menu64orj" + XdenSonra(temp,"=")
                    }
                }
            }

            // Builds a flat "title;icon;code|" record per report. The icon here is empty, not "*",
            // when IMAGE_INDEX is absent.
            raporlarText += it.raporBaslik + ";" +index+ ";" +  it.raporKodu + "|"
        }

        // Grup Başlıklarını çek
        newDataSet2.forEach {
            if (grupBasliklari.contains(it.grubu) == false)
                grupBasliklari.add(it.grubu) }

        // Alt Grup Başlıklarını çek
        grupBasliklari.forEach {
            grup ->
            altGrupBasliklari[grup] = ArrayList()
            newDataSet2.forEach {
                if (it.grubu == grup) {
                    // Sub-groups are de-duplicated per group and keep first-seen order; an empty
                    // sub-group is kept as its own bucket.
                    if (altGrupBasliklari[grup]!!.contains(it.altGrubu) == false)
                        altGrupBasliklari[grup]!!.add(it.altGrubu)
                }
            }
        }

        // Grubun anaBaslikListe içindeki sırası
        var grupSira = 0

        // Grupları döndür
        grupBasliklari.forEach {
            grup ->

             // Bu grupta dolaşmak için anaBasliklar listesine ekle
            anaBaslikListe!!.add(grup)

            // Grup başlıklarında imageList değeri yani parenticonları default olarak boş olsun
            imageListBaslik!!.add("")

            val tempList = ArrayList<String>()

            // Alt gruplara dolaşacağımız for dongüsü
            altGrupBasliklari[grup]!!.forEach {
                altGrup ->

                // Alt grup başlığı varsa listeye ekle, raporlar sonuna eklenecek
                if(altGrup.isNotEmpty())
                {
                    // Looks at every report in the sub-group, so the last ALT_GRUP_IMAGE_INDEX
                    // found sets the sub-group's icon.
                    var imgBul = "*"
                    newDataSet2.forEach {
                        if (it.grubu == grup && it.altGrubu == altGrup && it.raporParamKod.isNotEmpty()) {
                            for (k in BtDelimitter(it.raporParamKod, ';')) {
                                val paramName = AradakileriGetir(k, '"', '"') [0]

                                if(XeKadar(paramName,"=") == "ALT_GRUP_IMAGE_INDEX") {
                                    val temp = AradakileriGetir(k, '"', '"')[0]
                                    imgBul = "menu64orj" + XdenSonra(temp,"=")
                                }
                            }
                        }
                    }

                    tempList.add(altGrup + "|" + imgBul) }
                newDataSet2.forEach { // Raporları gruba göre al
                    detail ->
                    if (detail.grubu == grup && detail.altGrubu == altGrup) {
                        // Raporun ikonunu bul

                        var imageBul = "*"

                        if (detail.raporParamKod.isNotEmpty()) {
                            for (k in BtDelimitter(detail.raporParamKod, ';')) {
                                val paramName = AradakileriGetir(k, '"', '"') [0]

                                if(XeKadar(paramName,"=") == "IMAGE_INDEX") {
                                    val temp = AradakileriGetir(k, '"', '"')[0]
                                    imageBul = "menu64orj" + XdenSonra(temp,"=")
                                }
                            }
                        }

                        // Alt grup varsa son elemanın sonuna ';' ile rapor başlığı eklenir
                        if (altGrup.isNotEmpty())
                            // Relies on the sub-group header being added just above, so the last
                            // element of tempList is always this sub-group's entry.
                            tempList[tempList.size - 1] = tempList[tempList.size - 1] + ";" + detail.raporBaslik + "|" + imageBul
                        else
                            tempList.add(detail.raporBaslik + "|" + imageBul)

                        if (detail.raporParamKod.isNotEmpty()) {
                            for (k in BtDelimitter(detail.raporParamKod, ';')) {
                                val paramName = AradakileriGetir(k, '"', '"') [0]

                                if(XeKadar(paramName,"=") == "GRUP_IMAGE_INDEX") {
                                    val temp = AradakileriGetir(k, '"', '"')[0]
                                    // Overwrites the icon of the group just added to
                                    // imageListBaslik. When several reports carry
                                    // GRUP_IMAGE_INDEX, the last one processed decides it.
                                    imageListBaslik!![imageListBaslik!!.size - 1] = "menu64orj" + XdenSonra(temp,"=")
                                }
                            }
                        }
                    } }
            }
            // grupSira rises once per group and anaBaslikListe gets one entry per group, so the
            // two stay in step and this key is the current group.
            altBaslikListe!![anaBaslikListe!![grupSira]] = tempList
            grupSira++
        }

        // The record string is stored per user and company, and length−1 is passed as the end
        // bound.
        VeriKaydetString(GetString(raporlarText,0,raporlarText.length-1),
            KayitliVeriString("KullaniciNo") + "_" + KayitliVeriString("Sirket") + "_OzelRaporlarListe")

        // Adaptörü grup, alt grup ve ikon listeleriyle oluştur
        adapter = OzelRaporlarListeAdapter(appContext as Activity, anaBaslikListe, altBaslikListe, imageListBaslik)

        runOnUiThread {
            // The view lookups and adapter binding must happen on the UI thread, because this
            // method is called from the worker thread.
            findViewById<ExpandableListView>(R.id.lvOzelRaporlarListe).dividerHeight = 0
            findViewById<ExpandableListView>(R.id.lvOzelRaporlarListe).setAdapter(adapter)
            ProgressStop()
        }

    }

    fun RaporAc() {
        // Reset so that a filter field list left over from a previously opened report cannot route
        // this one to the filter screen.
        filtreKontrol = ""
        // Raporun gösterim ve filtre parametreleri servisten çekilir.
        val getSP = BtQuery()
        getSP.btUseWebServis = true
        // Reads only RAPOR_GOSTERIM (stored into raporTip) and FILTRE_SAHALAR (stored into
        // filtreKontrol) for the report code saved by the click handler.
        getSP.sql.text = "SELECT PARAM, ISNULL(VALUE_STR, '') AS VALUE_STR, ISNULL(VALUE_TEXT, '') AS VALUE_TEXT" +
                " FROM ATBLPROGPRMS WHERE MODUL LIKE '${KayitliVeriString("OzelRaporKod")}' AND SUBE_KODU = 0" +
                " AND PROGRAM_KODU = ${KayitliVeriString("ProgramKodu")} AND PARAM IN ('RAPOR_GOSTERIM', 'FILTRE_SAHALAR')"
        getSP.Open()

        while (getSP.serviceCheck == false) {
            Thread.sleep(50)
        }

        if(getSP.Found())
        {
            for(i in 0 until getSP.RecordCount()) {
                when (getSP.getFieldByName("PARAM"))
                {
                    "RAPOR_GOSTERIM" -> {
                        raporTip = getSP.getFieldByName("VALUE_STR")
                    }

                    "FILTRE_SAHALAR" -> {
                        filtreKontrol = getSP.getFieldByName("VALUE_TEXT")
                    }
                }
                getSP.Next()
            }

            // Tabloyu kaydet
            val query = BtQuery(KayitliVeriString("DBName"))
            // Single quotes in the report title are doubled so the title can sit inside a SQL
            // string literal. Deleting first keeps one OZEL_RAPOR row per title and code.
            query.Delete("TBLRAPORLAR","RAPOR_ADI = '${KayitliVeriString("OzelRapor").replace("'", "''")}' AND RAPOR_KODU = '${KayitliVeriString("OzelRaporKod")}' AND RAPOR_TIPI = 'OZEL_RAPOR'")
            query.sql.text = "INSERT INTO TBLRAPORLAR(RAPOR_TIPI, GRAFIK, RAPOR_ADI, RAPOR_KODU) VALUES('OZEL_RAPOR', 'F', '${KayitliVeriString("OzelRapor").replace("'", "''")}', '${KayitliVeriString("OzelRaporKod")}')"
            query.ExecSQL()

            // Reports with no FILTRE_SAHALAR value open directly; the rest go to the filter screen
            // first. When the parameter query finds nothing, no screen opens.
            if(filtreKontrol.isEmpty()) {
                startActivity(Intent(appContext, OzelRapor::class.java))
            }
            else {
                startActivity(Intent(appContext, OzelRaporFiltre::class.java))
            }
        }
    }

    /**
     * One row of the report-list query; the click handler and RaporListeOlustur use its title,
     * code, group, sub-group and parameter fields.
     */
    class Table {
        var raporKodu: String = ""
        var raporBaslik: String = ""
        var grubu: String = ""
        var altGrubu: String = ""
        var raporParamKod: String = ""
        var param: String = ""
        var valueStr: String = ""
        var valueText: String = ""
    }

    override fun onBackPressed() {
        // Closes this screen directly on Back.
        finish()
    }
}
