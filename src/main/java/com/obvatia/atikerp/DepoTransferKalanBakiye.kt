/*
 * Lists a depot's remaining stock balances, lets the user pick items, writes the picked items to
 * the server and builds a document from them, then offers to print it. On create, a background
 * thread runs ZZ_PROC_DEPO_IADE_BAKIYE_KONTROL with first argument 1 and fills stokVeriler, and
 * the UI thread then binds the adapter and recomputes totals. The add button starts a second
 * thread that inserts one row per selected item, all tagged with mobGuid. On that same thread,
 * FaturaOlustur calls the procedure with 2 and that mobGuid, reads the document header and asks
 * whether to print. Every exit path returns to TerminalDepoTransfer when
 * DepoTransferBilgileri.sinifAdi is "Terminal", otherwise to MobDepoTransfer.
 */
package com.obvatia.atikerp

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.obvatia.BitekTools.BtAltForm
import com.obvatia.atikerp.adapters.DepoKalanBakiyeBilgileri
import com.obvatia.atikerp.adapters.DepoTransferKalanBakiyeAdapter
import com.obvatia.bitekmobil.BtMesEventListener
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.Sor
import com.obvatia.bitekmobil.appContext
import com.obvatia.bitekmobil.appInfo

class DepoTransferKalanBakiye : BtAltForm() {


    /**
     * Created once in onCreate. It is written into the MOB_GUID column of every inserted row and
     * passed as the last procedure argument in FaturaOlusturTask, which ties the two server calls
     * to the same batch.
     */
    var mobGuid: String = ""
    /**
     * This field and the ones below it are filled only from the header query in FaturaOlusturTask
     * and stay empty when nothing is found. belgeNo is what BelgeYazdirListener passes on to
     * yazdirA.
     */
    var belgeNo: String = ""
    var belgeTipi: String = ""
    var brutToplam: String = ""
    var genelToplam: String = ""
    var evrakNo: String = ""
    var plasiyer: String = ""
    var plasiyerAdi: String = ""
    var cariKodu: String = ""
    var cariAdi: String = ""
    var kdvTutar: String = ""
    var belgeAciklama: String = ""
    var mobUID: String = ""

    /**
     * Filled on a background thread and read on the UI thread. The adapter holds this same
     * ArrayList instance, and each item's stokSecim decides whether it is counted as selected and
     * inserted.
     */
    internal var stokVeriler = ArrayList<DepoKalanBakiyeBilgileri>()

    internal var  stokAdapter: DepoTransferKalanBakiyeAdapter? = null

    /**
     * Bound to txtVAra. Its text is the case-insensitive name filter that ListToplamFiyat applies
     * to the total quantity.
     */
    private var ustToplamFiyat: TextView? = null

