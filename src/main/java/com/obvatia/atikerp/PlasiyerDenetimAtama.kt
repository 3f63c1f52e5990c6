/*
 * Lists anket assignments in a grid and lets the user add, load or delete one for a chosen CARI
 * and PLASIYER. Each database step runs on a background thread that opens a web-service query and
 * polls every 50 ms until its service check reports done. The two picker buttons open
 * CariRehberList, and a waiting thread copies the name and code from GlobalCariDenetBilgileri into
 * the form once the name becomes non-empty. bekleyenSecim numbers those waits so that a newer
 * picker or onDestroy ends an older one. seciliRecNo carries the row loaded by a grid double-click
 * to the delete path.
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
import java.util.Arrays

class PlasiyerDenetimAtama : BtAltForm() {
    /**
     * REC_NO of the row loaded by GridSecimDoldur and the row the delete statement targets. Saving
     * and BtBeforeNewRec reset it to 0; deleting clears the panel but leaves it as is.
     */
    internal var seciliRecNo: Int = 0
    /**
     * These five values are copied from the inputs inside the save thread just before the
     * required-field check; only the first three must be non-empty.
     */
    internal var anketKodu: String = ""
    internal var cariKodu: String = ""
    internal var plasiyerKodu: String = ""
    internal var anketTarih: String = ""
    internal var atamaAciklama: String = ""

    /**
     * comboItem and comboEx are parallel pipe-separated lists of display texts and ex values,
     * where "Tümü" pairs with "-1". With surveys A (REC_NO 5) and B (REC_NO 8) they become
     * "Tümü|A|B" and "-1|5|8".
     */
    private var comboItem = "Tümü"
    private var comboEx = "-1"
    /**
     * anketSayisi and comboExDizi grow together, one per loaded survey, and comboExDizi leaves out
     * the "-1" entry. Index i therefore matches the i-th survey. Nothing resets them, so each
     * AnketKoduDoldur run appends again.
     */
    private var anketSayisi: Int = 0
    private val comboExDizi = ArrayList<String>()
    @Volatile private var bekleyenSecim: Int = 0

    /**
     * Grid column names in SELECT order, paired by position with the captions in sahaBaslikText.
     * Both lists must keep the same length and order.
     */
    private val sahaBaslikSorgu = ArrayList(Arrays.asList(
            "PLASIYER_ADI",
            "CARI_ADI",
            "ANKET_ADI",
            "TARIH",
            "REC_NO"))

    private val sahaBaslikText = ArrayList(Arrays.asList(
            "Plasiyer",
            "Cari",
            "Anket",
            "Tarih",
            "Rec"))

    /**
     * Passed as baslikInvisibleList, so REC_NO is hidden in the grid but still usable as the
     * double-click key.
     */
    private val visibleList = ArrayList(Arrays.asList(
            "REC_NO"))

    /**
     * Hand-off slots between the picker screen and this form. The waits here poll
     * globalCariDenetAdi and clear both name and code after copying them.
     */
    object GlobalCariDenetBilgileri {
        var globalCariDenetRecNo: String = ""
        var globalCariDenetAdi: String = ""
        var globalCariDenetKodu: String = ""
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_plasiyer_denetleme_atama)
        title = "Plasiyere Anket Atama"
        findViewById<BtEdit>(R.id.TARIH).setDateWithType(0)
        val userLabel = findViewById<BtLabel>(R.id.lblBilgi)
        userLabel.text = GirisBilgi()

        GridDoldur()

        // Makes clickedCellText the hidden REC_NO of the double-clicked row, which is the key
        // GridSecimDoldur expects.
        findViewById<BtGrid>(R.id.GrdPlasiyerAnketAtama).clickCellBaslik = "REC_NO"
        findViewById<BtGrid>(R.id.GrdPlasiyerAnketAtama).setBtGridEventListener(object : BtGridEventListener {
            override fun BtAfterDblClick() {
                GridSecimDoldur(findViewById<BtGrid>(R.id.GrdPlasiyerAnketAtama).clickedCellText)
            }
        })

        findViewById<BitekBt>(R.id.BtnCARI_KODURehber).setOnClickListener { FormCariDoldur() }

        findViewById<BitekBt>(R.id.BtnRehPlasiyerKodu).setOnClickListener {
            // The PLASIYER picker opens only after CARI_KODU holds a value; otherwise only a toast
            // is shown.
            if (findViewById<BtEdit>(R.id.CARI_KODU).NotIsNull())
                FormPlasiyerDoldur()
            else
                ToastMessage("Lütfen Anket Yapılacak Plasiyeri Seçiniz...")
        }
        // Fills the combo asynchronously, so picking "Tümü" before this finishes inserts for
        // however many surveys have loaded so far.
        AnketKoduDoldur()
        findViewById<BitekBt>(R.id.BtnBelgeyeGiris).setBitekBtEventListener(object : BitekBtEventListener{
            override fun BtBeforePost() {
                // Runs off the UI thread because AnketKayit blocks until the insert is
                // acknowledged. GridDoldur therefore starts only after the insert has completed,
                // and the reloaded grid shows the new rows.
                Thread {
                    anketKodu = findViewById<BtComboBox>(R.id.ANKET_KODU).BtDataText()
                    cariKodu = findViewById<BtEdit>(R.id.CARI_KODU).BtDataText()
                    plasiyerKodu = findViewById<BtEdit>(R.id.PLASIYER_KODU).BtDataText()
                    anketTarih = findViewById<BtEdit>(R.id.TARIH).BtDataText()
                    atamaAciklama = findViewById<BtEdit>(R.id.ACIKLAMA).BtDataText()
                    if (anketKodu.isNotEmpty() && cariKodu.isNotEmpty() && plasiyerKodu.isNotEmpty()) {
                        AnketKayit()
                        GridDoldur()

                        // Clearing the panel and zeroing seciliRecNo stops a later delete from
                        // acting on a row loaded before this save.
                        findViewById<BtPanel>(R.id.PnlSayimUst).BtClearValues()
                        seciliRecNo = 0
                        ToastMessage("Kayıt Tamamlandı...")
                    } else {
                        ToastMessage("Lütfen Alanları Kontrol Ediniz.")
                    }
                }.start()
            }

            override fun BtBeforeDelete() {
                // Deletes only after the user confirms. The statement uses whatever seciliRecNo
                // holds, which is 0 when no row has been loaded.
                Sor(null, "Kayıt Silinsin Mi?", null, object : BtMesEventListener{
                    override fun BtMesEvetClick() {
                        Thread {
                            ProgressStart("Kayıt Siliniyor...")
                            val silSorgu = BtQuery()
                            silSorgu.setBtUseWebServis(true)
                            silSorgu.sql.setText("DELETE FROM ZZ_TBLANKETATAMA WHERE REC_NO = "+seciliRecNo)
                            silSorgu.Open()
                            // Blocks this worker thread until the web service reports the delete
                            // finished, so the grid reload sees the change.
                            while (!silSorgu.getServiceCheck()) {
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
                })
            }

            override fun BtBeforeNewRec() {
                seciliRecNo = 0
                findViewById<BtPanel>(R.id.PnlSayimUst).BtClearValues()
            }
        })

    }
    override fun onDestroy() {
        // Bumping the counter makes any pending picker wait see a mismatched number and return
        // without touching the destroyed views.
        bekleyenSecim++
        super.onDestroy()
    }
    /**
     * Reloads the grid from four joined tables, newest assignment first. It is called on create,
     * after each save and after each delete, and it resets the header lists each time.
     */
    fun GridDoldur() {
        Thread {
            findViewById<BtGrid>(R.id.GrdPlasiyerAnketAtama).btSQL.setText("SELECT PLASIYER_ADI,CARI_ADI,ANKET_ADI,ZZ_TBLANKETATAMA.TARIH,ZZ_TBLANKETATAMA.REC_NO AS REC_NO FROM ZZ_TBLANKETATAMA,TBLPLASIYERSB,TBLCARISB,ZZ_TBLANKETSB  " +
                    " WHERE CARI_KODU_RECID = TBLCARISB.REC_NO "+
                    "  AND TBLPLASIYERSB.PLASIYER_KODU = ZZ_TBLANKETATAMA.PLASIYER_KODU "+
                    "   AND ZZ_TBLANKETSB.REC_NO = ANKET_KODU_RECID "+
                    "ORDER BY ZZ_TBLANKETATAMA.REC_NO DESC")
            findViewById<BtGrid>(R.id.GrdPlasiyerAnketAtama).baslikSorguList = sahaBaslikSorgu
            findViewById<BtGrid>(R.id.GrdPlasiyerAnketAtama).baslikTextList = sahaBaslikText
            findViewById<BtGrid>(R.id.GrdPlasiyerAnketAtama).baslikInvisibleList = visibleList

            findViewById<BtGrid>(R.id.GrdPlasiyerAnketAtama).Open()
            // Keeps the thread alive until the grid's query reports completion.
            while (!findViewById<BtGrid>(R.id.GrdPlasiyerAnketAtama).serviceCheck) {
                Thread.sleep(50)
            }
        }.start()

    }
    /**
     * Loads every row of ZZ_TBLANKETSB from First for RecordCount steps, appending each name and
     * REC_NO. The combo is set even when nothing is found, leaving only "Tümü"/"-1".
     */
    private fun AnketKoduDoldur() {

        Thread {
            val fry = BtQuery()
            fry.setBtUseWebServis(true)
            fry.sql.setText("SELECT REC_NO,ANKET_KODU,ANKET_ADI FROM ZZ_TBLANKETSB")
            fry.Open()

            while (!fry.getServiceCheck()) {
                Thread.sleep(50)
            }
            if (fry.Found()) {
                fry.First()
                val count = fry.RecordCount()
                for (i in 0 until count) {
                    comboItem = comboItem + "|" + fry.FieldByName("ANKET_ADI").AsString()
                    comboEx = comboEx + "|" + fry.FieldByName("REC_NO").AsString()
                    comboExDizi.add(fry.FieldByName("REC_NO").AsString())
                    anketSayisi++
                    fry.Next()
                }
            }
            fry.Close()
            findViewById<BtComboBox>(R.id.ANKET_KODU).setItems(comboItem);
            findViewById<BtComboBox>(R.id.ANKET_KODU).setExItems(comboEx);

        }.start()
    }
    /**
     * Opens the picker with gonderilenSinif "DenetlemePlasiyerAtama", then waits for the shared
     * slots. FormCariDoldur waits on the same slots, so only the newest wait may consume them.
     * Example: the cari picker takes secimNo 1, then the PLASIYER picker takes 2; the first loop
     * sees 1 != 2 and returns, so only the PLASIYER fields are filled.
     */
    private fun FormPlasiyerDoldur() {
        val kisiSecme = Intent(this@PlasiyerDenetimAtama, CariRehberList::class.java)
        kisiSecme.putExtra("gonderilenSinif", "DenetlemePlasiyerAtama")
        kisiSecme.putExtra("ustCari", "")
        kisiSecme.putExtra("ustCariAdi", "")
        startActivity(kisiSecme)

        val secimNo = ++bekleyenSecim
        Thread {
            runBlocking {
                // Checks every 500 ms until a name arrives or this wait is superseded.
                while (GlobalCariDenetBilgileri.globalCariDenetAdi == "" && secimNo == bekleyenSecim) {
                    delay(500)
                }
                // The loop also ends when superseded, so the number is checked again before
                // writing any view.
                if (secimNo != bekleyenSecim) return@runBlocking
                findViewById<BtEdit>(R.id.PLASIYER_ADI).Clear()
                findViewById<BtEdit>(R.id.PLASIYER_KODU).Clear()
                findViewById<BtEdit>(R.id.PLASIYER_ADI).SetText(GlobalCariDenetBilgileri.globalCariDenetAdi)
                findViewById<BtEdit>(R.id.PLASIYER_KODU).SetText(GlobalCariDenetBilgileri.globalCariDenetKodu)
                // Emptying the slots after copying keeps the next wait from immediately reusing
                // these values.
                GlobalCariDenetBilgileri.globalCariDenetKodu = ""
                GlobalCariDenetBilgileri.globalCariDenetAdi = ""
            }
        }.start()

    }
    /**
     * Same flow as FormPlasiyerDoldur with gonderilenSinif "DenetlemeAtama", writing into the CARI
     * fields.
     */
    private fun FormCariDoldur(){
        val cariSecme = Intent(this@PlasiyerDenetimAtama, CariRehberList::class.java)
        cariSecme.putExtra("gonderilenSinif", "DenetlemeAtama")
        cariSecme.putExtra("ustCari", "")
        cariSecme.putExtra("ustCariAdi", "")
        startActivity(cariSecme)

        val secimNo = ++bekleyenSecim
        Thread {
            runBlocking {
                while (GlobalCariDenetBilgileri.globalCariDenetAdi == "" && secimNo == bekleyenSecim) {
                    delay(500)
                }
                if (secimNo != bekleyenSecim) return@runBlocking
                findViewById<BtEdit>(R.id.CARI_ADI).Clear()
                findViewById<BtEdit>(R.id.CARI_KODU).Clear()
                findViewById<BtEdit>(R.id.CARI_ADI).SetText(GlobalCariDenetBilgileri.globalCariDenetAdi)
                findViewById<BtEdit>(R.id.CARI_KODU).SetText(GlobalCariDenetBilgileri.globalCariDenetKodu)
                GlobalCariDenetBilgileri.globalCariDenetKodu = ""
                GlobalCariDenetBilgileri.globalCariDenetAdi = ""
            }
        }.start()

    }
    /**
     * Runs on the caller's thread and blocks until the insert is acknowledged. kayitTarihi holds
     * the first eight VALUES: GETDATE() for both dates, the user name prefixed with AtikERP_, the
     * user id, 'R' and the version.
     */
    fun AnketKayit() {
        val atama = BtQuery()
        val kayitTarihi = "VALUES(" + "GETDATE()" + ", 'AtikERP_"+appInfo.appUserName+"'," +
                " '" + appInfo.appUserID + "', " +
                "GETDATE()," +
                "'AtikERP_" + appInfo.appUserName + "'," +
                " '" + appInfo.appUserID + "', " +
                "'R', " +
                "'" + appInfo.versiyon + "'"
        // The ex value "-1" belongs to the "Tümü" item. Any other value is a single survey REC_NO,
        // and one row is written for it with ONAY 0.
        if (findViewById<BtComboBox>(R.id.ANKET_KODU).BtExDataText() != "-1") {
            val zzDosyaSorgusu = kayitTarihi + "," +
                    "'" + findViewById<BtComboBox>(R.id.ANKET_KODU).BtExDataText() + "',"+
                    "(SELECT REC_NO FROM TBLCARISB WHERE CARI_KODU ='"+sqlMetni(findViewById<BtEdit>(R.id.CARI_KODU).BtDataText())+"')," +
                    "'" + sqlMetni(findViewById<BtEdit>(R.id.PLASIYER_KODU).BtDataText()) + "',"+
                    "'" + sqlMetni(findViewById<BtEdit>(R.id.ACIKLAMA).BtDataText()) + "',"+
                    "'" + sqlMetni(findViewById<BtEdit>(R.id.TARIH).BtDataText()) + "',"+
                    "0)"
            atama.sql.setText ("\n"+
                    "INSERT INTO ZZ_TBLANKETATAMA(REC_DATE,REC_USERNAME,REC_USERID,REC_UPDATE,REC_UPUSERNAME,REC_UPUSERID,REC_CHANGED,REC_VERSION,ANKET_KODU_RECID,CARI_KODU_RECID,PLASIYER_KODU,ACIKLAMA,TARIH,ONAY)\n"+
                    zzDosyaSorgusu)

        } else {
            // "Tümü" seçiliyken her anket için ayrı bir atama kaydı eklenir
            var zzDosyaSorgusu : String ="";
            var count : Int = 0;
            val a : String = "count - = "+anketSayisi;
            println (a)
            // Builds one INSERT per loaded survey into a single batch sent by one Open. With
            // anketSayisi 3 there are three statements; with 0 the SQL text is empty.
            while (count < anketSayisi){
                zzDosyaSorgusu = zzDosyaSorgusu+"\nINSERT INTO ZZ_TBLANKETATAMA(REC_DATE,REC_USERNAME,REC_USERID,REC_UPDATE,REC_UPUSERNAME,REC_UPUSERID,REC_CHANGED,REC_VERSION,ANKET_KODU_RECID,CARI_KODU_RECID,PLASIYER_KODU,ACIKLAMA,TARIH,ONAY)\n"+
                        "VALUES(" + "GETDATE()" + ", 'AtikERP_"+appInfo.appUserName+"'," +
                        " '" + appInfo.appUserID + "', " +
                        "GETDATE(),"+
                        "'AtikERP_"+appInfo.appUserName+"'," +
                        " '" + appInfo.appUserID + "', " +
                        "'R', " +
                        "'" + appInfo.versiyon + "'," +
                        "'" + comboExDizi[count] + "',"+
                        "(SELECT REC_NO FROM TBLCARISB WHERE CARI_KODU ='"+sqlMetni(findViewById<BtEdit>(R.id.CARI_KODU).BtDataText())+"')," +
                        "'" + sqlMetni(findViewById<BtEdit>(R.id.PLASIYER_KODU).BtDataText()) + "',"+
                        "'" + sqlMetni(findViewById<BtEdit>(R.id.ACIKLAMA).BtDataText()) + "',"+
                        "'" + sqlMetni(findViewById<BtEdit>(R.id.TARIH).BtDataText()) + "',"+
                        "0)"
                count++
            }
            atama.sql.setText(zzDosyaSorgusu)
        }
        atama.setBtUseWebServis(true)
        atama.Open()

        while (!atama.getServiceCheck()) {
            Thread.sleep(50)
        }
    }
    /**
     * Doubles single quotes so typed text stays inside its SQL literal, e.g. a'b becomes a''b.
     */
    private fun sqlMetni(deger: String): String = deger.replace("'", "''")

    /**
     * Loads one assignment from ZZ_VIEW_TBLANKETATAMASB and fills the form on the UI thread. recNo
     * comes from the REC_NO cell and must parse as an Int. seciliRecNo changes only when a row is
     * found.
     */
    fun GridSecimDoldur(recNo: String){
        Thread {
            ProgressStart("Lütfen Bekleyiniz...")
            val form = BtQuery()
            form.setBtUseWebServis(true)
            form.sql.setText("SELECT * FROM  ZZ_VIEW_TBLANKETATAMASB WHERE REC_NO = $recNo")
            form.Open()

            while (!form.getServiceCheck()) {
                Thread.sleep(50)
            }
            if (form.Found()) {
                this@PlasiyerDenetimAtama.runOnUiThread {
                findViewById<BtEdit>(R.id.CARI_KODU).SetText(form.FieldByName("CARI_KODU").AsString())
                findViewById<BtEdit>(R.id.CARI_ADI).SetText(form.FieldByName("CARI_ADI").AsString())
                findViewById<BtEdit>(R.id.PLASIYER_KODU).SetText(form.FieldByName("PLASIYER_KODU").AsString())
                findViewById<BtEdit>(R.id.PLASIYER_ADI).SetText(form.FieldByName("PLASIYER_ADI").AsString())
                // The combo is positioned by the survey's display name, not by its REC_NO.
                findViewById<BtComboBox>(R.id.ANKET_KODU).SetSelection(form.FieldByName("ANKET_ADI").AsString())
                // The TARIH text up to "T" is split on '-' and reassembled in reverse with '/', so
                // a yyyy-MM-dd value becomes dd/MM/yyyy.
                val bolanen = BtDelimitter(form.FieldByName("TARIH").AsString().XeKadar("T"),'-')
                findViewById<BtEdit>(R.id.TARIH).setText(bolanen.get(2)+"/"+bolanen.get(1)+"/"+bolanen.get(0));

                seciliRecNo = recNo.toInt()
                }
            }
            // Runs whether or not a row was found, so the progress indicator is always dismissed.
            ProgressStop()

        }.start()

    }
}
