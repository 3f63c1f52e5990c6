/*
 * Runs a salesperson visit screen: a first tab lists earlier visits fetched from a web service,
 * and a second tab shows a question list. That list is either blank, for a new visit to a chosen
 * customer account, or filled with the stored answers of a listed visit. Every database call goes
 * through BtQuery with btUseWebServis set, runs on a worker thread and waits by polling
 * serviceCheck every 50 ms; list adapters and tab changes are posted through runOnUiThread.
 * Choosing a customer calls FormCariDoldur, which calls SoruListesiOlustur. Saving calls
 * ziyaretiAktar, which writes a header row, answer rows and uploaded images keyed by one random
 * MOB_UID and then restarts the activity. seciliCariKod, metinList2, resimCekmeVarMi and
 * sonSoruSira carry state from loading the questions to saving them.
 */
package com.obvatia.atikerp

import android.content.Intent
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListAdapter
import android.widget.ListView
import android.widget.TabHost
import android.widget.TextView

import com.obvatia.BitekTools.BitekBt
import com.obvatia.BitekTools.BtAltForm
import com.obvatia.BitekTools.BtDocument
import com.obvatia.BitekTools.BtEdit
import com.obvatia.BitekTools.barkodOkudum
import com.obvatia.atikerp.Libs.GetCariIsim
import com.obvatia.atikerp.Libs.recDoldur
import com.obvatia.atikerp.Libs.recDondur
import com.obvatia.atikerp.Libs.recKontrOl
import com.obvatia.atikerp.adapters.AnketBilgileri
import com.obvatia.atikerp.adapters.DenetciAnkerAdapter
import com.obvatia.atikerp.adapters.MetinBilgileri
import com.obvatia.atikerp.adapters.MetinSoruAdapter
import com.obvatia.bitekmobil.BitekBtEventListener
import com.obvatia.bitekmobil.BtEditEventListener
import com.obvatia.bitekmobil.BtMesEventListener
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.appContext
import com.obvatia.bitekmobil.appInfo
import com.obvatia.bitekmobil.BaglantiKontrol2
import com.obvatia.bitekmobil.BtMes
import com.obvatia.bitekmobil.GirisBilgi
import com.obvatia.bitekmobil.MonthString
import com.obvatia.bitekmobil.XeKadar
import com.obvatia.bitekmobil.BtDelimitter

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.UUID

/**
 * Activity built on BtAltForm; onCreate wires the tabs and listeners and starts loading the visit
 * list.
 */
class PlasiyerZiyaret : BtAltForm() {