    override
    fun onCreate(savedInstanceState: Bundle?) {

        CreateForm(this, R.layout.activity_depo_transfer_kalan_bakiye)

        super.onCreate(savedInstanceState, true,true)

        // A new GUID is made each time the activity is created, so a re-created screen starts a
        // new batch key.
        mobGuid = genUid()

        setTitle(141)

        appInfo.setControl( ImgBtnNavigation)

        appInfo.setControl( BtnListeyeEkle)

        appInfo.setControl( LblSube)
        LblSube!!.text= "SUBE : "+  appInfo.subeKodu
        appInfo.setControl( LblDepo)
        LblDepo!!.text= "DEPO : "+ DepoTransferBilgileri.depo

        ImgBtnNavigation!!.setOnClickListener(CikisClickListener())

        BtnListeyeEkle!!.setOnClickListener(ListeyeEkleClickListener())


        // Loading runs off the UI thread because the query waits in a sleep loop. The results come
        // back through runOnUiThread.
        Thread(GirisListOlusturTask()).start()

        // This assignment happens after the loader thread starts, yet it still comes first.
        // StokListesiGuncelleTask is posted to the UI thread, and the UI thread cannot run it
        // until this onCreate returns.
        ustToplamFiyat = findViewById(R.id.txtVAra)
        ustToplamFiyat!!.addTextChangedListener(object : TextWatcher {

            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }


            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                // Every keystroke in the filter triggers a full pass over stokVeriler.
                ListToplamFiyat()

            }
        })


    }

    internal inner class CikisClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            val mesEvent = CikisListener()
            Sor("Çıkış", "$title Kapatmak İstediğinize Emin Misiniz?", null, mesEvent)
        }


    }

    /**
     * On a Yes answer, the screen finishes and opens the transfer screen that sinifAdi selects.
     */
    internal inner class CikisListener : BtMesEventListener {
        override fun BtMesEvetClick() {
            if (DepoTransferBilgileri.sinifAdi == "Terminal") {
                val anaForm = Intent(appContext, TerminalDepoTransfer::class.java)
                finish()
                startActivity(anaForm)
            } else {
                val Gecis = Intent(appContext, MobDepoTransfer::class.java)
                finish()
                startActivity(Gecis)
            }



        }



    }

    internal inner class ListeyeEkleClickListener : View.OnClickListener {
        override fun onClick(v: View) {


                // The scan stops at the first selected item. An empty list leaves secilenVar
                // false, so only the toast appears.
                var secilenVar = false

                for(i in 0..stokVeriler.size-1)
                {
                    if(stokVeriler[i].stokSecim)
                    {
                        secilenVar = true
                        break
                    }
                }


                if (secilenVar) {
                    Thread(SecilenStoklariAktarTask()).start()
                } else {
                    ToastMessage("Ürün Seçilmeden İşlemde Bulunulamaz")
                }


        }
    }

    /**
     * Builds a single multi-row INSERT on a background thread, waits for it to finish and then
     * runs the document step.
     */
    internal inner class SecilenStoklariAktarTask : Runnable {
        override fun run() {
            runOnUiThread(AktarProgressStartTask())

            // With two selected items the text grows to "VALUES\n('A',2.0,...),\n('B',...)," and
            // the last comma is cut below. This relies on the caller's check that at least one
            // item is selected.
            var depoTransferSB = "VALUES"

            for (i in 0..stokVeriler.size - 1) {


                if (stokVeriler[i].stokSecim) {

                    // stokMiktar is parsed with toFloat, so "3" is written as 3.0, and text that
                    // is not a number throws on this thread. TARIH is the server date converted
                    // with style 126 and cut to 10 characters, in yyyy-mm-dd form.
                    depoTransferSB += "\n('" + sqlMetin(stokVeriler[i].stokKodu) + "'," + stokVeriler[i].stokMiktar.toFloat().toString() + ",'" + sqlMetin(DepoTransferBilgileri.plasiyer) +"',(SELECT CONVERT(VARCHAR(10), GETDATE(), 126)),'" + sqlMetin(mobGuid)+ "'),"

                }


            }

            // drop the trailing comma of the VALUES list
            depoTransferSB = depoTransferSB.substring(0, depoTransferSB.length - 1)

            val query: BtQuery = BtQuery()
            query.btUseWebServis = true
            query.SQL.text = "INSERT INTO TBLMOBDEPOPLASIYERCARI(STOK_KODU,GCMIK,PLASIYER_KODU,TARIH,MOB_GUID)\n" +
            depoTransferSB
            query.Open()

            // Blocks this thread, checking every 50 ms until the web service call reports
            // completion.
            while (!query.serviceCheck) {
                Thread.sleep(50)}




                // Runs on the current thread rather than a new one, so the document step starts
                // only after the insert has finished.
                FaturaOlustur()


            runOnUiThread(AktarProgressStopTask())


        }

    }



    /**
     * The belgeTipi and belgeNo arguments are not read here. The method shows a progress dialog,
     * then rebinds the navigation button to the print-close confirmation and stops the progress.
     */
    fun yazdirA(belgeTipi: String, belgeNo: String) {
        runOnUiThread(YazdirProgressStartTask())
        runOnUiThread {
            ImgBtnNavigation!!.setOnClickListener(YazdirKapatClickListener())
            ProgressStop()
        }
    }

    internal inner class YazdirProgressStartTask : Runnable {
        override fun run() {
            ProgressStart("Fiş Düzeni Hazırlanıyor..")

        }
    }


    internal inner class YazdirKapatClickListener : View.OnClickListener {
        override fun onClick(v: View) {

            Sor("Çıkış", "Yazdırma Ekranını Kapatmak İstediğinize Emin Misiniz?", null, YazdirKapatListener())




        }
    }

    /**
     * Uses the same return routing as CikisListener.
     */
    internal inner class YazdirKapatListener : BtMesEventListener {
        override fun BtMesEvetClick() {

            if (DepoTransferBilgileri.sinifAdi == "Terminal") {
                val anaForm = Intent(appContext, TerminalDepoTransfer::class.java)
                finish()
                startActivity(anaForm)
            } else {
                val Gecis = Intent(appContext, MobDepoTransfer::class.java)
                finish()
                startActivity(Gecis)
            }

        }


    }

    /**
     * Calls run() directly, so the task executes on the caller's thread, which here is the insert
     * thread.
     */
    fun FaturaOlustur() {
        FaturaOlusturTask().run()
    }

    internal inner class FaturaOlusturTask : Runnable {
        override fun run() {
            runOnUiThread(FaturaProgressStartTask())


            val fQuery: BtQuery = BtQuery()
            fQuery.btUseWebServis = true
            // Same procedure as the initial load, but with first argument 2 and the batch mobGuid
            // instead of an empty string.
            fQuery.SQL.text = "EXEC ZZ_PROC_DEPO_IADE_BAKIYE_KONTROL 2," + appInfo.AppUserID + ",'" + sqlMetin(DepoTransferBilgileri.sube) + "','" + sqlMetin(DepoTransferBilgileri.depo) + "','" + sqlMetin(DepoTransferBilgileri.plasiyer) +"','"+sqlMetin(mobGuid) + "'"
            fQuery.Open()


            while (!fQuery.serviceCheck) {
                Thread.sleep(50)
            }

            if (fQuery.Found()) {

                belgeNo = fQuery.FieldByName("BELGE_NO").AsString()

                        // A second request is sent with the returned document number after a
                        // comment marker. It is waited on before the header is read.
                        val btQueryZRP: BtQuery = BtQuery()

                        btQueryZRP.btUseWebServis = true

                        btQueryZRP.mode = -2

                        btQueryZRP.SQL.text = "/*belgetamamla*/" + belgeNo


                        btQueryZRP.Open()

                        while (!btQueryZRP.serviceCheck) {
                            Thread.sleep(50)
                        }

                val dQuery: BtQuery = BtQuery()
                dQuery.btUseWebServis = true
                // Reads the header by document number. The salesperson and account tables are
                // joined with LEFT JOIN, so their columns can come back empty.
                dQuery.SQL.text = "SELECT \n\t" +
                        "BELGE_NO,EVRAK_NO,CARI_KODU,PLASIYER_KODU,PLASIYER_ADI,CARI_ADI,GENEL_TOPLAM,BRUT_TOPLAM,BELGE_ACIKLAMA,KDV_TUTARI,EFATURA_GUID \n\t" +
                        "FROM \n\t" +
                        "TBLFATSB  FSB WITH(NOLOCK) LEFT JOIN TBLPLASIYERSB PSB WITH(NOLOCK) ON FSB.BELGE_PLASIYER_KODU=PSB.PLASIYER_KODU\n\t" +
                        "LEFT JOIN TBLCARISB CSB WITH(NOLOCK) ON CSB.REC_NO = FSB.CARI_KODU_RECID WHERE BELGE_NO = '" + sqlMetin(belgeNo) + "'"

                dQuery.Open()

                while (!dQuery.serviceCheck) {
                    Thread.sleep(50)
                }

                if (dQuery.Found()) {

                    belgeNo = dQuery.FieldByName("BELGE_NO").AsString()
                    // The document type is fixed at "101", the same value BelgeYazdirListener
                    // passes to yazdirA.
                    belgeTipi = "101"
                    evrakNo = dQuery.FieldByName("EVRAK_NO").AsString()
                    cariKodu = dQuery.FieldByName("CARI_KODU").AsString()
                    cariAdi = dQuery.FieldByName("CARI_ADI").AsString()
                    plasiyer = dQuery.FieldByName("PLASIYER_KODU").AsString()
                    genelToplam = dQuery.FieldByName("GENEL_TOPLAM").AsString()
                    brutToplam = dQuery.FieldByName("BRUT_TOPLAM").AsString()
                    mobUID = dQuery.FieldByName("EFATURA_GUID").AsString()
                    belgeAciklama = dQuery.FieldByName("BELGE_ACIKLAMA").AsString()
                    kdvTutar = dQuery.FieldByName("KDV_TUTARI").AsString()
                    plasiyerAdi = dQuery.FieldByName("PLASIYER_ADI").AsString()

                }


            }

            // The print question is asked even when the procedure returns no row. In that case
            // belgeNo keeps its earlier value, which is empty at first.
            Sor("Yazdırma Kontrol", "Belge Yazdırılsın Mı?", null, BelgeYazdirListener())
            runOnUiThread(FaturaProgressStopTask())

        }
    }

    internal inner class FaturaProgressStartTask : Runnable {
        override fun run() {
            ProgressStart("Lütfen Bekleyiniz...")

        }
    }

    /**
     * Yes goes on to yazdirA. No shows a completion toast and returns to the screen chosen by
     * sinifAdi.
     */
    internal inner class BelgeYazdirListener : BtMesEventListener {
        override fun BtMesEvetClick() {
            yazdirA("101", belgeNo)
        }

        override fun BtMesHayirClick() {

                ToastMessage("Aktarım Tamamlandı...")
                ProgressStop()

                if (DepoTransferBilgileri.sinifAdi == "Terminal") {
                    val gecis = Intent(appContext, TerminalDepoTransfer::class.java)
                    finish()
                    startActivity(gecis)
                } else {
                    val gecis = Intent(appContext, MobDepoTransfer::class.java)
                    finish()
                    startActivity(gecis)
                }

        }
    }

    internal inner class FaturaProgressStopTask : Runnable {
        override fun run() {
            ProgressStop()

        }
    }

    internal inner class GirisListOlusturTask : Runnable {
        override fun run() {
            runOnUiThread(GirisProgressStartTask())

            val query: BtQuery = BtQuery()

            // Cleared before reloading so that rows are never duplicated.
            stokVeriler.clear()

            query.btUseWebServis = true
            query.SQL.text = "EXEC ZZ_PROC_DEPO_IADE_BAKIYE_KONTROL 1," + appInfo.AppUserID + ",'" + sqlMetin(DepoTransferBilgileri.sube) + "','" + sqlMetin(DepoTransferBilgileri.depo) + "','" + sqlMetin(DepoTransferBilgileri.plasiyer)+"',''"
            query.Open()

            while (!query.serviceCheck) {
                    Thread.sleep(50)}


            if(query.Found())
            {

                if (query.Found()) {

                    query.First()

                    // Walks RecordCount rows from First using Next. Each item starts with
                    // stokSecim set to true, so the whole list begins selected.
                    val aktarListSQR = query.RecordCount()

                    for (k in 0..aktarListSQR - 1) {
                        val blgls = DepoKalanBakiyeBilgileri()

                        blgls.stokAdi = query.FieldByName("STOK_ADI").AsString()
                        blgls.stokKodu = query.FieldByName("STOK_KODU").AsString()
                        blgls.stokBirim = query.FieldByName("OLCU_BIRIMI_KODU").AsString()
                        // Quantity is read as a float and stored as text, for example 5 becomes
                        // "5.0", which is later parsed again with toFloat.
                        blgls.stokMiktar = query.FieldByName("GCMIK").AsFloat().toString()
                        blgls.stokSatisFiyat = query.FieldByName("FIYAT").AsFloat()
                        blgls.stokToplamFiyatMi = false
                        blgls.stokSecim = true


                        stokVeriler.add(blgls)
                        query.Next()

                    }

                }

                query.Close()

            }




            // Posted even when no row was found, so an empty list is still bound and the label
            // shows "Stok Bulunamadı".
            runOnUiThread(StokListesiGuncelleTask())

        }
    }

    internal inner class GirisProgressStartTask : Runnable {
        override fun run() {
            ProgressStart("Lütfen Bekleyiniz...")

        }
    }




    internal inner class StokListesiGuncelleTask : Runnable {
        override fun run() {



            stokAdapter = DepoTransferKalanBakiyeAdapter(this@DepoTransferKalanBakiye, stokVeriler)
            val bankaListesi = findViewById<ListView>(R.id.lvStokList)
            bankaListesi.adapter = stokAdapter

            ListToplamFiyat()

            ProgressStop()

        }
    }

    /**
     * Counts selected items across the whole list, but adds up quantities only for selected items
     * whose name matches the filter. It then sets the button background, the menu icon, the total
     * and the info label.
     */
    fun ListToplamFiyat()
    {


        ProgressStart("Lütfen Bekleyiniz...")

        var btnFlag = false

        var filterTxt = ""

        if(ustToplamFiyat!!.text.length>0)
        {
            filterTxt = ustToplamFiyat!!.text.toString()
        }

        var secilenSayisi = 0
        var toplamMiktar = 0f
        var tumunuSec = 0

        for(i in 0..stokVeriler.size-1)
        {

            var flag = false

            if(stokVeriler[i].stokSecim)
            {
                secilenSayisi++
                flag = true
                tumunuSec++
            }

            // An empty filter matches every item. Otherwise stokAdi must contain the filter text,
            // ignoring case.
            if(stokVeriler[i].stokAdi.contains(filterTxt,true) || filterTxt.length <1)
            {
                if(flag)
                {

                    toplamMiktar +=stokVeriler[i].stokMiktar.toFloat()


                    if(!btnFlag)
                    {
                        BtnSecPasif!!.background = resources.getDrawable(R.drawable.buy_button)
                        try{
                        // Any exception from the menu lookup is ignored, for example when AnaMenu
                        // is still null.
                        AnaMenu!!.findItem(R.id.action_sec).icon= resources.getDrawable(R.drawable.ic_check_pasif)}catch (ex:Exception){}
                        // Traces: with one item that is selected and matches, tumunuSec goes 1
                        // then 1, which gives comp_button. With three such items it goes 1, 2, 3,
                        // 4, which leaves buy_button.
                        tumunuSec = if(tumunuSec == 0) 2 else if(tumunuSec== stokVeriler.size) 1 else 2
                    }

                    btnFlag=true

                }

            }
        }

        // Zero means no item is selected anywhere in the list.
        if(tumunuSec==0)
            BtnSecPasif!!.background = resources.getDrawable(R.drawable.cevir_button)
        else
        {

            if(tumunuSec==1)
            {
                BtnSecPasif!!.background = resources.getDrawable(R.drawable.comp_button)
                try{
                    AnaMenu!!.findItem(R.id.action_sec).icon= resources.getDrawable(R.drawable.ic_check_selected)}catch (ex:Exception){}

            }
        }

        // The sum of the filtered, selected quantities is written in Float.toString form.
        TxtToplamMiktar!!.text = toplamMiktar.toString()


        if(stokVeriler.size<1)
            LblBilgi!!.text = "Stok Bulunamadı"
        else
        {
            if(secilenSayisi<1)
                LblBilgi!!.text = "Ürün Seçilmedi"
            else
                LblBilgi!!.text = secilenSayisi.toString()+" Adet Seçili "
        }

        ProgressStop()
    }


    internal inner class AktarProgressStartTask : Runnable {
        override fun run() {
            ProgressStart("Lütfen Bekleyiniz...")

        }
    }


    internal inner class AktarProgressStopTask : Runnable {
        override fun run() {
            ProgressStop()


        }
    }

    /**
     * Doubles single quotes, so O'NEIL becomes O''NEIL. It is applied to the quoted string values
     * built into the SQL text.
     */
    private fun sqlMetin(deger: String): String = deger.replace("'", "''")

    /**
     * Shared settings that this class only reads. sinifAdi picks the return screen, and sube, depo
     * and plasiyer are sent as query parameters.
     */
    object DepoTransferBilgileri {
        var sinifAdi: String = ""
        var sube: String = ""
        var depo: String = ""
        var plasiyer: String = ""
    }


}
