/*
 * Assigns surveys to a salesperson for a customer: a grid lists existing assignments, a combo is
 * filled from ZZ_TBLANKETSB, and customer and salesperson are picked through CariRehberList. The
 * picker hands its choice back through GlobalCariDenetBilgileri, which a worker thread polls until
 * the name is non-empty, and the rehberSirasi counter stops stale waits. Saving reads the form,
 * inserts one row or one row per loaded survey through AnketKayit, and then reloads the grid.
 * Double-clicking a row loads it into the form and stores its REC_NO in seciliRecNo, which delete
 * uses. Database calls run on worker threads and poll getServiceCheck every 50 ms until it returns
 * true.
 */
package com.obvatia.atikerp

import android.content.Intent
import android.os.Bundle
import com.obvatia.BitekTools.BitekBt
import com.obvatia.BitekTools.BtAltForm
import com.obvatia.BitekTools.BtComboBox
import com.obvatia.BitekTools.BtEdit
import com.obvatia.BitekTools.BtGrid
import com.obvatia.BitekTools.BtLabel
import com.obvatia.BitekTools.BtPanel
import com.obvatia.bitekmobil.BitekBtEventListener
import com.obvatia.bitekmobil.BtGridEventListener
import com.obvatia.bitekmobil.BtMesEventListener
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.BtDelimitter
import com.obvatia.bitekmobil.GirisBilgi
import com.obvatia.bitekmobil.Sor
import com.obvatia.bitekmobil.XeKadar
import com.obvatia.bitekmobil.appInfo
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

class PlasiyerDenetlemeAtama : BtAltForm() {

    /**
     * Shared slot filled by the picker screen; the waiting threads treat an empty
     * globalCariDenetAdi as nothing picked yet, and they reset both code and name to empty after
     * copying them into the form.
     */
    object GlobalCariDenetBilgileri {
        var globalCariDenetKodu: String = ""
        var globalCariDenetAdi: String = ""
        var globalCariDenetRecNo: String = ""
    }

    /**
     * REC_NO of the row loaded by a grid double-click, with 0 meaning no row; the delete statement
     * is built from it, and save and new-record reset it to 0.
     */
    var seciliRecNo: Int = 0
    var anketKodu: String = ""
    var cariKodu: String = ""
    var plasiyerKodu: String = ""
    var anketTarih: String = ""
    var atamaAciklama: String = ""
    /**
     * Pipe-separated display list that starts with the "Tümü" entry; comboEx holds the matching
     * values and starts with "-1", so picking "Tümü" gives "-1", which AnketKayit reads as all
     * surveys. comboExDizi holds only the survey REC_NOs, with no sentinel, at indexes 0 to
     * anketSayisi-1.
     */
    private var comboItem: String = "Tümü"
    private var comboEx: String = "-1"
    private var comboExDizi: ArrayList<String> = ArrayList()