    /**
     * Account code of the visit being entered or viewed. It is set from the CARI_KODU field's data
     * text in FormCariDoldur, or from a list item's cariAdi, which mevcutZiyaretleriGetir fills
     * with CARI_KODU. It is used, escaped, in every insert and in the ATBLBELGE lookups.
     */
    var seciliCariKod = ""
    /**
     * Questions in display order. SoruListesiOlustur replaces this with a new list and moves the
     * CEVAP_TIPI "5" question to the end, and ziyaretiAktar relies on that last position.
     */
    var metinList2 = arrayListOf<MetinBilgileri>()
    lateinit var metinAdapter2 : MetinSoruAdapter
    /**
     * Index of the tab last opened from code: 0 for the visit list, 1 for the questions.
     */
    var seciliTab = 0
    var ziyaretList = arrayListOf<AnketBilgileri>()
    private lateinit var ziyaretAdapter : DenetciAnkerAdapter
    /**
     * REC_NO of the listed visit being viewed, or "-1" while a new visit is being entered.
     */
    var seciliBelgeRecNo = "-1"
    /**
     * Set to true by SoruListesiOlustur once a question with CEVAP_TIPI "5" is loaded.
     * ziyaretiAktar then keeps the last question out of the bulk insert and stores image record
     * numbers as its answer.
     */
    var resimCekmeVarMi = false
    /**
     * Highest SIRA_NO already in ATBLBELGE for the current account. New images are numbered from
     * this value plus one, e.g. 7 gives 8 and 9 for two images.
     */
    var sonSoruSira = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_plasiyer_ziyaret)

        // Reads one program parameter to choose between the guide button and the SP_CARI_KOD
        // control; if no row comes back, the layout's own visibility stays.
        val query_config = BtQuery()
        query_config.btUseWebServis = true
        query_config.sql.text = "SELECT VALUE_STR FROM ATBLPROGPRMS WHERE PARAM = 'PLASIYER_ZIYARET_CARI_REHBER_AKTIF'"
        Thread(Runnable {
        query_config.Open()
        while (!query_config.serviceCheck) {
            Thread.sleep(50)
        }
        runOnUiThread(Runnable {
        if (query_config.Found()) {
            // The guide button is shown exactly when VALUE_STR equals "H", and SP_CARI_KOD takes
            // the opposite visibility, so only one of the two is offered. The hint of CARI_KODU
            // follows the guide button's state.
            findViewById<BitekBt>(R.id.BtnCari_KodRehber).btVisibleOzel = (query_config.FieldByName("VALUE_STR").AsString() == "H")
            findViewById<BitekBt>(R.id.SP_CARI_KOD).btVisibleOzel = !findViewById<BitekBt>(R.id.BtnCari_KodRehber).btVisibleOzel
            if (findViewById<BitekBt>(R.id.BtnCari_KodRehber).btVisibleOzel) {
                findViewById<BtEdit>(R.id.CARI_KODU).hint = "Cari Seçmek için QR Kod okutunuz..."
            } else {
                findViewById<BtEdit>(R.id.CARI_KODU).hint = "Cari Seçiniz..."
            }
        }
        })
        }).start()


        findViewById<TextView>(R.id.tvBilgi22).text = GirisBilgi()

        this.title = "Ziyaret Uygulaması"


        // setup() must run before tabs are added, since this TabHost is taken from the layout
        // rather than from a TabActivity.
        findViewById<TabHost>(R.id.tabHostPZ).setup()

        //Tab1
        val spec: TabHost.TabSpec =
            findViewById<TabHost>(R.id.tabHostPZ).newTabSpec("Ziyaret Listesi") //Tab acıklaması
        spec.setContent(R.id.CariHareket_PZ) //Tab layout
        spec.setIndicator("Ziyaret Listesi") //tabda gorunucek isim
        // The save button starts hidden; SoruListesiOlustur shows it only for a new visit.
        findViewById<Button>(R.id.btnKaydet).visibility = View.INVISIBLE
        findViewById<TabHost>(R.id.tabHostPZ).addTab(spec) //Tab ekle
        //Tab2
        val spec3: TabHost.TabSpec =
            findViewById<TabHost>(R.id.tabHostPZ).newTabSpec("Sorular") //Tab acıklaması
        spec3.setContent(R.id.SorularPZ) //Tab layout
        spec3.setIndicator("Sorular") //tabda gorunucek isim
        findViewById<TabHost>(R.id.tabHostPZ).addTab(spec3) //Tab ekle
        // Switching to tab 1 first is needed because currentTabView refers to the selected tab's
        // indicator. Hiding it and returning to tab 0 keeps the questions tab header out of sight
        // until a visit is opened or a customer is chosen.
        findViewById<TabHost>(R.id.tabHostPZ).currentTab = 1
        findViewById<TabHost>(R.id.tabHostPZ).currentTabView?.visibility = View.INVISIBLE
        findViewById<TabHost>(R.id.tabHostPZ).currentTab = 0



        findViewById<TabHost>(R.id.tabHostPZ).setOnTabChangedListener(object : TabHost.OnTabChangeListener{
            override fun onTabChanged(tabId: String) {

                // On the questions tab, the save area lvKaydet is shown and the list container
                // SoruListe_PZ is hidden; any other tab brings SoruListe_PZ back. linearLayout4 is
                // hidden in both cases.
                if (findViewById<TabHost>(R.id.tabHostPZ).currentTab == 1) {
                    findViewById<LinearLayout>(R.id.lvKaydet).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.linearLayout4).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.SoruListe_PZ).visibility = View.GONE
                } else {
                    findViewById<LinearLayout>(R.id.SoruListe_PZ).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.lvKaydet).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.linearLayout4).visibility = View.GONE
                }
            }
        })


        findViewById<BtEdit>(R.id.CARI_KODU).setBtEditEventListener(object : BtEditEventListener {
            override fun BtAfterChange() {
                // barkodOkudum is a shared flag. The lookup runs only when it is set, and it is
                // cleared afterwards so later edits of the field do not repeat the lookup.
                if (barkodOkudum) {
                    FormCariDoldur()
                    barkodOkudum = false
                }
            }

        })


        findViewById<BitekBt>(R.id.BtnCari_KodRehber).setBitekBtEventListener(object : BitekBtEventListener {
            override fun BtAfterGuide()
            {
                // A pick from the guide goes through the same lookup: the field's data text is
                // resolved to an account.
                FormCariDoldur()

            }

        })


        //Listeyi hazırla
        mevcutZiyaretleriGetir()

        // Saving always creates a new visit; ziyaretiAktar does not read seciliBelgeRecNo.
        findViewById<Button>(R.id.btnKaydet).setOnClickListener { ziyaretiAktar() }

        //seçili ziyareti tekrar dolduruyor.
        findViewById<ListView>(R.id.lvCariHareket_PZ).setOnItemClickListener { parent, view, position, id ->
            this.runOnUiThread( Runnable {
                // position indexes ziyaretList directly, which holds because the adapter was built
                // from that same list. The stored visit is opened with its REC_NO, so
                // SoruListesiOlustur fills in the saved answers and hides the save button.
                seciliBelgeRecNo = ziyaretList[position].anketRecNo
                seciliCariKod = ziyaretList[position].cariAdi
                SoruListesiOlustur(ziyaretList[position].anketRecNo)
                findViewById<TabHost>(R.id.tabHostPZ).currentTab = 1
                findViewById<TabHost>(R.id.tabHostPZ).currentTabView?.visibility = View.VISIBLE
                seciliTab = 1
            })

        }

    }

    /**
     * Process-wide holder of three strings, each starting empty; as an object, it has one instance
     * shared by every PlasiyerZiyaret.
     */
    object GlobalZiyaretCari {
        var globalZiyaretCariKodu: String = ""
        var globalZiyaretCariRecKodu: String = ""
        var globalZiyaretCariAdi: String = ""
    }


    /**
     * Doubles single quotes so a value can sit inside a quoted SQL literal, e.g. a'b becomes a''b.
     */
    private fun sqlMetin(deger: String): String
    {
        return deger.replace("'", "''")
    }


    private fun ziyaretiAktar()
    {
        // Without a working connection, the user gets a message and the form closes on
        // confirmation, so nothing is written.
        if (!BaglantiKontrol2()) {
            // Sunucu Bağlantısı Yok.
            BtMes("İnternet bağlantısı bulunamadı veya \nUzak sunucunuz ile bağlantı kurulamadı!", null, null, object : BtMesEventListener {
                override fun BtMesTamamClick()
                {
                    finish()
                }
            })

        } else {

            // MOB_UID ties the header, every answer row and every uploaded image to one save. The
            // header insert gives back no REC_NO, so the code finds the header again by this
            // value.
            var mobUID = ""
            val ziyaretSBInsert = BtQuery()
            // Date part of device local time in yyyy-MM-dd form, used for the header and every
            // answer row so that all of them carry the same TARIH.
            val timeStamp = SimpleDateFormat("yyyy-MM-dd")
            val c = Calendar.getInstance()
            val dt = c.time
            val localTarih = timeStamp.format(dt.time)
            Thread(Runnable {

                ProgressStart("Kayıt Yapılıyor...")
                mobUID = UUID.randomUUID().toString()
                // recDondur() and recDoldur() sit in the same leading position of the column list
                // and the value list; they must stay paired for columns and values to line up.
                ziyaretSBInsert.sql.text = "INSERT INTO ZZ_PLASIYERZIYARETSB (" + recDondur() + " TARIH, PROGRAM_KULLANICI_NO, PLASIYER_KODU , CARI_KODU, MOB_UID) " +
                        "VALUES  (" + recDoldur() + " '" + localTarih + "'," + appInfo.appUserID + ", '" + appInfo.userSettings.rec_PLASIYER_KODU + "', '" + sqlMetin(seciliCariKod) + "', '" + mobUID + "' )"
                ziyaretSBInsert.btUseWebServis = true
                ziyaretSBInsert.Open()
                while (!ziyaretSBInsert.serviceCheck) {
                    Thread.sleep(50)
                }

                val selectZiyaret = BtQuery()
                // Re-reads the new header by its unique MOB_UID to get its REC_NO. If no row comes
                // back, rec_no stays 0 and the answer rows point at 0.
                selectZiyaret.sql.text = "SELECT REC_NO FROM ZZ_PLASIYERZIYARETSB WHERE MOB_UID = '" + mobUID + "' "
                selectZiyaret.btUseWebServis = true
                selectZiyaret.Open()
                while (!selectZiyaret.serviceCheck) {
                    Thread.sleep(50)
                }
                var rec_no = 0
                if (selectZiyaret.Found()) {
                    rec_no = selectZiyaret.FieldByName("REC_NO").AsInteger()
                }


                val ziyaretHRInsert = BtQuery()

                var query_ziyaretHR = "INSERT INTO ZZ_PLASIYERZIYARETHR (" + recDondur() + " ZIYARETSB_RECNO ,TARIH, PROGRAM_KULLANICI_NO, PLASIYER_KODU , CARI_KODU, SORU_RECNO, CEVAP, MOB_UID) VALUES  "
                // When an image question is present it is the last element, so it is left out here
                // and written on its own below; e.g. 6 questions give 5 rows in this statement.
                var soruListesiBoyut = if(resimCekmeVarMi) metinList2.size -1 else metinList2.size
                for (i in 0 until soruListesiBoyut) {
                    // Every row ends with a comma so that all rows go into one INSERT with several
                    // VALUES groups; the answer text is escaped with sqlMetin.
                    query_ziyaretHR += " \n(" + recDoldur() + " "+rec_no+",'" + localTarih + "'," + appInfo.appUserID + ", '" + appInfo.userSettings.rec_PLASIYER_KODU + "', '" + sqlMetin(seciliCariKod) + "', " + metinList2[i].soruRec + " , '" + sqlMetin(metinList2[i].soruCevap) +"', '"+mobUID+"' ),"
                }
                // Drops the trailing comma left by the loop before the statement is sent.
                ziyaretHRInsert.sql.text = query_ziyaretHR.substring(0, query_ziyaretHR.length - 1)
                ziyaretHRInsert.btUseWebServis = true
                ziyaretHRInsert.Open()
                while (!ziyaretHRInsert.serviceCheck) {
                    Thread.sleep(50)
                }



                if(resimCekmeVarMi)
                {


                    // The last question's row is written only when at least one image was added in
                    // the bdSoruAdapter document view.
                    if(findViewById<BtDocument>(R.id.bdSoruAdapter).imageList.size > 0)
                    {
                        println("imgList "+ findViewById<BtDocument>(R.id.bdSoruAdapter).imageList.size)

                        val ziyaretHRInsertEklendi = BtQuery()

                        var query_ziyaretHREklenen = "INSERT INTO ZZ_PLASIYERZIYARETHR (" + recDondur() + " ZIYARETSB_RECNO ,TARIH, PROGRAM_KULLANICI_NO, PLASIYER_KODU , CARI_KODU, SORU_RECNO, CEVAP, MOB_UID) VALUES  "
                        // Same column layout as the bulk insert, for the last question only, with
                        // an empty CEVAP that the UPDATE below fills with image record numbers.
                        query_ziyaretHREklenen += " \n(" + recDoldur() + " "+rec_no+",'" + localTarih + "'," + appInfo.appUserID + ", '" + appInfo.userSettings.rec_PLASIYER_KODU + "', '" + sqlMetin(seciliCariKod) + "', " + metinList2.get(metinList2.size -1).soruRec + " , '" + "" +"', '"+mobUID+"' )"

                        ziyaretHRInsertEklendi.sql.text = query_ziyaretHREklenen
                        ziyaretHRInsertEklendi.btUseWebServis = true
                        ziyaretHRInsertEklendi.Open()
                        while (!ziyaretHRInsertEklendi.serviceCheck) {
                            Thread.sleep(50)
                        }

                        println("girdik1")
                        var recIdList : String = ""
                        var resimHatasi = false
                        findViewById<BtDocument>(R.id.bdSoruAdapter).imageList.forEachIndexed { index, bitmap ->
                            println("girdik")
                            try {
                                val attachInsert = BtQuery()
                                attachInsert.btUseWebServis = true
                                attachInsert.decrypted = true
                                attachInsert.soapMethod = true
                                // ZZ_IMG is called once per image with these arguments: the
                                // account code as key, the table name, the branch code, the
                                // sequence sonSoruSira+index+1, a file name built from account and
                                // sequence, the MOB_UID, and the text from SQLText(index) prefixed
                                // with 0x. With sonSoruSira 7, the second image (index 1) gets
                                // sequence 9 and the name <account>_9.jpg.
                                attachInsert.sql.text = "EXEC ZZ_IMG '" + sqlMetin(seciliCariKod) + "','ZZ_PLASIYERZIYARETHR' ," + appInfo.appSube_Kodu + " ," + (sonSoruSira+index+1) + " ,'" + sqlMetin(seciliCariKod) + "_" + (sonSoruSira+index+1) + ".jpg','"+mobUID+"','0x" + findViewById<BtDocument>(R.id.bdSoruAdapter).SQLText(index) + "','AtikERP_" + appInfo.appUserName + "' ," + appInfo.appUserID + " ,'" + appInfo.versiyon + "' "
                                attachInsert.Open()
                                while (!attachInsert.serviceCheck) {
                                    Thread.sleep(50)
                                }
                                if(attachInsert.Found())
                                {
                                    // Each returned KAYIT_REC_NO is kept as "(n);", e.g. 12 and 15
                                    // give "(12);(15);".
                                    recIdList += "(${attachInsert.FieldByName("KAYIT_REC_NO").AsString()});"
                                    println("KAYIT_REC_NO ${attachInsert.FieldByName("KAYIT_REC_NO").AsString()}")
                                }
                            } catch (ex: Exception) {
                                // A failing image sets the flag, but the loop goes on with the
                                // rest, so later images are still sent.
                                resimHatasi = true
                            }

                        }
                        if (resimHatasi) ToastMessage("Bazı resimler kaydedilemedi!")

                        if(recIdList.length > 0 )
                        {
                            // Removing the last ';' turns "(12);(15);" into "(12);(15)". That
                            // string becomes the CEVAP of the last question's row for this
                            // MOB_UID, and SoruListesiOlustur parses the same format back.
                            val recIdStrSQL = recIdList.substring(0, recIdList.length -1 )
                            val updt = BtQuery()
                            updt.btUseWebServis = true
                            updt.sql.text ="UPDATE ZZ_PLASIYERZIYARETHR SET CEVAP = '${recIdStrSQL}' WHERE MOB_UID = '${mobUID}' AND SORU_RECNO = ${metinList2.get(metinList2.size - 1).soruRec}"
                            updt.Open()

                            while (!updt.serviceCheck) {
                                Thread.sleep(50)
                            }

                        }

                    }

                }


                // Restarting the activity with a fresh Intent reloads the visit list and gives a
                // new instance whose fields hold their initial values. finish() comes first so the
                // old instance is closed.
                ProgressStop()
                val openForm =
                    Intent(appContext, com.obvatia.atikerp.PlasiyerZiyaret::class.java)
                finish()
                startActivity(openForm)

            }).start()

        }
    }

    private fun FormCariDoldur()
    {
        // GetCariIsim turns the typed or scanned code into an account name; an empty result counts
        // as not found and clears the field.
        val localCariAdi =  GetCariIsim(findViewById<BtEdit>(R.id.CARI_KODU).BtDataText())
        if (localCariAdi.length > 0) {
            // The code is read before setText replaces the field's text with the name.
            seciliCariKod = findViewById<BtEdit>(R.id.CARI_KODU).BtDataText()
            findViewById<BtEdit>(R.id.CARI_KODU).setText(localCariAdi)
            // A customer pick always starts a new visit, so the list record number is reset and
            // the questions load without stored answers.
            seciliBelgeRecNo = "-1"
            SoruListesiOlustur()
            // Same hide-the-questions-tab-header sequence as in onCreate; SoruListesiOlustur shows
            // the header again once its questions are ready.
            findViewById<TabHost>(R.id.tabHostPZ).currentTab = 1
            findViewById<TabHost>(R.id.tabHostPZ).currentTabView?.visibility = View.INVISIBLE
            findViewById<TabHost>(R.id.tabHostPZ).currentTab = 0
            seciliTab = 0
        } else {
            findViewById<BtEdit>(R.id.CARI_KODU).setText("")
            ToastMessage("Cari Bulunamadı!")
        }

    }

    /**
     * Builds the question list on a worker thread. recNo "-1" means a new, editable visit. Any
     * other value is a header REC_NO whose answers and images are loaded, and whose save and
     * document controls are hidden.
     */
    fun SoruListesiOlustur( recNo : String = "-1")
    {
        if(findViewById<BtDocument>(R.id.bdSoruAdapter).imageList.size > 0) findViewById<BtDocument>(R.id.bdSoruAdapter).Clear()
        Thread(Runnable {
            println("recNox "+recNo)

            val soru_SIRA = BtQuery()
            soru_SIRA.btUseWebServis = true
            // Finds the highest SIRA_NO already stored in ATBLBELGE for this account; when none
            // exists, sonSoruSira keeps its previous value.
            soru_SIRA.sql.text = "SELECT TOP 1 SIRA_NO FROM ATBLBELGE WHERE BAGLI_KEYVALUE = '"+sqlMetin(seciliCariKod)+"' ORDER BY SIRA_NO DESC"
            soru_SIRA.Open()
            while (!soru_SIRA.serviceCheck) {
                Thread.sleep(50)
            }
            if(soru_SIRA.Found())
            {
                sonSoruSira =soru_SIRA.FieldByName("SIRA_NO").AsInteger()
            }

            ProgressStart("Kayıt Açılıyor...")

            // A new list object, not clear(), so the adapter still attached holds the old list
            // until the new adapter is set on the UI thread.
            metinList2 = arrayListOf()
            var resimSorusu : MetinBilgileri? = null

            val query = BtQuery()
            // Only questions with HAZIR_MI = '1' are offered. No ORDER BY is given, so the order
            // is the one the service returns.
            query.sql.text = "SELECT REC_NO,SIRA, SORU_ACIKLAMA, CEVAP_TIPI, CEVAP_SECENEK, ITEMS, SORU_CEVAP FROM ZZ_PLASIYERZIYARETSORUSB WHERE HAZIR_MI = '1'"
            query.btUseWebServis = true
            query.Open()
            while (!query.serviceCheck) {
                Thread.sleep(50)
            }
            if (query.Found())
            {
                query.First()
                val recCount = query.RecordCount()
                for (j in 0 until recCount)
                {
                    val sorularObj = MetinBilgileri()
                    var gelenCevap = ""
                    // For a stored visit, each question costs one more round trip to fetch its
                    // CEVAP; a question without a stored row keeps an empty answer.
                    if(recNo != "-1")
                    {

                        val gelenSoru_Hareket = BtQuery()
                        gelenSoru_Hareket.sql.text = " SELECT CEVAP FROM ZZ_PLASIYERZIYARETHR WHERE ZIYARETSB_RECNO = "+recNo+" AND SORU_RECNO = "+query.FieldByName("REC_NO").AsString()
                        gelenSoru_Hareket.btUseWebServis = true
                        gelenSoru_Hareket.Open()
                        while (!gelenSoru_Hareket.serviceCheck) {
                            Thread.sleep(50)
                        }
                        if(gelenSoru_Hareket.Found())
                        {
                            gelenCevap = gelenSoru_Hareket.FieldByName("CEVAP").AsString()
                        }

                    }
                    sorularObj.sira = query.FieldByName("SIRA").AsString()
                    sorularObj.metinAciklama = query.FieldByName("SORU_ACIKLAMA").AsString()
                    sorularObj.soruSekli = query.FieldByName("CEVAP_TIPI").AsString()
                    sorularObj.soruCevap = gelenCevap
                    // "Cevap Seçiniz;" is prepended as the first entry of the semicolon-separated
                    // option lists.
                    sorularObj.ozelTanim = "Cevap Seçiniz;" + query.FieldByName("CEVAP_SECENEK").AsString()
                    sorularObj.soruComboItems = "Cevap Seçiniz;" + query.FieldByName("ITEMS").AsString()
                    sorularObj.soruRec = query.FieldByName("REC_NO").AsString()

                    // If several questions have CEVAP_TIPI "5", the last one read is the one moved
                    // to the end.
                    if(sorularObj.soruSekli=="5")
                    {
                        resimCekmeVarMi = true
                        resimSorusu = sorularObj
                    }

                    metinList2.add(sorularObj)
                    query.Next()
                }
            }
            // Moving it to the end is what lets ziyaretiAktar treat the last element of metinList2
            // as that question.
            resimSorusu?.let { metinList2.remove(it); metinList2.add(it) }
            if(resimCekmeVarMi && recNo!="-1")
            {
                if(findViewById<BtDocument>(R.id.bdSoruAdapter).imageList.size > 0) findViewById<BtDocument>(R.id.bdSoruAdapter).Clear()
                // Turns the stored answer "(12);(15)" into "12,15" for the IN list, so the saved
                // images are read back from ATBLBELGE.
                var resimRecleri : String = metinList2[metinList2.size-1].soruCevap
                resimRecleri = resimRecleri.replace("(","").replace(")","").replace(";",",")
                println("resimRecleri "+ resimRecleri)
                val recResim = BtQuery()
                recResim.btUseWebServis = true
                recResim.sql.text = "SELECT BELGE_DOSYA FROM ATBLBELGE WHERE REC_NO IN ("+resimRecleri+")"
                recResim.Open()
                while (!recResim.serviceCheck) {
                    Thread.sleep(50)
                }

                runOnUiThread(Runnable {
                    if(recResim.Found())
                    {
                        recResim.First()
                        val recCount = recResim.RecordCount()
                        for (i2 in 0 until recCount)
                        {
                            // Each BELGE_DOSYA value is handed to AddImage in the order the
                            // service returns.
                            findViewById<BtDocument>(R.id.bdSoruAdapter).AddImage(recResim.FieldByName("BELGE_DOSYA").AsString())
                            recResim.Next()
                        }
                    }

                })

            }

            this.runOnUiThread( Runnable {
                metinAdapter2 = MetinSoruAdapter(this, metinList2)
                findViewById<ListView>(R.id.lvSorular_PZ).adapter = metinAdapter2
                // The list gets a fixed height covering all its rows. This is computed after the
                // adapter is set because the measurement reads the adapter.
                findViewById<ListView>(R.id.lvSorular_PZ).layoutParams =
                    setListViewHeightBasedOnChildren(findViewById<ListView>(R.id.lvSorular_PZ))

                findViewById<TextView>(R.id.tvCariAdiZiyaret).text = GetCariIsim(seciliCariKod)

                // Saving is only offered for a new visit; a stored visit is read-only here.
                if(recNo != "-1")
                {
                    findViewById<Button>(R.id.btnKaydet).visibility = View.GONE
                } else
                    {
                        findViewById<Button>(R.id.btnKaydet).visibility= View.VISIBLE
                    }

                if(resimCekmeVarMi)
                {
                    findViewById<BtDocument>(R.id.bdSoruAdapter).visibility = View.VISIBLE
                    if(recNo!="-1")
                    {
                        println("gizleme")
                        // In a stored visit, the document's info, add and delete controls are
                        // hidden so its images cannot be changed from this screen.
                        findViewById<BtDocument>(R.id.bdSoruAdapter).ivInfo!!.visibility = View.INVISIBLE
                        findViewById<BtDocument>(R.id.bdSoruAdapter).btnAdd!!.visibility = View.INVISIBLE
                        findViewById<BtDocument>(R.id.bdSoruAdapter).btnDel!!.visibility = View.INVISIBLE
                    }
                }

                findViewById<LinearLayout>(R.id.SoruListe_PZ).visibility = View.GONE
                findViewById<TabHost>(R.id.tabHostPZ).currentTab = 1
                findViewById<TabHost>(R.id.tabHostPZ).currentTabView?.visibility = View.VISIBLE
                seciliTab = 1
            })

            ProgressStop()
        }).start()
    }

    /**
     * Fills ziyaretList. The default "-1" lists visits whose PROGRAM_KULLANICI_NO is the user ID
     * or whose PLASIYER_KODU is the user's code; any other value selects one REC_NO. The list is
     * cleared on the calling thread before the query starts.
     */
    fun mevcutZiyaretleriGetir(recNo : String = "-1")
    {
        ziyaretList.clear()
        val query = BtQuery()
        if(recNo == "-1")
        {
            query.sql.text =
                " SELECT * FROM ZZ_MOBPLASIYERZIYARET WHERE PROGRAM_KULLANICI_NO = " + appInfo.appUserID + " OR PLASIYER_KODU = '" + appInfo.userSettings.rec_PLASIYER_KODU +"'"
        } else {
            query.sql.text =
                " SELECT * FROM ZZ_MOBPLASIYERZIYARET WHERE  REC_NO = " + recNo
        }
        query.btUseWebServis = true
        Thread(Runnable {
        query.Open()
        while (!query.serviceCheck) {
            Thread.sleep(50)
        }
        if (query.Found())
        {
            if (query.Found())
            {
                query.First()
                val recordCount = query.RecordCount()
                for (i1 in 0 until recordCount)
                {
                    var tarih = ""
                    // TARIH is cut at "T", split on '-', and shown on three lines: the day, the
                    // first three characters of MonthString(month - 1), and the year. A month part
                    // of "03" calls MonthString(2).
                    tarih = "${BtDelimitter(
                        XeKadar(query.FieldByName("TARIH").AsString(), "T"),
                        '-'
                    )[2]}\n" + "${
                        MonthString(
                            Integer.parseInt(
                                BtDelimitter(
                                    XeKadar(query.FieldByName("TARIH").AsString(), "T"),
                                    '-'
                                )[1]
                            ) - 1
                        ).substring(0, 3)
                    }" + "\n${BtDelimitter(XeKadar(query.FieldByName("TARIH").AsString(),"T"),'-')[0]}"
                    val anketObj = AnketBilgileri()
                    anketObj.tarih = tarih
                    // anketAdi gets the account name and cariAdi gets the account code; the item
                    // click reads cariAdi as the code.
                    anketObj.anketAdi = query.FieldByName("CARI_ADI").AsString()
                    anketObj.cariAdi = query.FieldByName("CARI_KODU").AsString()
                    anketObj.anketAciklama = query.FieldByName("ACIKLAMA").AsString()
                    anketObj.anketRecNo = query.FieldByName("REC_NO").AsString()
                    ziyaretList.add(anketObj)
                    query.Next()
                }
            }
        }
        runOnUiThread(Runnable {
        // A new adapter is built over the filled list; with no rows, only the empty-list text is
        // made visible.
        if (ziyaretList.size > 0)
        {
            findViewById<TextView>(R.id.tvKayitBulunamadi2_PZ).visibility = View.GONE
            findViewById<ListView>(R.id.lvCariHareket_PZ).visibility = View.VISIBLE
            ziyaretAdapter =
                com.obvatia.atikerp.adapters.DenetciAnkerAdapter(
                    this,
                    ziyaretList
                )
            findViewById<ListView>(R.id.lvCariHareket_PZ).adapter = ziyaretAdapter
        } else {
            findViewById<TextView>(R.id.tvKayitBulunamadi2_PZ).visibility= View.VISIBLE
        }
        })
        }).start()
    }

    /**
     * Returns layout params sized to all rows plus dividers, with the full screen width in pixels;
     * the caller must assign them to the list.
     */
    fun setListViewHeightBasedOnChildren(myListView: ListView): LinearLayout.LayoutParams {
        val myListAdapter: ListAdapter = myListView.adapter
        var totalHeight = 0
        val adapterCount: Int = myListAdapter.count
        for (size in 0 until adapterCount) {
            val listItem: View = myListAdapter.getView(size, null, findViewById<ListView>(R.id.lvSorular_PZ))
            // measure(0, 0) passes UNSPECIFIED for both dimensions, so each row reports its
            // natural height. Rows are created fresh, with no convertView.
            listItem.measure(0, 0)
            totalHeight += listItem.measuredHeight
        }
        val displayMetrics = DisplayMetrics()
        this.windowManager.defaultDisplay.getMetrics(displayMetrics)
        val width = displayMetrics.widthPixels
        // Height is the sum of the row heights plus one divider between each pair, e.g. three rows
        // of 100 px with a 2 px divider give 304.
        val height= totalHeight + myListView.dividerHeight * (myListAdapter.count - 1)
        return LinearLayout.LayoutParams(
            width,
            height
        )
    }
}
