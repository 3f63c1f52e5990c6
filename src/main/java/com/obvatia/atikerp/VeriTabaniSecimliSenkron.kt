/*
 * An Android screen whose buttons reload chosen local tables from a web service, send pending
 * mobile documents, or rebuild the local database. A reload goes TabloCek → InsertTablolar →
 * ParamOku → qrySorgu: InsertTablolar reads each table's name and filter from TBLMOBTABLENAME,
 * ParamOku empties the local table, and qrySorgu fetches the column list and server-built value
 * rows and writes them back in INSERT batches of up to 100. The fields topKayitSayisi and
 * kolonTblList are shared by these calls, and a lock on the activity keeps reloads from running at
 * the same time. The document push runs eight table checks in a fixed order on its own thread,
 * waiting on a stored "AnlıkAktarım" flag after each transfer.
 */
package com.obvatia.atikerp

import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.obvatia.BitekTools.BtAltForm
import com.obvatia.BitekTools.BtLabel
import com.obvatia.atikerp.Libs.BankaOnlineAktarim
import com.obvatia.atikerp.Libs.DBCreateWithCor
import com.obvatia.atikerp.Libs.DBThreadStop
import com.obvatia.atikerp.Libs.FasonOnlineAktarim
import com.obvatia.atikerp.Libs.KasaOnlineAktarim
import com.obvatia.atikerp.Libs.KrediKartiOnlineAktarim
import com.obvatia.atikerp.Libs.SayimOnlineAktarim
import com.obvatia.atikerp.Libs.belgeAktar
import com.obvatia.atikerp.Libs.islemLog
import com.obvatia.bitekmobil.BaglantiKontrol2
import com.obvatia.bitekmobil.BtDelimitter
import com.obvatia.bitekmobil.BtMesEventListener
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.GetString
import com.obvatia.bitekmobil.GirisBilgi
import com.obvatia.bitekmobil.KayitliVeriBool
import com.obvatia.bitekmobil.Sor
import com.obvatia.bitekmobil.SorguDuzenle
import com.obvatia.bitekmobil.VeriKaydetBool
import com.obvatia.bitekmobil.VeriKaydetString
import com.obvatia.bitekmobil.appContext
import com.obvatia.bitekmobil.appInfo
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking

/**
 * Extends BtAltForm, whose ToastMessage, ProgressStart, ProgressTextChange and ProgressStop calls
 * give all of the user feedback here.
 */