    /**
     * Query column names and header captions matched by position; visibleList is passed as the
     * invisible list, so REC_NO is hidden on screen but still available to the double-click
     * handler.
     */
    private var sahaBaslikSorgu = arrayListOf<String>("PLASIYER_ADI", "CARI_ADI", "ANKET_ADI", "TARIH", "REC_NO")
    private var sahaBaslikText = arrayListOf<String>("Plasiyer", "Cari", "Anket", "Tarih", "Rec")
    private var visibleList = arrayListOf<String>("REC_NO")
    private var anketSayisi: Int = 0
    /**
     * Picker generation: each picker call increments it and keeps its own copy, and onDestroy
     * increments it, so any older waiting thread sees a mismatch and gives up. Volatile so the
     * polling threads see writes made on the main thread.
     */
    @Volatile private var rehberSirasi: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_plasiyer_denetleme_atama)
        setTitle("Plasiyere Anket Atama")

        findViewById<BtEdit>(R.id.TARIH).setDateWithType(0)
        var lblBilgi: BtLabel = findViewById<BtLabel>(R.id.lblBilgi)
        lblBilgi.setText(GirisBilgi())

        GridDoldur()
        // The double-click handler passes getClickedCellText to GridSecimDoldur, which parses it
        // as an integer REC_NO, so the click column set here must hold that number.
        findViewById<BtGrid>(R.id.GrdPlasiyerAnketAtama).setClickCellBaslik("REC_NO")
        var gesti: BtGrid = findViewById<BtGrid>(R.id.GrdPlasiyerAnketAtama)
        gesti.setBtGridEventListener(object : BtGridEventListener{
            override fun BtAfterDblClick() {
                GridSecimDoldur(findViewById<BtGrid>(R.id.GrdPlasiyerAnketAtama).getClickedCellText())
            }
        })

        findViewById<BitekBt>(R.id.BtnCARI_KODURehber).setOnClickListener {
            FormCariDoldur()
        }
        findViewById<BitekBt>(R.id.BtnRehPlasiyerKodu).setOnClickListener {
            // The salesperson picker opens only once a customer code is present.
            if (findViewById<BtEdit>(R.id.CARI_KODU).NotIsNull()){
                FormPlasiyerDoldur()
            }
            else{
                ToastMessage("Lütfen Anket Yapılacak Plasiyeri Seçiniz...")
            }
        }

        // Run once per creation, because AnketKoduDoldur appends to comboItem, comboEx and
        // comboExDizi, and a second run would duplicate every survey.
        AnketKoduDoldur()

        findViewById<BitekBt>(R.id.BtnBelgeyeGiris).setBitekBtEventListener(object : BitekBtEventListener {

            override fun BtBeforePost() {
                // The fields are read on a worker thread. Survey, customer and salesperson must be
                // non-empty, while date and description may be empty. AnketKayit blocks this
                // thread until the insert is done, so the grid reload that follows sees the new
                // rows.
                Thread {
                    anketKodu = findViewById<BtComboBox>(R.id.ANKET_KODU).BtDataText()
                    cariKodu = findViewById<BtEdit>(R.id.CARI_KODU).BtDataText()
                    plasiyerKodu = findViewById<BtEdit>(R.id.PLASIYER_KODU).BtDataText()
                    anketTarih = findViewById<BtEdit>(R.id.TARIH).BtDataText()
                    atamaAciklama = findViewById<BtEdit>(R.id.ACIKLAMA).BtDataText()

                    if (anketKodu.length != 0 && cariKodu.length != 0 && plasiyerKodu.length != 0){
                        AnketKayit()
                        GridDoldur()
                        findViewById<BtPanel>(R.id.PnlSayimUst).BtClearValues()
                        seciliRecNo = 0
                        ToastMessage("Kayıt Tamamlandı...")
                    } else
                        ToastMessage("Lütfen Alanları Kontrol Ediniz.")
                }.start()
            }
            override fun BtBeforeDelete() {
                // Only a "yes" answer deletes. With no row selected, seciliRecNo is 0 and the
                // statement targets REC_NO = 0. The grid is reloaded after the service reports
                // completion.
                Sor(
                    null, "Kayıt Silinsin Mi?", null,
                    object : BtMesEventListener {
                        override fun BtMesEvetClick() {
                            Thread {
                                ProgressStart("Kayıt Siliniyor...")
                                var qry: BtQuery = BtQuery()
                                qry.setBtUseWebServis(true)
                                qry.SQL.text =
                                    "DELETE FROM ZZ_TBLANKETATAMA WHERE REC_NO = " + seciliRecNo.toString()
                                qry.Open()
                                while (qry.getServiceCheck() == false) {
                                    Thread.sleep(50)
                                }
                                ProgressStop()
                                ToastMessage("Kayıt Silidi...")
                                findViewById<BtPanel>(R.id.PnlSayimUst).BtClearValues()
                                GridDoldur()
                            }.start()
                        }

                        override fun BtMesHayirClick() {
                        }
                    }
                )
            }

            // Clearing the selection keeps the next save or delete from acting on the previously
            // loaded row.
            override fun BtBeforeNewRec() {
                findViewById<BtPanel>(R.id.PnlSayimUst).BtClearValues()
                seciliRecNo = 0
            }
        })

    }

    /**
     * Bumping the generation makes any picker thread still waiting leave its loop without writing
     * into this screen's views.
     */
    override fun onDestroy() {
        rehberSirasi++
        super.onDestroy()
    }

    /**
     * Inner joins link each assignment to its salesperson, customer and survey rows, newest first,
     * so an assignment whose linked row is missing does not appear. The headers must be set before
     * Open so the columns map to captions.
     */
    fun GridDoldur(){
        Thread {
            findViewById<BtGrid>(R.id.GrdPlasiyerAnketAtama).getBtSQL().setText(
                "SELECT PLASIYER_ADI,CARI_ADI,ANKET_ADI,ZZ_TBLANKETATAMA.TARIH,ZZ_TBLANKETATAMA.REC_NO AS REC_NO FROM ZZ_TBLANKETATAMA,TBLPLASIYERSB,TBLCARISB,ZZ_TBLANKETSB " +
                        "  WHERE CARI_KODU_RECID = TBLCARISB.REC_NO " +
                        "  AND TBLPLASIYERSB.PLASIYER_KODU = ZZ_TBLANKETATAMA.PLASIYER_KODU " +
                        "   AND ZZ_TBLANKETSB.REC_NO = ANKET_KODU_RECID ORDER BY ZZ_TBLANKETATAMA.REC_NO DESC"
            )
            findViewById<BtGrid>(R.id.GrdPlasiyerAnketAtama).setBaslikSorguList(sahaBaslikSorgu)
            findViewById<BtGrid>(R.id.GrdPlasiyerAnketAtama).setBaslikTextList(sahaBaslikText)
            findViewById<BtGrid>(R.id.GrdPlasiyerAnketAtama).setBaslikInvisibleList(visibleList)

            findViewById<BtGrid>(R.id.GrdPlasiyerAnketAtama).Open()
            while ((findViewById<BtGrid>(R.id.GrdPlasiyerAnketAtama).getServiceCheck()) == false) {
                Thread.sleep(50)
            }
        }.start()
    }

    /**
     * Walks the result from First, RecordCount times. Example: surveys A with REC_NO 5 and B with
     * REC_NO 9 give comboItem "Tümü|A|B", comboEx "-1|5|9", comboExDizi [5, 9] and anketSayisi 2.
     * An empty result leaves only "Tümü" and "-1".
     */
    private fun AnketKoduDoldur(){
        Thread {
            var SQLsorgu: BtQuery = BtQuery()
            SQLsorgu.setBtUseWebServis(true)
            SQLsorgu.SQL.text =
                "SELECT REC_NO,ANKET_KODU,ANKET_ADI FROM ZZ_TBLANKETSB"
            SQLsorgu.Open()
            while ((SQLsorgu.getServiceCheck()) == false) {
                Thread.sleep(50)
            }
            if (SQLsorgu.Found()) {
                SQLsorgu.First()
                var RecordCount = SQLsorgu.RecordCount()
                for (i in 0..RecordCount - 1) {
                    comboItem += "|" + SQLsorgu.FieldByName("ANKET_ADI").AsString()
                    comboEx += "|" + SQLsorgu.FieldByName("REC_NO").AsString()
                    comboExDizi.add(SQLsorgu.FieldByName("REC_NO").AsString())
                    anketSayisi ++
                    SQLsorgu.Next()
                }
            }
            SQLsorgu.Close()
            println("comboItem--$comboItem")
            findViewById<BtComboBox>(R.id.ANKET_KODU).setItems(comboItem)
            findViewById<BtComboBox>(R.id.ANKET_KODU).setExItems(comboEx)
        }.start()
    }

    private fun FormPlasiyerDoldur() {
        // Starts a new generation and opens the picker, then polls every 500 ms until a name
        // arrives or the generation changes. If the picker closes without a choice, the wait lasts
        // until the next picker call or onDestroy. On success it fills the salesperson fields and
        // empties the shared slot so the next wait starts clean.
        val bekleyenSira = ++rehberSirasi
        val intent: Intent = Intent(this, CariRehberList::class.java)
        intent.putExtra("gonderilenSinif", "DenetlemePlasiyerAtama")
        intent.putExtra("ustCari", "")
        intent.putExtra("ustCariAdi", "")
        startActivity(intent)
        Thread {
            runBlocking {
                while ((GlobalCariDenetBilgileri.globalCariDenetAdi) == "" && bekleyenSira == rehberSirasi) {
                    delay(500)
                }
                if (bekleyenSira != rehberSirasi) return@runBlocking
                findViewById<BtEdit>(R.id.PLASIYER_ADI).Clear()
                findViewById<BtEdit>(R.id.PLASIYER_KODU).Clear()
                findViewById<BtEdit>(R.id.PLASIYER_ADI).SetText(GlobalCariDenetBilgileri.globalCariDenetAdi)
                findViewById<BtEdit>(R.id.PLASIYER_KODU).SetText(GlobalCariDenetBilgileri.globalCariDenetKodu)
                GlobalCariDenetBilgileri.globalCariDenetKodu = ""
                GlobalCariDenetBilgileri.globalCariDenetAdi = ""
            }
        }.start()
    }
    /**
     * Same wait-and-fill pattern as FormPlasiyerDoldur, but with a different gonderilenSinif
     * value, and it fills the customer fields.
     */
    private fun FormCariDoldur() {
        val bekleyenSira = ++rehberSirasi
        val intent: Intent = Intent(this, CariRehberList::class.java)
        intent.putExtra("gonderilenSinif", "DenetlemeAtama")
        intent.putExtra("ustCari", "")
        intent.putExtra("ustCariAdi", "")
        startActivity(intent)
        Thread {
            runBlocking {
                while ((GlobalCariDenetBilgileri.globalCariDenetAdi) == "" && bekleyenSira == rehberSirasi) {
                    delay(500)
                }
                if (bekleyenSira != rehberSirasi) return@runBlocking
                findViewById<BtEdit>(R.id.CARI_ADI).Clear()
                findViewById<BtEdit>(R.id.CARI_KODU).Clear()
                findViewById<BtEdit>(R.id.CARI_ADI).SetText(GlobalCariDenetBilgileri.globalCariDenetAdi)
                findViewById<BtEdit>(R.id.CARI_KODU).SetText(GlobalCariDenetBilgileri.globalCariDenetKodu)
                GlobalCariDenetBilgileri.globalCariDenetKodu = ""
                GlobalCariDenetBilgileri.globalCariDenetAdi = ""
            }
        }.start()
    }

    // SQL metni içindeki tek tırnakları kaçırır
    private fun sqlMetin(deger: String): String = deger.replace("'", "''")

    /**
     * Runs synchronously and sleeps while polling, so callers invoke it from a worker thread. Each
     * row gets audit columns: GETDATE twice, the user name prefixed with "AtikERP_", the user id,
     * 'R' and the app version. ONAY is 0, and the customer REC_NO is looked up by a subquery on
     * CARI_KODU.
     */
    fun AnketKayit(){
        var qry: BtQuery = BtQuery()
        var anket_SQL = "\nINSERT INTO ZZ_TBLANKETATAMA(REC_DATE,REC_USERNAME,REC_USERID,REC_UPDATE,REC_UPUSERNAME,REC_UPUSERID,REC_CHANGED,REC_VERSION,ANKET_KODU_RECID,CARI_KODU_RECID,PLASIYER_KODU,ACIKLAMA,TARIH,ONAY)" +
                "\nVALUES" +
                "(GETDATE(), 'AtikERP_" + sqlMetin(appInfo.appUserName.toString()) + "', '" + sqlMetin(appInfo.appUserID.toString()) + "', GETDATE(),'AtikERP_" + sqlMetin(appInfo.appUserName.toString()) + "', " +
                "'" + sqlMetin(appInfo.appUserID.toString()) + "', 'R', '" + sqlMetin(appInfo.versiyon.toString()) + "'"
        // A specific survey is selected: its ex value is the survey REC_NO, and exactly one row is
        // inserted.
        if (findViewById<BtComboBox>(R.id.ANKET_KODU).BtExDataText() != "-1") {
            anket_SQL += ",'" + sqlMetin(findViewById<BtComboBox>(R.id.ANKET_KODU).BtExDataText()) + "',(SELECT REC_NO FROM TBLCARISB" +
                    " WHERE CARI_KODU ='" + sqlMetin(findViewById<BtEdit>(R.id.CARI_KODU).BtDataText()) + "')," +
                    "'" + sqlMetin(findViewById<BtEdit>(R.id.PLASIYER_KODU).BtDataText()) + "','" + sqlMetin(findViewById<BtEdit>(R.id.ACIKLAMA).BtDataText()) + "',"+
                    "'" + sqlMetin(findViewById<BtEdit>(R.id.TARIH).BtDataText()) + "',0)"

            qry.SQL.setText(anket_SQL)
        } else {
            println("count - = $anketSayisi")
            var anket_SQL_ROWS = ""
            // "Tümü" is selected: one INSERT per loaded survey, joined into a single batch.
            // Example: comboExDizi [5, 9] gives two statements with the same customer,
            // salesperson, description and date. With anketSayisi 0 the text is empty.
            for (i in 0 until anketSayisi!!) {
                anket_SQL_ROWS +=
                    "\nINSERT INTO ZZ_TBLANKETATAMA(REC_DATE,REC_USERNAME,REC_USERID,REC_UPDATE,REC_UPUSERNAME,REC_UPUSERID,REC_CHANGED,REC_VERSION,ANKET_KODU_RECID,CARI_KODU_RECID,PLASIYER_KODU,ACIKLAMA,TARIH,ONAY)" +
                            "\nVALUES(GETDATE(), 'AtikERP_" + sqlMetin(appInfo.appUserName.toString()) + "', '" + sqlMetin(appInfo.appUserID.toString()) + "', GETDATE(),'AtikERP_" + sqlMetin(appInfo.appUserName.toString()) + "', " +
                            "'" + sqlMetin(appInfo.appUserID.toString()) + "', 'R', '" + sqlMetin(appInfo.versiyon.toString()) + "'," +
                            "'" + sqlMetin(comboExDizi!![i]) + "',(SELECT REC_NO FROM TBLCARISB" +
                            " WHERE CARI_KODU ='" + sqlMetin(findViewById<BtEdit>(R.id.CARI_KODU).BtDataText()) + "'),'" + sqlMetin(findViewById<BtEdit>(R.id.PLASIYER_KODU).BtDataText()) + "'," +
                            "'" + sqlMetin(findViewById<BtEdit>(R.id.ACIKLAMA).BtDataText()) + "','" + sqlMetin(findViewById<BtEdit>(R.id.TARIH).BtDataText()) + "',0)"
            }

            qry.SQL.setText(anket_SQL_ROWS)
        }
        qry.setBtUseWebServis(true)
        qry.Open()

        while ((qry.getServiceCheck()) == false) {
            Thread.sleep(50)
        }

    }

    fun GridSecimDoldur(recNo: String){
        Thread {
            // Text that does not parse as an integer ends the thread before the progress indicator
            // starts.
            val kayitNo: Int = recNo.trim().toIntOrNull() ?: return@Thread
            ProgressStart("Lütfen Bekleyiniz...")

            var qry: BtQuery = BtQuery()
            qry.setBtUseWebServis(true)
            qry.SQL.text =
                "SELECT * FROM  ZZ_VIEW_TBLANKETATAMASB WHERE REC_NO = " + kayitNo.toString()
            qry.Open()

            while ((qry.getServiceCheck()) == false) {
                Thread.sleep(50)
            }

            // The form is filled and seciliRecNo is set only when the view returns the row;
            // otherwise the previous selection stays.
            if (qry.Found()) {
                runOnUiThread {
                findViewById<BtEdit>(R.id.CARI_KODU).SetText(qry.FieldByName("CARI_KODU").AsString())
                findViewById<BtEdit>(R.id.CARI_ADI).SetText(qry.FieldByName("CARI_ADI").AsString())
                findViewById<BtEdit>(R.id.PLASIYER_KODU).SetText(qry.FieldByName("PLASIYER_KODU").AsString())
                findViewById<BtEdit>(R.id.PLASIYER_ADI).SetText(qry.FieldByName("PLASIYER_ADI").AsString())
                findViewById<BtComboBox>(R.id.ANKET_KODU).SetSelection(qry.FieldByName("ANKET_ADI").AsString())
                // TARIH is passed through XeKadar with "T" and split on '-', and the three parts
                // are written in reverse order joined by '/', so a year-month-day value becomes
                // day/month/year.
                val arrayList: ArrayList<String> = BtDelimitter(XeKadar(qry.FieldByName("TARIH").AsString(), "T"), '-')
                findViewById<BtEdit>(R.id.TARIH).setText(arrayList[2]+"/"+arrayList[1]+"/"+arrayList[0])

                seciliRecNo = kayitNo
                }
            }
            ProgressStop()
        }.start()
    }



}