class VeriTabaniSecimliSenkron : BtAltForm() {
    /**
     * Running count of rows read during one TabloCek call, summed over all of its tables: qrySorgu
     * adds one per row, and TabloCek shows the total and then sets it back to 0. For example,
     * reloading three tables of 120, 40 and 5 rows shows 165.
     */
    var topKayitSayisi:Int=0
    /**
     * Column names of the table qrySorgu is loading, replaced on every call by splitting the
     * server's ';'-joined list; the INSERT column list is built from it.
     */
    private var kolonTblList: ArrayList<String> = ArrayList()
    /**
     * Start time of the current reload, set again after TabloCek takes its lock, so the reported
     * duration leaves out any time spent waiting for an earlier reload.
     */
    var corStart = System.currentTimeMillis()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_veri_tabani_secimli_senkron)
        var lblGiriBilgi=findViewById<BtLabel>(R.id.lblBilgi);
        lblGiriBilgi.setText(GirisBilgi())
        setTitle("Veri İşlemleri")

        // Each reload button passes a fixed table array and a message to TabloCek; the tables are
        // reloaded in array order under a single progress dialog and a single closing toast.
        val btnStokGuncelle = findViewById<Button>(R.id.btnStokGuncelle)
        btnStokGuncelle.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

               TabloCek(arrayOf("TBLSTOKSB","TBLSTBAKIYE","TBLSTOKBARSB"),"Stok Güncelleme İşlemi")
            }
        })

        val btnCariGuncelle = findViewById<Button>(R.id.btnCariGuncelle)
        btnCariGuncelle.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                // Besides TBLCARISB this reloads ZZ_PRG_VIEWMOBCARIRISKLERI, for which
                // TabloAciklama shows "Cari Limitleri Hesaplanıyor..." while its rows load.
                TabloCek(arrayOf("TBLCARISB","ZZ_PRG_VIEWMOBCARIRISKLERI"),"Cari Güncelleme İşlemi" )
            }
        })

        val btnNumaratorGuncelle = findViewById<Button>(R.id.btnNumaratorGuncellen)
        btnNumaratorGuncelle.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                // Both numbering tables are reloaded together, so the closing row total covers
                // both of them.
                TabloCek(arrayOf("TBLFATBELGENUMSB","TBLNUMMAS"),"Numaratör Güncelleme İşlemi" )
            }
        })

        val btnParametreGuncelle = findViewById<Button>(R.id.btnParametreGuncelle)
        btnParametreGuncelle.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                TabloCek(arrayOf("ATBLPROGPRMS"),"Parametre Güncelleme İşlemi" )
            }
        })

        val btnEkranTasGuncelle = findViewById<Button>(R.id.btnEkranTasGuncelle)
        btnEkranTasGuncelle.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                TabloCek(arrayOf("TBLMOBANAMENUDIZAYN"),"Ekran Tasarım Güncelleme İşlemi"  )
            }
        })

        val btnKullaniciYetkiDuzenle = findViewById<Button>(R.id.btnKullaniciYetkiDuzenle)
        btnKullaniciYetkiDuzenle.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                TabloCek(arrayOf("TBLKULLYETKI"),"Kullanıcı Yetki Güncelleme İşlemi" )
            }
        })

        val btnBelgeleriAktar = findViewById<Button>(R.id.btnBelgeleriAktar)
        btnBelgeleriAktar.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Set to true by any of the eight checks below that finds a pending row; if it is
                // still false at the end, a "nothing to transfer" toast is shown.
                var varKayit=false
                // The connection is checked before the question is shown, so no query runs while
                // offline.
                if (!BaglantiKontrol2()) {
                    ToastMessage("Bağlantı sağlanamadı!.\n Lütfen Daha Sonra Tekrar Deneyiniz.")
                    return
                }
                Sor(
                    null,
                    "Aktarıma Hazır Belgeler Aktarılacak.\n Onaylıyor Musunuz?",
                    null,
                    object : BtMesEventListener {
                        override fun BtMesEvetClick() {
                            try {
                                // The work runs on a new Thread because each transfer is followed
                                // by a Thread.sleep polling loop. runBlocking holds that thread
                                // until the whole block, including every wait, has finished.
                                Thread{

                                    runBlocking {

                                        ProgressStart("Lütfen Bekleyiniz...")
                                        var sorgu = BtQuery()
                                        // A row counts as pending only when AKTAR_KONTROL and
                                        // MOBIL_FLAG are 1 and ATIKSE_KAYIT and AKTARILDI are 0.
                                        // IFNULL turns NULL into 0, so a row with a NULL
                                        // AKTAR_KONTROL is skipped, while one with a NULL
                                        // AKTARILDI is treated as not yet sent. All eight checks
                                        // use this same filter.
                                        sorgu.SQL.text =    "SELECT BELGE_NO "+
                                                            "FROM TBLFATSB "+
                                                            "WHERE IFNULL(AKTAR_KONTROL, 0) = 1 "+
                                                            "AND IFNULL(MOBIL_FLAG, 0) = 1 "+
                                                            "AND IFNULL(ATIKSE_KAYIT, 0) = 0 "+
                                                            "AND IFNULL(AKTARILDI, 0) = 0"
                                        sorgu.Open()
                                        if(sorgu.Found()){
                                            varKayit=true
                                            runBlocking{
                                                ProgressStart("Faturalar Aktarılıyor..")
                                                // The flag is cleared before the transfer starts, so
                                                // a true value left over from an earlier transfer
                                                // cannot end the wait below at once. The loop then
                                                // reads the flag every 50 ms and has no time limit:
                                                // the next table is checked only once the flag reads
                                                // true.
                                                VeriKaydetBool(false,"AnlıkAktarım")
                                                belgeAktar("TBLFATSB", "TBLSTOKHR", false)
                                                while (!KayitliVeriBool("AnlıkAktarım")){
                                                    Thread.sleep(50);
                                                }
                                            }
                                        }
                                        //Kasa
                                        sorgu = BtQuery()
                                        // Cash records go second, after invoices, and use
                                        // KasaOnlineAktarim with the same flag handshake.
                                        sorgu.SQL.text =    "SELECT BELGE_NO "+
                                                            "FROM TBLKASAHR "+
                                                            "WHERE IFNULL(AKTAR_KONTROL, 0) = 1 "+
                                                            "AND IFNULL(MOBIL_FLAG, 0) = 1 "+
                                                            "AND IFNULL(ATIKSE_KAYIT, 0) = 0 "+
                                                            "AND IFNULL(AKTARILDI, 0) = 0"
                                        sorgu.Open()
                                        if(sorgu.Found()){
                                            varKayit=true
                                            runBlocking {
                                                ProgressStart("Kasa İşlemleri Aktarılıyor..")
                                                VeriKaydetBool(false,"AnlıkAktarım")
                                                KasaOnlineAktarim();
                                                while (!KayitliVeriBool("AnlıkAktarım")){
                                                    Thread.sleep(50);
                                                }
                                            }
                                        }
                                        //Kredi Kartı
                                        sorgu = BtQuery()
                                        // Credit card records go third, and the handshake again
                                        // makes the next check wait for this transfer.
                                        sorgu.SQL.text =    "SELECT BELGE_NO "+
                                                            "FROM TBLBANKAKKHR "+
                                                            "WHERE IFNULL(AKTAR_KONTROL, 0) = 1 "+
                                                            "AND IFNULL(MOBIL_FLAG, 0) = 1 "+
                                                            "AND IFNULL(ATIKSE_KAYIT, 0) = 0 "+
                                                            "AND IFNULL(AKTARILDI, 0) = 0"
                                        sorgu.Open()
                                        if(sorgu.Found()){
                                            varKayit=true
                                            runBlocking {
                                                ProgressStart("Kredi Kartı Kayıtları Aktarılıyor..")
                                                VeriKaydetBool(false,"AnlıkAktarım")
                                                KrediKartiOnlineAktarim()
                                                while (!KayitliVeriBool("AnlıkAktarım")){
                                                    Thread.sleep(50);
                                                }
                                            }
                                        }
                                        //Siparişler
                                        sorgu = BtQuery()
                                        // Orders use belgeAktar with their header and line tables,
                                        // like invoices.
                                        sorgu.SQL.text =    "SELECT BELGE_NO "+
                                                            "FROM TBLSIPARSB "+
                                                            "WHERE IFNULL(AKTAR_KONTROL, 0) = 1 "+
                                                            "AND IFNULL(MOBIL_FLAG, 0) = 1 "+
                                                            "AND IFNULL(ATIKSE_KAYIT, 0) = 0 "+
                                                            "AND IFNULL(AKTARILDI, 0) = 0"
                                        sorgu.Open()
                                        if(sorgu.Found()){
                                            varKayit=true
                                            runBlocking {
                                                ProgressStart("Siparişler Aktarılıyor..")
                                                VeriKaydetBool(false,"AnlıkAktarım")
                                                belgeAktar("TBLSIPARSB","TBLSIPARHR",false)
                                                while (!KayitliVeriBool("AnlıkAktarım")){
                                                    Thread.sleep(50);
                                                }
                                            }
                                        }
                                        //Teklif
                                        sorgu = BtQuery()
                                        // Offers follow the same header-and-line pattern as
                                        // orders.
                                        sorgu.SQL.text =    "SELECT BELGE_NO "+
                                                            "FROM TBLTEKLIFSB "+
                                                            "WHERE IFNULL(AKTAR_KONTROL, 0) = 1 "+
                                                            "AND IFNULL(MOBIL_FLAG, 0) = 1 "+
                                                            "AND IFNULL(ATIKSE_KAYIT, 0) = 0 "+
                                                            "AND IFNULL(AKTARILDI, 0) = 0"
                                        sorgu.Open()
                                        if(sorgu.Found()){
                                            varKayit=true
                                            runBlocking {
                                                ProgressStart("Teklif Aktarılıyor..")
                                                VeriKaydetBool(false,"AnlıkAktarım")
                                                belgeAktar("TBLTEKLIFSB","TBLTEKLIFHR",false)
                                                while (!KayitliVeriBool("AnlıkAktarım")){
                                                    Thread.sleep(50);
                                                }
                                            }
                                        }
                                        //Sayım
                                        sorgu = BtQuery()
                                        // Stock count documents go sixth, through
                                        // SayimOnlineAktarim.
                                        sorgu.SQL.text =    "SELECT BELGE_NO "+
                                                            "FROM TBLSTOKLPSSAYIM "+
                                                            "WHERE IFNULL(AKTAR_KONTROL, 0) = 1 "+
                                                            "AND IFNULL(MOBIL_FLAG, 0) = 1 "+
                                                            "AND IFNULL(ATIKSE_KAYIT, 0) = 0 "+
                                                            "AND IFNULL(AKTARILDI, 0) = 0"
                                        sorgu.Open()
                                        if(sorgu.Found()){
                                            varKayit=true
                                            runBlocking {
                                                ProgressStart("Sayım Belgeleri Aktarılıyor..")
                                                VeriKaydetBool(false,"AnlıkAktarım")
                                                SayimOnlineAktarim()
                                                while (!KayitliVeriBool("AnlıkAktarım")){
                                                    Thread.sleep(50);
                                                }
                                            }
                                        }
                                        //Banka
                                        sorgu = BtQuery()
                                        // Bank records go seventh, through BankaOnlineAktarim.
                                        sorgu.SQL.text =    "SELECT BELGE_NO "+
                                                            "FROM TBLBANKHR "+
                                                            "WHERE IFNULL(AKTAR_KONTROL, 0) = 1 "+
                                                            "AND IFNULL(MOBIL_FLAG, 0) = 1 "+
                                                            "AND IFNULL(ATIKSE_KAYIT, 0) = 0 "+
                                                            "AND IFNULL(AKTARILDI, 0) = 0"
                                        sorgu.Open()
                                        if(sorgu.Found()){
                                            varKayit=true
                                            runBlocking {
                                                ProgressStart("Banka Kayıtları Aktarılıyor..")
                                                VeriKaydetBool(false,"AnlıkAktarım")
                                                BankaOnlineAktarim()
                                                while (!KayitliVeriBool("AnlıkAktarım")){
                                                    Thread.sleep(50);
                                                }
                                            }
                                        }
                                        //Fason
                                        sorgu = BtQuery()
                                        // Contract manufacturing records go last, through
                                        // FasonOnlineAktarim.
                                        sorgu.SQL.text =    "SELECT BELGE_NO "+
                                                            "FROM TBLURTFASONSB "+
                                                            "WHERE IFNULL(AKTAR_KONTROL, 0) = 1 "+
                                                            "AND IFNULL(MOBIL_FLAG, 0) = 1 "+
                                                            "AND IFNULL(ATIKSE_KAYIT, 0) = 0 "+
                                                            "AND IFNULL(AKTARILDI, 0) = 0"
                                        sorgu.Open()
                                        if(sorgu.Found()){
                                            varKayit=true
                                            runBlocking {
                                                ProgressStart("Fason Kayıtları Aktarılıyor..")
                                                VeriKaydetBool(false,"AnlıkAktarım")
                                                FasonOnlineAktarim()
                                                while (!KayitliVeriBool("AnlıkAktarım")){
                                                    Thread.sleep(50);
                                                }
                                            }
                                        }

                                        // appContext is force-unwrapped and cast: a null value
                                        // throws NullPointerException, and a non-BtAltForm value
                                        // throws ClassCastException.
                                        if(!varKayit){
                                            (appContext!! as BtAltForm).ToastMessage("Aktarılacak Kayıt Bulunamadı")
                                        }
                                        // Closes the progress dialog once all eight checks and
                                        // their waits are done.
                                        ProgressStop()
                                    }




                                }.start()
                            }catch (e:Exception){
                            }
                            finally {
                                (appContext!! as BtAltForm).ProgressStop()
                            }

                        }
                        // Declining the prompt only closes the progress dialog; no query runs.
                        override fun BtMesHayirClick() {
                            ProgressStop()
                        }
                    }
                )
            }
        })

        // A TextView serves as the reset button; the connection check below stops it when offline.
        val btnVeriTabaniSifirla = findViewById<TextView>(R.id.btnVeriTabaniSifirla)
        btnVeriTabaniSifirla.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (!BaglantiKontrol2()) {
                    ToastMessage("Bağlantı sağlanamadı!.\n Lütfen Daha Sonra Tekrar Deneyiniz.")
                    return
                }
                Sor(
                    null,
                    "Bütün kayıtlarınız silinip, Tekrar kurulum yapılacak.\n Onaylıyor musunuz?",
                    null,
                    object : BtMesEventListener {
                        override fun BtMesEvetClick() {
                            // The steps run in a fixed order: DBThreadStop, then DeleteDB on the
                            // company's database, then the company-keyed "Son_DB_Guncelleme_"
                            // value is overwritten with an empty string, and DBCreateWithCor runs
                            // last. Because the key includes appInfo.appSirket, values saved for
                            // other companies are left as they are.
                            DBThreadStop()
                            val db = BtQuery(appInfo.appSirket)
                            db.DeleteDB()
                            VeriKaydetString("", "Son_DB_Guncelleme_" + appInfo.appSirket)
                            DBCreateWithCor()
                        }

                        override fun BtMesHayirClick() {
                            ProgressStop()
                        }
                    })

            }
        })
    }


    /**
     * Reloads the given tables from the server after checking the connection. It reports the row
     * total and duration, and logs islemMesaj when it finishes without an error.
     */
    fun TabloCek(tabloList: Array<String>,islemMesaj:String)
    {
        // The check runs on the calling thread; when it fails, only a toast is shown and no
        // coroutine starts.
        if (!BaglantiKontrol2()) {
            ToastMessage("Bağlantı sağlanamadı!.\n Lütfen Daha Sonra Tekrar Deneyiniz.")
            return
        }

            // The Deferred returned by async is not kept, so TabloCek returns at once. Outcomes
            // are reported only through the toast and islemLog. The synchronized block on the
            // activity makes a second button press wait until the running reload ends.
            GlobalScope.async {
                synchronized(this@VeriTabaniSecimliSenkron) {
                corStart = System.currentTimeMillis()
                (appContext!! as BtAltForm).ProgressStart("Veri Alış-Verişi Gerçekleşiyor...\n Lütfen Bekleyiniz...")
                var hata = false
                try {
                    // Tables are loaded in array order. The first exception skips every table
                    // after it and sets hata, while tables already loaded keep their new rows.
                    for (item in tabloList) {
                        InsertTablolar(item)
                    }

                } catch (e: Exception) {
                    // Only a fixed marker is printed; the exception itself is not kept.
                    println("Hata: 100001")
                    hata = true
                } finally {
                    (appContext!! as BtAltForm).ProgressStop()
                    // The duration is shown as minutes:seconds. For 125000 ms, toMinutes gives 2
                    // and toSeconds gives 125; 125 minus 120 leaves 5, so the text is "02:05".
                    // Minutes do not wrap at 60: 3700000 ms shows "61:40".
                    val duration: Long = System.currentTimeMillis() - corStart

                    ToastMessage((if (hata) "\n...Veri-Alışverişi Hatayla Sonlandı..." else "\n...Veri-Alışverişi Tamamlandı...")+"\n Toplam Kayit Sayisi : "+topKayitSayisi +"\nGeçen Süre: "+String.format(
                        "%02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes(duration),
                        TimeUnit.MILLISECONDS.toSeconds(duration) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration)))
                    )
                    // Reset here so the next reload counts from zero; after an error the shown
                    // total still includes the rows read before the failure.
                    topKayitSayisi=0

                    // islemLog gets the message only when no table failed.
                    if (!hata) islemLog = islemMesaj
                }
                }
            }
    }

    /**
     * Every local row is deleted before anything is read from the server, so if qrySorgu throws,
     * the local table is left empty.
     */
    fun ParamOku(tabloAdi: String, s: String) {
        kotlin.run {
            val qryParam = BtQuery()
            qryParam.SQL.text = "DELETE FROM " + tabloAdi
            qryParam.Open()
            qrySorgu(tabloAdi, s)
        }
    }

    fun qrySorgu(tabloAdi: String, whereStr: String) {
        val qryKolonGetir = BtQuery()
        qryKolonGetir.setBtUseWebServis(true)
        // Server-side T-SQL joins the table's KOLON_ADI values with ';'. On the first row @FIELDS
        // is NULL, so NULL + ';' + name is NULL and COALESCE takes the name alone. Columns A, B
        // and C give "A;B;C", returned as column A.
        qryKolonGetir.SQL.text = "DECLARE @FIELDS NVARCHAR(MAX)\n" +
                "SELECT\n" +
                "\t@FIELDS  =COALESCE(@FIELDS  +';'+KOLON_ADI,KOLON_ADI)\n" +
                "FROM TBLMOBTABLECOLUMN WITH(NOLOCK) WHERE TABLO_ADI='" + tabloAdi + "'\n" +
                "SELECT @FIELDS AS A"

        qryKolonGetir.Open()

        // The web-service query is polled every 50 ms until getServiceCheck returns true; Found
        // and FieldByName are read only after that.
        while (!qryKolonGetir.getServiceCheck()) {
            Thread.sleep(50)
        }
        // When no column row comes back, colonVars is an empty string and that same string is
        // passed to the procedure below.
        val colonVars =
            if (qryKolonGetir.Found()) qryKolonGetir.FieldByName("A")
                .AsString() else ""

        kolonTblList = BtDelimitter(colonVars, ';')
        qryKolonGetir.Close()


        val qryBilgi = BtQuery()
        qryBilgi.setBtUseWebServis(true)
        // whereStr arrives from InsertTablolar with its single quotes already doubled, so it can
        // sit inside this quoted literal. For example, a condition KOD='A' is passed as
        // 'KOD=''A'''. An empty condition is sent as SQL NULL.
        if (!whereStr.equals("")) {
            qryBilgi.SQL.text =
                "EXEC PrgProc_MobInsertGen '" + tabloAdi + "','" + colonVars + "','" + whereStr + "',NULL\n"
        } else {
            qryBilgi.SQL.text =
                "EXEC PrgProc_MobInsertGen '" + tabloAdi + "','" + colonVars + "',NULL,NULL\n"
        }


        qryBilgi.Open()
        while (!qryBilgi.getServiceCheck()) {
            Thread.sleep(50)
        }



        if (qryBilgi.Found()) {
            var kolonlar: String
            // Builds "INSERT INTO T(A,B,C," from kolonTblList; GetString is then asked for all but
            // the last character, which removes the trailing comma before ") VALUES" is added.
            kolonlar = "INSERT INTO " + tabloAdi + "("
            for (tempKolon in kolonTblList) {
                kolonlar = kolonlar + tempKolon + ','
            }
            kolonlar =
                GetString(kolonlar, 0, kolonlar.length - 1) + ") VALUES \n"
            // kolonlar stays as the fixed statement head, while newKolonlar collects the rows of
            // the current batch; the two are compared later to tell whether any rows are waiting.
            var newKolonlar = kolonlar
            var i = 0
            var sayac=0
            while (!qryBilgi.EOF()) {
                // Each row's KOLON text has '|' turned into ',' and is appended after VALUES with
                // a trailing comma.
                newKolonlar =
                    newKolonlar + qryBilgi.FieldByName("KOLON").AsString().replace("|", ",") + ","
                i++
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

                    // Her 100 kayıtta bir toplu INSERT çalıştırılır
                    if (i == 100) {
                        // When a batch fills, its trailing comma is cut and every quoted 'NULL'
                        // becomes the bare NULL keyword before the statement runs. The buffer then
                        // goes back to the head alone. With 250 rows, statements run at rows 100
                        // and 200, and the last 50 are written after the loop. Below API level 16
                        // this branch never runs, so all rows go into the single statement after
                        // the loop.
                        var tempQry = ""
                        tempQry =
                            tempQry + GetString(newKolonlar, 0, newKolonlar.length - 1)
                        tempQry = tempQry.replace("'NULL'", "NULL")
                        val aktarimYap = BtQuery()
                        aktarimYap.SQL.text = tempQry
                        aktarimYap.ExecSQL()
                        newKolonlar = kolonlar
                        i = 0
                    }
                }
                // topKayitSayisi counts across all tables of the reload, while sayac counts only
                // this table and feeds the "n/total" progress text next to RecordCount.
                topKayitSayisi=topKayitSayisi+1;
                sayac++;
                (appContext!! as BtAltForm).ProgressTextChange(TabloAciklama(tabloAdi)+"... \nKayıt Sayısı: "+sayac+"/"+qryBilgi.RecordCount());
                qryBilgi.Next()
            }
            // Rows left over from the last partial batch are trimmed and written here. If the row
            // count is an exact multiple of 100, for example 200, newKolonlar equals kolonlar and
            // no extra statement runs.
            if (newKolonlar != kolonlar) {
                newKolonlar = GetString(newKolonlar, 0, newKolonlar.length - 1)
                newKolonlar = newKolonlar.replace("'NULL'", "NULL")
            }
            if (newKolonlar != kolonlar) {
                val aktarimYap = BtQuery()
                aktarimYap.SQL.text = newKolonlar
                aktarimYap.ExecSQL()
            }


        }
    }

    /**
     * Maps a table name to its progress message; any name not listed comes back unchanged.
     */
    fun TabloAciklama(tabloAdi: String):String{
        when(tabloAdi){
            "TBLCARITIP"->return "Cari Tipleri Yükleniyor"
            "TBLCARISB"->return "Cariler Yükleniyor"
            "TBLSTOKTIP"->return "Stok Tipleri Yükleniyor"
            "TBLSTOKSB"->return "Stoklar Yükleniyor"
            "ZZ_PRG_VIEWMOBCARIRISKLERI"->return "Cari Limitleri Hesaplanıyor..."
            "TBLSTOKBARSB"->return "Stok Barkodları Yükleniyor"
            "TBLMENUSB"->return "Menüler Yükleniyor"
            "TBLMENUSB"->return "Stok Birimleri Yükleniyor"
            "TBLSUBELER"->return "Şubeler Yükleniyor"
            "TBLFATBELGENUMSB"->return "Evrak Numaraları Yükleniyor"
            "TBLNUMMAS"->return "Belge Numaraları Yükleniyor"
            "TBLKASASB"->return "Kasalar Yükleniyor"
            "TBLSTBAKIYE"->return "Stok Bakiyeleri Yükleniyor"
            "TBLBANKASB"->return "Bankalar Yükleniyor"
            "TBLBANKISLEM"->return "Banka İşlemleri Yükleniyor"
            "TBLBANKATAKSIT"->return "Banka Taksitleri Yükleniyor"
            "TBLPLASIYERSB"->return "Plasiyerler Yükleniyor"
            "TBLSTBAKIYE"->return "Stok Bakiyeleri Hesaplanıyor"
            "TBLKULLYETKI"->return "Kullanıcı Yetkileri Yükleniyor"
            "ATBLPROGPRMS"->return "Parametreler Yükleniyor"

            else -> return tabloAdi
        }
    }

   /**
    * Reads the reload list from the server's TBLMOBTABLENAME. An empty tabloAdi leaves out the
    * name filter, so every listed table is reloaded. A name missing from that table does nothing
    * at all: no local delete and no error.
    */
   fun InsertTablolar(tabloAdi: String) {
        var tabloAdiList = BtQuery();
        tabloAdiList.setBtUseWebServis(true)
        tabloAdiList.SQL.text = "SELECT TABLO_ADI,TABLO_SART FROM TBLMOBTABLENAME WHERE 1=1"

        if (!tabloAdi.equals("")) tabloAdiList.SQL
            .text = tabloAdiList.SQL.text + " AND TABLO_ADI = '" + tabloAdi + "'"

        tabloAdiList.Open()

        // Waits in 50 ms steps for the web-service result before reading it, as qrySorgu does.
        while (!tabloAdiList.getServiceCheck()) {
            Thread.sleep(50)
        }

        if (tabloAdiList.Found()) {
            if (tabloAdiList.Found()) {
                tabloAdiList.First()
                // Walks RecordCount rows from First. For each row, the TABLO_SART text goes
                // through SorguDuzenle and then has its single quotes doubled, so qrySorgu can put
                // it inside its EXEC string literal.
                var i = tabloAdiList.RecordCount()

                for (l in 0 until i) {
                    ParamOku(
                        tabloAdiList.FieldByName("TABLO_ADI").AsString(),
                        SorguDuzenle(tabloAdiList.FieldByName("TABLO_SART").AsString())
                            .replace("'", "''")
                    )
                    tabloAdiList.Next()
                }

            }
        }
    }
}
