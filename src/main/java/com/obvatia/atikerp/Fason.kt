/*
 * Runs a screen for one contract-manufacturing document in one of two modes, chosen by the saved
 * boolean "Fason" that is held in fasonGC. In onCreate the screen shapes the form for its mode,
 * proposes BELGE_NO and EVRAK_NO, reads the depot code, and wires listeners that fill header
 * fields from web-service lookups. BtnBelgeyeGiris then does three things in order:
 * ReceteHareketiniOku loads the recipe lines into fasonKalemList, the line grid opens, and
 * BelgeTamamla writes the header, line and stock-movement rows. After that, BtnFisTamamlaClicked
 * flags every row of the document with AKTAR_KONTROL 1 or 0, and LocalTemizle deletes them; both
 * then restart the activity. kalanMiktar, malzemeMiktar and the isEmri fields carry guide results
 * from the listeners into BelgeTamamla.
 */
package com.obvatia.atikerp

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.GridView
import android.widget.LinearLayout

import com.obvatia.BitekTools.BitekBt
import com.obvatia.BitekTools.BtAltForm
import com.obvatia.BitekTools.BtComboBox
import com.obvatia.BitekTools.BtEdit
import com.obvatia.BitekTools.BtPanel
import com.obvatia.atikerp.Libs.DoCariRehber
import com.obvatia.atikerp.Libs.FasonOnlineAktarim
import com.obvatia.atikerp.Libs.GetCariRecID
import com.obvatia.atikerp.Libs.GetStokIsim
import com.obvatia.atikerp.Libs.GetStokRecID
import com.obvatia.atikerp.Libs.UretimEvrakNumarasiOlustur
import com.obvatia.atikerp.adapters.FasonStokDetayAdapter
import com.obvatia.atikerp.adapters.fasonStokBilgileri
import com.obvatia.bitekmobil.BaglantiKontrol2
import com.obvatia.bitekmobil.BasinaEkle
import com.obvatia.bitekmobil.BitekBtEventListener
import com.obvatia.bitekmobil.BtEditEventListener
import com.obvatia.bitekmobil.BtFieldsToPanel
import com.obvatia.bitekmobil.BtMes
import com.obvatia.bitekmobil.BtMesEventListener
import com.obvatia.bitekmobil.BtPanelEventListener
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.DpToPx
import com.obvatia.bitekmobil.GetMonthFirstDiff
import com.obvatia.bitekmobil.GetString
import com.obvatia.bitekmobil.KayitliVeriBool
import com.obvatia.bitekmobil.KayitliVeriString
import com.obvatia.bitekmobil.Sor
import com.obvatia.bitekmobil.VeriKaydetBool
import com.obvatia.bitekmobil.appContext
import com.obvatia.bitekmobil.appInfo

import java.text.SimpleDateFormat
import java.util.Calendar

import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

class Fason : BtAltForm() {
    /**
     * Recipe lines for the chosen product. Only ReceteHareketiniOku fills this list, and it clears
     * it first. BelgeTamamla, the grid adapter and the grid height all read it, so it must be
     * loaded before the document is written.
     */
    private val fasonKalemList = ArrayList<fasonStokBilgileri>()
    /**
     * Rebuilt on each recipe load and attached to lvFasonKalem, so the grid always shows the
     * current fasonKalemList.
     */
    private var fasonStokDetayAdapter: FasonStokDetayAdapter? = null
    /**
     * Read once when the activity is constructed. true selects the mode that writes BELGE_TIPI 64
     * and uses CIKIS_BELGENO, GELEN_MIKTAR and KALAN_MALZEME. false selects 62 with IS_EMRI_NO,
     * MIKTAR, BIRIMFIYAT and TESLIM_TARIHI. A new mode takes effect only after the activity is
     * recreated.
     */
    var fasonGC: Boolean = KayitliVeriBool("Fason")
    /**
     * Toggle state for PanelKalemListeGosterKapat. It starts false, so the first call opens the
     * line list and closes the header panel.
     */
    var listVisible: Boolean = false
    /**
     * KALAN_MIKTAR of the exit document picked through BtnCikis_BelgeNo. It stays 0.0 until a
     * document is found. The GELEN_MIKTAR exit handler clamps the entry to this value, and
     * BelgeTamamla scales each line's remaining quantity by it.
     */
    var kalanMiktar: Double = 0.0
    /**
     * MALZEME_MIKTAR of the picked exit document. In the true mode, BelgeTamamla multiplies it by
     * each line's birimMiktar to get GON_MIKTAR; for example 10 × "2.5" gives 25.0.
     */
    var malzemeMiktar: Double = 0.0
    /**
     * Holds the first 10 characters of the chosen work order's TARIH. It stays empty if no work
     * order was picked, and in that case ISEMRI_TARIH is written empty.
     */
    var isEmriTarih: String = ""
    /**
     * MIKTAR of the chosen work order. Only the false mode of BelgeTamamla writes it to
     * ISEMRI_MIKTAR.
     */
    var isEmriMiktar: Double = 0.0

    /**
     * Builds the form and attaches every listener. FasonEkranDizayn must run before
     * BelgeNumarasiOlustur because both depend on fasonGC, and the depot lookup can close the
     * screen before any data is entered.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fason)

        fasonKalemList.clear()
        // Both date fields get the same initial date here, before FasonEkranDizayn hides
        // TESLIM_TARIHI in the true mode.
        findViewById<BtEdit>(R.id.TARIH).setDateWithType(0)
        findViewById<BtEdit>(R.id.TESLIM_TARIHI).setDateWithType(0)
        FasonEkranDizayn(fasonGC)
        BelgeNumarasiOlustur(fasonGC)

        // The depot code comes from the parameter table through the web service. Later,
        // BelgeTamamla writes it as the document's DEPO_KODU and as the DEPO_KODU of every
        // movement row.
        val sqlQuery = BtQuery().apply {
            setBtUseWebServis(true)
            sql.text = "SELECT VALUE_STR AS DEPO_KODU FROM ATBLPROGPRMS WHERE PARAM = 'URETIM_FASON_DEPO_KODU'"
            Open()
        }

        // Polls serviceCheck every 50 ms until the web-service answer arrives; the calling thread
        // is blocked until then. Every other setBtUseWebServis query in this class waits the same
        // way before calling Found.
        while (!sqlQuery.serviceCheck)
            Thread.sleep(50)
        if (sqlQuery.Found()) {
            findViewById<BtEdit>(R.id.DEPO_KODU).SetText(sqlQuery.FieldByName("DEPO_KODU").AsString())
            // When the row exists but its value is empty, the field is still set and then the same
            // closing message is shown. Pressing OK finishes the activity.
            if (sqlQuery.FieldByName("DEPO_KODU").AsString()=="")
            {
                BtMes("Fason Depo Kodu bulunamadı", mListener = object : BtMesEventListener {
                    override fun BtMesTamamClick() {
                        finish()
                    }
                })
            }
        } else {
            // When no parameter row exists, the message's OK button also finishes the activity, so
            // the form cannot be used without a depot code.
            BtMes("Fason Depo Kodu bulunamadı", mListener = object : BtMesEventListener {
                override fun BtMesTamamClick() {
                    finish()
                }
            })
        }
        // Runs whenever STOK_KODU changes, whether typed or filled by a guide. It fills STOK_ADI,
        // then asks the server function for a unit price.
        findViewById<BtEdit>(R.id.STOK_KODU).setBtEditEventListener(object : BtEditEventListener {
            override fun BtBeforeExit() {}
            override fun BtEnter() {}
            override fun BtExit() {}
            override fun BtAfterChange() {
                findViewById<BtEdit>(R.id.STOK_ADI).SetText(GetStokIsim(findViewById<BtEdit>(R.id.STOK_KODU).GetAsString()))
                val sqlQuery = BtQuery().apply {
                    setBtUseWebServis(true)
                    // Single quotes in the stock code are doubled before concatenation, so A'B is
                    // sent as 'A''B'.
                    sql.text = "SELECT dbo.PrgFn_MobFasonStokFiyat ('" + findViewById<BtEdit>(R.id.STOK_KODU).GetAsString().replace("'", "''") + "') as BIRIM_FIYAT"
                    Open()
                }
                while (!sqlQuery.serviceCheck)
                    Thread.sleep(50)
                // When the function returns no row, BIRIMFIYAT keeps its previous value.
                if (sqlQuery.Found()) {
                    findViewById<BtEdit>(R.id.BIRIMFIYAT).SetText(sqlQuery.FieldByName("BIRIM_FIYAT").AsString())
                }
            }
        })
        findViewById<BtEdit>(R.id.CARI_KODU).setBtEditEventListener(object : BtEditEventListener {
            override fun BtBeforeExit() {}
            override fun BtEnter() {}
            // On leaving CARI_KODU, fills CARI_ADI and looks up the customer's REC_NO. If the
            // customer is not found, cariRecID stays 0 and that 0 is passed to the exit-document
            // guide.
            override fun BtExit() {
                val sqlQuery = BtQuery().apply {
                    setBtUseWebServis(true)
                    sql.text = "SELECT REC_NO,CARI_ADI FROM TBLCARISB WHERE CARI_KODU = '" + findViewById<BtEdit>(R.id.CARI_KODU).GetAsString().replace("'", "''") + "'"
                    Open()
                }
                while (!sqlQuery.serviceCheck)
                    Thread.sleep(50)
                var cariRecID = 0
                if (sqlQuery.Found()) {
                    findViewById<BtEdit>(R.id.CARI_ADI).SetText(sqlQuery.FieldByName("CARI_ADI").AsString())
                    println(sqlQuery.FieldByName("REC_NO").AsInteger())

                    cariRecID = sqlQuery.FieldByName("REC_NO").AsInteger()
                }
                if (fasonGC) //fasongiriş
                {
                    // Only in the true mode is the exit-document guide narrowed to this customer's
                    // records and focus moved to CIKIS_BELGENO. The false mode goes on to MIKTAR
                    // instead.
                    findViewById<BitekBt>(R.id.BtnCikis_BelgeNo).setBtSQL("SELECT * FROM PrgFn_MobFasonCikisOku (" + cariRecID + ")")
                    findViewById<BtEdit>(R.id.CIKIS_BELGENO).Focus()
                } else {
                    findViewById<BtEdit>(R.id.MIKTAR).Focus()
                }
            }
        })
        // After a customer is chosen from the guide, CARI_KODU's BtExit is called directly. This
        // runs the same lookup and guide setup as leaving the field by hand.
        DoCariRehber(findViewById<BitekBt>(R.id.BtnCariRehber))
        findViewById<BitekBt>(R.id.BtnCariRehber).setBitekBtEventListener(object : BitekBtEventListener {
            override fun BtAfterGuide() {
                findViewById<BtEdit>(R.id.CARI_KODU).btEditEventListener?.BtExit()
            }
        })
        findViewById<BitekBt>(R.id.BtnCikis_BelgeNo).setBitekBtEventListener(object : BitekBtEventListener {
            override fun BtAfterGuide() {
                // Reads the picked exit document with the same function and customer REC_NO that
                // the guide was built from, filtered by the chosen BELGE_NO. If nothing is found,
                // the fields and both quantity members keep their old values.
                val sqlQuery = BtQuery().apply {
                    setBtUseWebServis(true)
                    sql.text = "SELECT STOK_KODU,STOK_ADI,MALZEME_MIKTAR,KALAN_MIKTAR FROM PrgFn_MobFasonCikisOku (" + GetCariRecID(findViewById<BtEdit>(R.id.CARI_KODU).GetAsString()) + ") WHERE BELGE_NO = '" + findViewById<BtEdit>(R.id.CIKIS_BELGENO).BtDataText().replace("'", "''") + "'"
                    Open()
                }
                while (!sqlQuery.serviceCheck)
                    Thread.sleep(50)
                if (sqlQuery.Found()) {
                    malzemeMiktar = sqlQuery.FieldByName("MALZEME_MIKTAR").AsFloat().toDouble()
                    kalanMiktar = sqlQuery.FieldByName("KALAN_MIKTAR").AsFloat().toDouble()
                    findViewById<BtEdit>(R.id.STOK_KODU).SetText(sqlQuery.FieldByName("STOK_KODU").AsString())
                    findViewById<BtEdit>(R.id.STOK_ADI).SetText(sqlQuery.FieldByName("STOK_ADI").AsString())
                    // GELEN_MIKTAR is prefilled with the full remaining quantity, so an untouched
                    // entry receives everything still outstanding.
                    findViewById<BtEdit>(R.id.GELEN_MIKTAR).SetText(sqlQuery.FieldByName("KALAN_MIKTAR").AsString())

                    findViewById<BtEdit>(R.id.BELGE_ACIKLAMA).Focus()
                }
            }
        })
        findViewById<BitekBt>(R.id.BtnIsEmriNoRehber).setBitekBtEventListener((object : BitekBtEventListener {
            override fun BtAfterGuide() {
                // Repeats the guide's SQL with a filter on the chosen IS_EMRI_NO to fetch the
                // order's date, stock and quantity.
                val sqlQuery = BtQuery().apply {
                    setBtUseWebServis(true)
                    sql.text = "SELECT * FROM PrgFn_MobFasonIsEmriOku (" + appInfo.appSube_Kodu + "," + appInfo.appUserID + ") WHERE IS_EMRI_NO = '" + findViewById<BtEdit>(R.id.IS_EMRI_NO).BtDataText().replace("'", "''") + "'"
                    Open()
                }
                while (!sqlQuery.serviceCheck)
                    Thread.sleep(50)
                if (sqlQuery.Found()) {
                    isEmriTarih = sqlQuery.FieldByName("TARIH").AsString()
                    // Requires the TARIH string to have at least 10 characters; a shorter value
                    // makes substring throw.
                    isEmriTarih = isEmriTarih.substring(0, 10)
                    isEmriMiktar = sqlQuery.FieldByName("MIKTAR").AsFloat().toDouble()
                    findViewById<BtEdit>(R.id.STOK_KODU).SetText(sqlQuery.FieldByName("STOK_KODU").AsString())
                    findViewById<BtEdit>(R.id.STOK_ADI).SetText(sqlQuery.FieldByName("STOK_ADI").AsString())
                    findViewById<BtEdit>(R.id.MIKTAR).SetText(sqlQuery.FieldByName("MIKTAR").AsString())
                    findViewById<BtEdit>(R.id.CARI_KODU).Focus()
                }
            }
        }))
        findViewById<BtPanel>(R.id.PnlFasListe).setBtPanelEventListener(object : BtPanelEventListener {
            // Opening or closing the list panel by hand goes through the same toggle as
            // BtnBelgeyeGiris, so listVisible stays in step.
            override fun BtAfterOpenCloseClicked() {
                PanelKalemListeGosterKapat()
            }
        })
        findViewById<BitekBt>(R.id.BtnBelgeyeGiris).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Nothing is written unless the header panel's field check passes. The two
                // branches are identical: read the recipe, open the list, write every row, then
                // disable the header panel.
                if (findViewById<BtPanel>(R.id.PnlFasUst).BtCheckUnBoundFields()) {
                    if (fasonGC) {
                        // Must run before BelgeTamamla, because the lines written there come only
                        // from fasonKalemList.
                        ReceteHareketiniOku(findViewById<BtEdit>(R.id.STOK_KODU).GetAsString())
                        PanelKalemListeGosterKapat()
                        BelgeTamamla(fasonGC)
                        findViewById<BtPanel>(R.id.PnlFasUst).BtPnlEnable(false)
                    } else {
                        ReceteHareketiniOku(findViewById<BtEdit>(R.id.STOK_KODU).GetAsString())
                        PanelKalemListeGosterKapat()
                        BelgeTamamla(fasonGC)
                        findViewById<BtPanel>(R.id.PnlFasUst).BtPnlEnable(false)
                    }
                }
            }
        })
        findViewById<BtEdit>(R.id.GELEN_MIKTAR).setBtEditEventListener(object : BtEditEventListener {
            override fun BtBeforeExit() {
            }

            override fun BtEnter() {
                findViewById<BtEdit>(R.id.GELEN_MIKTAR).setNextFocusDownId(findViewById<BtEdit>(R.id.BELGE_ACIKLAMA).id)
            }

            // Focus moves on first. A non-numeric GELEN_MIKTAR returns early, leaving the entry
            // and the KALAN_MALZEME selection unchanged.
            override fun BtExit() {
                findViewById<BtEdit>(R.id.BELGE_ACIKLAMA).Focus()
                findViewById<BtEdit>(R.id.GELEN_MIKTAR).BtDataText().toDoubleOrNull() ?: return
                // Clamps the entry and picks KALAN_MALZEME. Example with kalanMiktar 40: entering
                // 50 becomes "40.0" with selection 0, 40 gives selection 0, and 30 gives selection
                // 1.
                if (findViewById<BtEdit>(R.id.GELEN_MIKTAR).BtDataText().toDouble() > kalanMiktar) {
                    findViewById<BtEdit>(R.id.GELEN_MIKTAR).SetText(kalanMiktar.toString())
                    findViewById<BtComboBox>(R.id.KALAN_MALZEME).SetSelection(0)
                }
                if (findViewById<BtEdit>(R.id.GELEN_MIKTAR).BtDataText().toDouble() == kalanMiktar) {
                    findViewById<BtComboBox>(R.id.KALAN_MALZEME).SetSelection(0)
                }
                if (findViewById<BtEdit>(R.id.GELEN_MIKTAR).BtDataText().toDouble() < kalanMiktar) {
                    findViewById<BtComboBox>(R.id.KALAN_MALZEME).SetSelection(1)
                }
            }
        })
        // SQL for the existing-document guide. The MIKTAR column comes from the mode's own
        // quantity column, and rows are limited to this branch and the mode's BELGE_TIPI.
        var tmpSQL = if (fasonGC) {

            """SELECT 
TBLURTFASONSB.BELGE_NO
,TBLCARISB.CARI_ADI
,TBLSTOKSB.STOK_ADI
""" +
                    ",TBLURTFASONSB.GELEN_MAMUL_MIKTAR AS MIKTAR\n"
        } else {
            """SELECT 
TBLURTFASONSB.BELGE_NO
,TBLCARISB.CARI_ADI
,TBLSTOKSB.STOK_ADI
""" +
                    ",TBLURTFASONSB.MAMUL_MALZEME_MIKTAR AS MIKTAR\n"
        }
        // AKTAR_KONTROL is exposed as BELGE_DURUM so that the guide's condition settings below can
        // refer to it.
        tmpSQL += """,TBLURTFASONSB.EVRAK_NO
,TBLURTFASONSB.AKTAR_KONTROL AS BELGE_DURUM
FROM TBLURTFASONSB,TBLCARISB,TBLSTOKSB
WHERE
TBLURTFASONSB.CARI_KODU_RECID = TBLCARISB.REC_NO
AND TBLURTFASONSB.MAMUL_KODU_RECID = TBLSTOKSB.REC_NO
""" + "AND TBLURTFASONSB.SUBE_KODU = " + appInfo.appSube_Kodu + "\n"

        tmpSQL = if (fasonGC) {
            tmpSQL + "AND TBLURTFASONSB.BELGE_TIPI = 64"
        } else {
            tmpSQL + "AND TBLURTFASONSB.BELGE_TIPI = 62"
        }

        findViewById<BitekBt>(R.id.BtnBelge_NoRehber).setBtSQL(tmpSQL)
        // The condition field and value "<1" match documents still at AKTAR_KONTROL 0, which is
        // the value written by BelgeTamamla and by the "Hayır" answer in BtnFisTamamlaClicked.
        findViewById<BitekBt>(R.id.BtnBelge_NoRehber).redKosulField = "BELGE_DURUM"
        findViewById<BitekBt>(R.id.BtnBelge_NoRehber).redKosulDeger = "<1"
        findViewById<BitekBt>(R.id.BtnBelge_NoRehber).setBitekBtEventListener(object : BitekBtEventListener {
            override fun BtAfterGuide() {
                // A picked document is reloaded into the form. No new rows are written.
                eskiBelgeDoldur()
            }
        })
    }

    /**
     * Writes the whole document locally in order: one TBLURTFASONSB header, one TBLURTFASONHR row
     * per recipe line, then the TBLSTOKHR movements, then the number counters. With n lines, the
     * true mode writes n + 3 stock rows and the false mode writes 2n; for n = 3, both give 6.
     */
    private fun BelgeTamamla(fasonGC: Boolean) {
        var tmpBtQuery = BtQuery()
        // A condition that is always false opens an empty result with the table's columns, which
        // Insert then uses for a new row. The same pattern is used for every insert below.
        tmpBtQuery.sql.text = "SELECT * FROM TBLURTFASONSB WHERE 1=2"
        tmpBtQuery.Open()
        tmpBtQuery.Insert()
        tmpBtQuery.FieldByName("MOB_BELGENO").setAsString(findViewById<BtEdit>(R.id.BELGE_NO).BtDataText())
        tmpBtQuery.FieldByName("CARI_KODU_RECID").setAsInteger(GetCariRecID(findViewById<BtEdit>(R.id.CARI_KODU).BtDataText()))
        tmpBtQuery.FieldByName("MAMUL_KODU_RECID").setAsInteger(GetStokRecID(findViewById<BtEdit>(R.id.STOK_KODU).BtDataText()))
        tmpBtQuery.FieldByName("SUBE_KODU").setAsInteger(appInfo.appSube_Kodu)
        tmpBtQuery.FieldByName("BELGE_NO").setAsString(findViewById<BtEdit>(R.id.BELGE_NO).BtDataText())
        tmpBtQuery.FieldByName("EVRAK_NO").setAsString(findViewById<BtEdit>(R.id.EVRAK_NO).BtDataText())
        tmpBtQuery.FieldByName("TARIH").setAsString(findViewById<BtEdit>(R.id.TARIH).BtDataText())
        tmpBtQuery.FieldByName("BELGE_ACIKLAMA").setAsString(findViewById<BtEdit>(R.id.BELGE_ACIKLAMA).BtDataText())
        tmpBtQuery.FieldByName("ISLEM_TIPI").setAsString("T")
        tmpBtQuery.FieldByName("BELGE_ACIK").setAsInteger(1)
        // The header takes its recipe id from the first line and leaves it unset when the list is
        // empty. toInt throws if the stored string is not an integer.
        if (fasonKalemList.isNotEmpty()) tmpBtQuery.FieldByName("RECETE_KODU_RECID").setAsInteger(fasonKalemList.get(0).receteKoduRecID.toInt())
        // Every new document starts with AKTAR_KONTROL "0". Only BtnFisTamamlaClicked changes it
        // afterwards.
        tmpBtQuery.FieldByName("AKTAR_KONTROL").setAsString("0")
        tmpBtQuery.FieldByName("MOBIL_FLAG").setAsInteger(1)
        if (fasonGC) {
            tmpBtQuery.FieldByName("GELEN_MAMUL_MIKTAR").setAsString(findViewById<BtEdit>(R.id.GELEN_MIKTAR).BtDataText())
            tmpBtQuery.FieldByName("BELGE_TIPI").setAsString("64")
            tmpBtQuery.FieldByName("KALAN_MALZEME_VARMI").setAsString(findViewById<BtComboBox>(R.id.KALAN_MALZEME).BtDataText())
            tmpBtQuery.FieldByName("CIKIS_BELGE_NO").setAsString(findViewById<BtEdit>(R.id.CIKIS_BELGENO).BtDataText())
            tmpBtQuery.FieldByName("MAMUL_DEPO_KODU").setAsString(findViewById<BtEdit>(R.id.DEPO_KODU).BtDataText())
            // In the true mode, the delivery date is written from TARIH, because TESLIM_TARIHI is
            // hidden in that mode.
            tmpBtQuery.FieldByName("TESLIM_TARIH").setAsString(findViewById<BtEdit>(R.id.TARIH).BtDataText())
        } else {
            tmpBtQuery.FieldByName("MAMUL_MALZEME_MIKTAR").setAsString(findViewById<BtEdit>(R.id.MIKTAR).BtDataText())
            tmpBtQuery.FieldByName("MALZEME_DEPO_KODU").setAsString(findViewById<BtEdit>(R.id.DEPO_KODU).BtDataText())
            tmpBtQuery.FieldByName("MALZEME_GONDERILECEK").setAsString(findViewById<BtComboBox>(R.id.MALZEME_GONDER).BtDataText())
            tmpBtQuery.FieldByName("BELGE_TIPI").setAsString("62")
            tmpBtQuery.FieldByName("TESLIM_TARIH").setAsString(findViewById<BtEdit>(R.id.TESLIM_TARIHI).BtDataText())
            tmpBtQuery.FieldByName("BIRIM_FIYAT").setAsFloat(findViewById<BtEdit>(R.id.BIRIMFIYAT).GetAsFloat())
            tmpBtQuery.FieldByName("ISEMRI_NO").setAsString(findViewById<BtEdit>(R.id.IS_EMRI_NO).BtDataText())
            // Comes from the work-order guide; if no order was picked, the empty string and 0.0
            // are written.
            tmpBtQuery.FieldByName("ISEMRI_TARIH").setAsString(isEmriTarih)
            tmpBtQuery.FieldByName("ISEMRI_MIKTAR").setAsFloat(isEmriMiktar)
        }
        tmpBtQuery.Post()
        tmpBtQuery.Close()
        var tmpBtQueryHR: BtQuery
        var gcList: ArrayList<String>
        for (i in 0 until fasonKalemList.size) {
            tmpBtQueryHR = BtQuery()
            tmpBtQueryHR.sql.text = "SELECT * FROM TBLURTFASONHR WHERE 1=2"
            tmpBtQueryHR.Open()
            tmpBtQueryHR.Insert()
            tmpBtQueryHR.FieldByName("STOK_KODU_RECID").setAsString(GetStokRecID(fasonKalemList.get(i).stokKodu).toString())
            tmpBtQueryHR.FieldByName("SUBE_KODU").setAsInteger(appInfo.appSube_Kodu)
            tmpBtQueryHR.FieldByName("BELGE_NO").setAsString(findViewById<BtEdit>(R.id.BELGE_NO).BtDataText())
            tmpBtQueryHR.FieldByName("DEPO_KODU").setAsString(findViewById<BtEdit>(R.id.DEPO_KODU).BtDataText())
            tmpBtQueryHR.FieldByName("GC_MIK").setAsString(fasonKalemList.get(i).birimMiktar)
            tmpBtQueryHR.FieldByName("STOK_TIPI").setAsString(fasonKalemList.get(i).stokTipi)
            tmpBtQueryHR.FieldByName("BILESEN_TIPI").setAsInteger(0)
            // Line rows carry -1 here and point to the recipe through RECETEHR_RECID; the real
            // recipe id sits on the header.
            tmpBtQueryHR.FieldByName("RECETE_KODU_RECID").setAsInteger(-1)
            tmpBtQueryHR.FieldByName("RECETEHR_RECID").setAsInteger(fasonKalemList.get(i).receteHrRecID.toInt())
            tmpBtQueryHR.FieldByName("MOBIL_FLAG").setAsInteger(1)
            if (fasonGC) {
                // GON_MIKTAR is the exit document's material quantity times the line's per-unit
                // amount, computed as a Double.
                tmpBtQueryHR.FieldByName("GON_MIKTAR").setAsFloat(malzemeMiktar * fasonKalemList.get(i).birimMiktar.toDouble())
                tmpBtQueryHR.FieldByName("BELGE_TIPI").setAsString("64")
                tmpBtQueryHR.FieldByName("GELEN_MIKTAR").setAsString(fasonKalemList.get(i).gonderilecekMiktar)
                tmpBtQueryHR.FieldByName("KALAN_MIKTAR").setAsString((kalanMiktar * fasonKalemList.get(i).birimMiktar.toDouble() - fasonKalemList.get(i).gonderilecekMiktar.toDouble()).toString())
            } else {
                tmpBtQueryHR.FieldByName("GON_MIKTAR").setAsString(fasonKalemList.get(i).gonderilecekMiktar)
                tmpBtQueryHR.FieldByName("BELGE_TIPI").setAsString("62")
            }
            tmpBtQueryHR.Post()
            tmpBtQueryHR.Close()
        }
        // gcList and belgeTipList hold the same two values. The when blocks below map "62" to
        // GC_ISLEM "-1" and "63" to "1". tmpFloat is used only for the log line.
        gcList = ArrayList<String>()
        gcList.add("62")
        gcList.add("63")
        var belgeTipList = ArrayList<String>()
        belgeTipList.add("62")
        belgeTipList.add("63")
        var tmpFloat = fasonKalemList.size.toFloat()
        println("fason kalem sayısı" + tmpFloat)
        // The true mode first writes one product movement with GC_ISLEM "1", quantity GELEN_MIKTAR
        // and BELGE_TIPI 64.
        if (fasonGC) {
            tmpBtQueryHR = BtQuery()
            tmpBtQueryHR.sql.text = "SELECT * FROM TBLSTOKHR WHERE 1=2"
            tmpBtQueryHR.Open()
            tmpBtQueryHR.Insert()
            tmpBtQueryHR.FieldByName("CARI_KODU_RECID").setAsInteger(GetCariRecID(findViewById<BtEdit>(R.id.CARI_KODU).BtDataText()))
            tmpBtQueryHR.FieldByName("TARIH").setAsString(findViewById<BtEdit>(R.id.TARIH).BtDataText())
            tmpBtQueryHR.FieldByName("GC_ISLEM").setAsString("1")
            tmpBtQueryHR.FieldByName("BELGESB_RECNO").setAsString("1")
            tmpBtQueryHR.FieldByName("STOK_KODU_RECID").setAsString(GetStokRecID(findViewById<BtEdit>(R.id.STOK_KODU).BtDataText()).toString())
            tmpBtQueryHR.FieldByName("SUBE_KODU").setAsInteger(appInfo.appSube_Kodu)
            tmpBtQueryHR.FieldByName("BELGE_NO").setAsString(findViewById<BtEdit>(R.id.BELGE_NO).BtDataText())
            tmpBtQueryHR.FieldByName("DEPO_KODU").setAsString(findViewById<BtEdit>(R.id.DEPO_KODU).BtDataText())
            tmpBtQueryHR.FieldByName("GCMIK").setAsString(findViewById<BtEdit>(R.id.GELEN_MIKTAR).BtDataText())
            tmpBtQueryHR.FieldByName("BELGE_TIPI").setAsString("64")
            // olcuBirimiGetir blocks on its own web-service query. It returns "" when the stock is
            // unknown.
            tmpBtQueryHR.FieldByName("OLCU_BR").setAsString(olcuBirimiGetir(findViewById<BtEdit>(R.id.STOK_KODU).BtDataText()))
            tmpBtQueryHR.FieldByName("MOBIL_FLAG").setAsInteger(1)
            tmpBtQueryHR.Post()
            tmpBtQueryHR.Close()
        }
        for (i in 0 until fasonKalemList.size) {
            // Per recipe line: the true mode writes one row with BELGE_TIPI 67 and GC_ISLEM "-1".
            // The false mode writes two rows with the same quantity and depot, 62 with "-1" and 63
            // with "1".
            if (fasonGC) {
                tmpBtQueryHR = BtQuery()
                tmpBtQueryHR.sql.text = "SELECT * FROM TBLSTOKHR WHERE 1=2"
                tmpBtQueryHR.Open()
                tmpBtQueryHR.Insert()
                tmpBtQueryHR.FieldByName("CARI_KODU_RECID").setAsInteger(GetCariRecID(findViewById<BtEdit>(R.id.CARI_KODU).BtDataText()))
                tmpBtQueryHR.FieldByName("TARIH").setAsString(findViewById<BtEdit>(R.id.TARIH).BtDataText())
                tmpBtQueryHR.FieldByName("BELGESB_RECNO").setAsString("1")
                tmpBtQueryHR.FieldByName("STOK_KODU_RECID").setAsString(GetStokRecID(fasonKalemList.get(i).stokKodu).toString())
                tmpBtQueryHR.FieldByName("SUBE_KODU").setAsInteger(appInfo.appSube_Kodu)
                tmpBtQueryHR.FieldByName("BELGE_NO").setAsString(findViewById<BtEdit>(R.id.BELGE_NO).BtDataText())
                tmpBtQueryHR.FieldByName("DEPO_KODU").setAsString(findViewById<BtEdit>(R.id.DEPO_KODU).BtDataText())
                tmpBtQueryHR.FieldByName("GCMIK").setAsString(fasonKalemList.get(i).gonderilecekMiktar)
                tmpBtQueryHR.FieldByName("BELGE_TIPI").setAsString("67")
                tmpBtQueryHR.FieldByName("GC_ISLEM").setAsString("-1")
                tmpBtQueryHR.FieldByName("OLCU_BR").setAsString(fasonKalemList.get(i).olcu_Birimi_Kodu)
                tmpBtQueryHR.FieldByName("MOBIL_FLAG").setAsInteger(1)
                tmpBtQueryHR.Post()
                tmpBtQueryHR.Close()
            } else {
                for (j in 0 until belgeTipList.size) {
                    tmpBtQueryHR = BtQuery()
                    tmpBtQueryHR.sql.text = "SELECT * FROM TBLSTOKHR WHERE 1=2"
                    tmpBtQueryHR.Open()
                    tmpBtQueryHR.Insert()
                    tmpBtQueryHR.FieldByName("CARI_KODU_RECID").setAsInteger(GetCariRecID(findViewById<BtEdit>(R.id.CARI_KODU).BtDataText()))
                    tmpBtQueryHR.FieldByName("TARIH").setAsString(findViewById<BtEdit>(R.id.TARIH).BtDataText())
                    tmpBtQueryHR.FieldByName("BELGESB_RECNO").setAsString("1")
                    tmpBtQueryHR.FieldByName("STOK_KODU_RECID").setAsString(GetStokRecID(fasonKalemList.get(i).stokKodu).toString())
                    tmpBtQueryHR.FieldByName("SUBE_KODU").setAsInteger(appInfo.appSube_Kodu)
                    tmpBtQueryHR.FieldByName("BELGE_NO").setAsString(findViewById<BtEdit>(R.id.BELGE_NO).BtDataText())
                    tmpBtQueryHR.FieldByName("DEPO_KODU").setAsString(findViewById<BtEdit>(R.id.DEPO_KODU).BtDataText())
                    tmpBtQueryHR.FieldByName("GCMIK").setAsString(fasonKalemList.get(i).gonderilecekMiktar)
                    tmpBtQueryHR.FieldByName("BELGE_TIPI").setAsString(belgeTipList.get(j))
                    tmpBtQueryHR.FieldByName("GC_ISLEM").setAsString(
                        when (gcList.get(j)) {
                            "62" -> {
                                "-1"
                            }
                            "63" -> {
                                "1"
                            }
                            else -> {
                                "1"
                            }
                        }
                    )
                    tmpBtQueryHR.FieldByName("OLCU_BR").setAsString(fasonKalemList.get(i).olcu_Birimi_Kodu)
                    tmpBtQueryHR.FieldByName("MOBIL_FLAG").setAsInteger(1)
                    tmpBtQueryHR.Post()
                    tmpBtQueryHR.Close()
                }
            }
        }

        // The true mode then adds two more product rows from gcList, each with quantity
        // GELEN_MIKTAR: "62" with "-1" and "63" with "1".
        if (fasonGC) {
            for (i in 0 until gcList.size) {
                var tmp = BtQuery()
                tmp.sql.text = "SELECT * FROM TBLSTOKHR WHERE 1=2"
                tmp.Open()
                tmp.Insert()
                tmp.FieldByName("CARI_KODU_RECID").setAsInteger(GetCariRecID(findViewById<BtEdit>(R.id.CARI_KODU).BtDataText()))
                tmp.FieldByName("TARIH").setAsString(findViewById<BtEdit>(R.id.TARIH).BtDataText())
                tmp.FieldByName("GC_ISLEM").setAsString(
                    when (gcList.get(i)) {
                        "62" ->
                            "-1"
                        "63" ->
                            "1"
                        else ->
                            "1"
                    }
                )
                tmp.FieldByName("BELGESB_RECNO").setAsString("1")
                tmp.FieldByName("STOK_KODU_RECID").setAsString(GetStokRecID(findViewById<BtEdit>(R.id.STOK_KODU).BtDataText()).toString())
                tmp.FieldByName("SUBE_KODU").setAsInteger(appInfo.appSube_Kodu)
                tmp.FieldByName("BELGE_NO").setAsString(findViewById<BtEdit>(R.id.BELGE_NO).BtDataText())
                tmp.FieldByName("DEPO_KODU").setAsString(findViewById<BtEdit>(R.id.DEPO_KODU).BtDataText())
                tmp.FieldByName("GCMIK").setAsString(findViewById<BtEdit>(R.id.GELEN_MIKTAR).BtDataText())
                tmp.FieldByName("BELGE_TIPI").setAsString(gcList.get(i))
                tmp.FieldByName("OLCU_BR").setAsString(olcuBirimiGetir(findViewById<BtEdit>(R.id.STOK_KODU).BtDataText()))
                tmp.FieldByName("MOBIL_FLAG").setAsInteger(1)
                tmp.Post()
                tmp.Close()
            }
        }
        // Mode codes and MAS_SERI are rebuilt exactly as in BelgeNumarasiOlustur, so the counter
        // updated here is the same one that proposed BELGE_NO.
        var ekran_modu: String
        var ekran_modu2: String
        var belge_tipi: Int
        if (!fasonGC) {
            ekran_modu = "FSC"
            ekran_modu2 = "MFC"
            belge_tipi = 62
        } else {
            ekran_modu = "FSG"
            ekran_modu2 = "MFG"
            belge_tipi = 64
        }
        val tmpDate = SimpleDateFormat("yy")
        var calendar = Calendar.getInstance()
        val yearNow = tmpDate.format(calendar.time)
        val mounth = calendar.get(Calendar.MONTH)
        val DiffMonth = GetMonthFirstDiff(mounth)
        // The series is formed from the two-digit year, the first character of GetMonthFirstDiff's
        // result, the mode code, "MOB" and the user id left-padded to three digits with '0'; user
        // 7 gives "007".
        val MAS_SERI = yearNow + DiffMonth[0] + ekran_modu + "MOB" + BasinaEkle(appInfo.appUserID.toString(), 3, '0')
        var query = BtQuery()
        query.sql.text = "SELECT MAS_SONNO FROM TBLNUMMAS WHERE MAS_MODUL = '" + ekran_modu + "' AND MAS_SERI = '" + MAS_SERI + "'"
        query.Open()
        // Stores the full BELGE_NO as the last number. BelgeNumarasiOlustur parses this value next
        // time. If the series row is missing, nothing is updated.
        if (query.Found()) {
            query.Edit()
            query.FieldByName("MAS_SONNO").setAsString(findViewById<BtEdit>(R.id.BELGE_NO).BtDataText())
            query.Post()
        }
        // FATIRS_SONNO drops the first three characters of EVRAK_NO, so "ABC0000012" is stored as
        // "0000012". An EVRAK_NO shorter than three characters makes substring throw.
        var tmpNum = findViewById<BtEdit>(R.id.EVRAK_NO).BtDataText()
        query = BtQuery()
        query.sql.text = "UPDATE TBLFATBELGENUMSB " +
                " SET FATIRS_SONNO = '" + tmpNum.substring(3, tmpNum.length) + "'" +
                " ,FATIRSIP_NO = '" + tmpNum + "'" +
                " WHERE FATIRS_SERI = '" + ekran_modu2 + "' AND SUBE_KODU = '" + appInfo.appSube_Kodu + "' AND FATIRSIP = '" + belge_tipi + "'"
        // The UPDATE statement is run through Open, just as the INSERT is in BelgeNumarasiOlustur.
        query.Open()
    }

    /**
     * Proposes the next BELGE_NO for this mode, user and period from TBLNUMMAS, and sets EVRAK_NO
     * from the shared number generator. Neither number is stored back here; BelgeTamamla does that
     * when the document is written.
     */
    private fun BelgeNumarasiOlustur(fasonGC: Boolean) {
        val ekran_modu: String
        val ekran_modu2: String
        val belge_tipi: Int
        if (!fasonGC) {
            ekran_modu = "FSC"
            ekran_modu2 = "MFC"
            belge_tipi = 62
        } else {
            ekran_modu = "FSG"
            ekran_modu2 = "MFG"
            belge_tipi = 64
        }
        val tmpDate = SimpleDateFormat("yy")
        var calendar = Calendar.getInstance()
        val yearNow = tmpDate.format(calendar.time)
        val mounth = calendar.get(Calendar.MONTH)
        val DiffMonth = GetMonthFirstDiff(mounth)
        val MAS_SERI = yearNow + DiffMonth[0] + ekran_modu + "MOB" + BasinaEkle(appInfo.appUserID.toString(), 3, '0')
        val tmpQuery = BtQuery()
        tmpQuery.sql.text = "SELECT MAS_SONNO FROM TBLNUMMAS WHERE MAS_MODUL = '" + ekran_modu + "' AND MAS_SERI = '" + MAS_SERI + "'"
        tmpQuery.Open()
        if (tmpQuery.Found()) {
            if (tmpQuery.FieldByName("MAS_SONNO").AsString().length > 0) {
                // Takes GetString(MAS_SERI.length, 4) of the stored value, parses it, adds one and
                // pads it to four digits with '0'; a parsed 41 becomes "0042". If that part is not
                // numeric, toInt throws.
                findViewById<BtEdit>(R.id.BELGE_NO).SetText(MAS_SERI + BasinaEkle((tmpQuery.FieldByName("MAS_SONNO").AsString().GetString(MAS_SERI.length, 4).toInt() + 1).toString(), 4, '0'))
            } else {
                findViewById<BtEdit>(R.id.BELGE_NO).SetText(MAS_SERI + "0001")
            }
        } else {
            // A series seen for the first time gets a counter row seeded with MAS_SERI + "0001",
            // and the form uses the same number.
            val tmpQuery2 = BtQuery()
            tmpQuery2.sql.text = "INSERT INTO TBLNUMMAS (MAS_MODUL,MAS_SERI,MAS_SONNO) VALUES('" + ekran_modu + "','" + MAS_SERI + "','" + MAS_SERI + "0001')"
            tmpQuery2.Open()
            findViewById<BtEdit>(R.id.BELGE_NO).SetText(MAS_SERI + "0001")
        }

        UretimEvrakNumarasiOlustur(belge_tipi, 10, ekran_modu2)
        // The EVRAK_NUMARASI saved value is read right after UretimEvrakNumarasiOlustur is called,
        // so these two lines must stay in this order.
        findViewById<BtEdit>(R.id.EVRAK_NO).SetText(KayitliVeriString("EVRAK_NUMARASI"))
    }

    /**
     * Shows only the fields for the mode. In both modes the stock code and name are disabled, so
     * the product arrives through the work-order or exit-document guide.
     */
    fun FasonEkranDizayn(ekranDizayn: Boolean) {
        if (!ekranDizayn)
        {
            setTitle("Fason Çıkış")
            findViewById<BtEdit>(R.id.CIKIS_BELGENO).setBtVisible(false)
            findViewById<BtEdit>(R.id.GELEN_MIKTAR).setBtVisible(false)
            findViewById<BtComboBox>(R.id.KALAN_MALZEME).btVisible = false
            findViewById<BtEdit>(R.id.STOK_ADI).setEnabled(false)
            findViewById<BtEdit>(R.id.STOK_KODU).setEnabled(false)
            findViewById<BtComboBox>(R.id.MALZEME_GONDER).setEnabled(false)
            // Only the false mode uses work orders, so only that mode gets the guide's SQL,
            // limited to the current branch and user.
            findViewById<BitekBt>(R.id.BtnIsEmriNoRehber).setBtSQL("SELECT * FROM PrgFn_MobFasonIsEmriOku (" + appInfo.appSube_Kodu + "," + appInfo.appUserID + ")")

        }
        else{
            setTitle("Fason Giriş")
            findViewById<BtEdit>(R.id.BIRIMFIYAT).setBtVisible(false)
            findViewById<BtEdit>(R.id.IS_EMRI_NO).setBtVisible(false)
            findViewById<BtEdit>(R.id.MIKTAR).setBtVisible(false)
            findViewById<BtEdit>(R.id.TESLIM_TARIHI).setBtVisible(false)
            findViewById<BtComboBox>(R.id.MALZEME_GONDER).btVisible = false
            findViewById<BtEdit>(R.id.STOK_ADI).setEnabled(false)
            findViewById<BtEdit>(R.id.STOK_KODU).setEnabled(false)

        }
    }

    /**
     * Rebuilds fasonKalemList from the server's recipe function for one product and a quantity,
     * then rebinds the grid. The list is cleared first, so if the query finds nothing, an empty
     * list is left behind.
     */
    fun ReceteHareketiniOku(mamulStokKodu: String) {
        fasonKalemList.clear()
        // The quantity comes from GELEN_MIKTAR in the true mode and from MIKTAR in the false mode.
        // The field must be filled before this runs.
        val miktarText = if (fasonGC) findViewById<BtEdit>(R.id.GELEN_MIKTAR).BtDataText() else findViewById<BtEdit>(R.id.MIKTAR).BtDataText()
        // BigDecimal throws NumberFormatException on empty or non-numeric text. toPlainString
        // keeps exponent notation out of the SQL, so "1E+3" is sent as 1000.
        val miktar = java.math.BigDecimal(miktarText.trim()).toPlainString()
        var tmpQr = " SELECT * FROM PrgFn_MobFasonReceteHROku ('" + mamulStokKodu.replace("'", "''") + "', " + miktar + ")"
        var btQuery = BtQuery()
        btQuery.setBtUseWebServis(true)
        btQuery.sql.text = tmpQr
        btQuery.Open()
        while (!btQuery.serviceCheck)
            Thread.sleep(50)
        if (btQuery.Found()) {
            btQuery.First()
            var fasonStok: fasonStokBilgileri
            // Walks RecordCount rows from First, calling Next after each one. Every value is kept
            // as a string and parsed later in BelgeTamamla.
            for (i in 0 until btQuery.RecordCount()) {
                fasonStok = fasonStokBilgileri().apply {
                    print("Stok kodu " + btQuery.FieldByName("STOK_KODU").AsString() + "\n")
                    this.stokKodu = btQuery.FieldByName("STOK_KODU").AsString()
                    this.stokAdi = btQuery.FieldByName("STOK_ADI").AsString()
                    this.birimMiktar = btQuery.FieldByName("BR_MIKTAR").AsString()
                    this.gonderilecekMiktar = btQuery.FieldByName("GEREKSINIM").AsString()
                    this.olcu_Birimi_Kodu = btQuery.FieldByName("OLCU_BIRIMI_KODU").AsString()
                    this.stokTipi = btQuery.FieldByName("STOK_TIPI").AsString()
                    this.receteKoduRecID = btQuery.FieldByName("RECETE_KODU_RECID").AsString()
                    this.receteHrRecID = btQuery.FieldByName("RECETEHR_RECID").AsString()
                }
                fasonKalemList.add(fasonStok)
                println(fasonKalemList.size)
                btQuery.Next()
            }
        }
        btQuery.Close()
        fasonStokDetayAdapter = FasonStokDetayAdapter(appContext as Activity, fasonKalemList)
        findViewById<GridView>(R.id.lvFasonKalem).adapter = fasonStokDetayAdapter

    }

    /**
     * Switches between the header panel and the line grid. When opening, the grid height is fitted
     * to the rows: DpToPx(n × 110), so 3 lines give 330 dp and an empty list gives 0. The flag
     * flips on every call.
     */
    fun PanelKalemListeGosterKapat() {
        if (!listVisible) {
            findViewById<BtPanel>(R.id.PnlFasUst).Close()
            findViewById<GridView>(R.id.lvFasonKalem).setVisibility(View.VISIBLE)
            var lparam = findViewById<GridView>(R.id.lvFasonKalem).layoutParams as LinearLayout.LayoutParams
            lparam.height = DpToPx((fasonKalemList.size) * 110f)
            findViewById<GridView>(R.id.lvFasonKalem).layoutParams = lparam
            findViewById<BtPanel>(R.id.PnlFasListe).Open()

        } else {
            findViewById<GridView>(R.id.lvFasonKalem).setVisibility(View.GONE)
            findViewById<BtPanel>(R.id.PnlFasListe).Close()
        }
        listVisible = !listVisible
    }

    /**
     * Runs only when both the grid and fasonKalemList have lines. If the grid is empty, a toast is
     * shown. If the grid has rows but the list is empty, nothing happens.
     */
    fun BtnFisTamamlaClicked(view: View) {
        if (findViewById<GridView>(R.id.lvFasonKalem).count > 0) {
            if (fasonKalemList.size > 0) {
                Sor(
                    mesaj = "Belge Aktarım İçin Onaylansın Mı?",
                    mListener = object : BtMesEventListener {
                        override fun BtMesEvetClick() {
                            // On "Evet" with a connection, every header, line and stock row of
                            // this BELGE_NO is set to AKTAR_KONTROL 1 before the online transfer
                            // starts. Without a connection, no rows change.
                            if (BaglantiKontrol2()) {
                                println("chapter1")
                                var belgeQuery = BtQuery()
                                belgeQuery.sql.text =
                                    "SELECT * FROM TBLURTFASONSB WHERE BELGE_NO = " + findViewById<BtEdit>(
                                        R.id.BELGE_NO
                                    ).SQLText()
                                belgeQuery.Open()
                                if (belgeQuery.Found()) {
                                    belgeQuery.Edit()
                                    belgeQuery.FieldByName("AKTAR_KONTROL").setAsFloat(1.0)
                                    belgeQuery.Post()
                                }

                                println("chapter2")
                                belgeQuery = BtQuery()
                                belgeQuery.sql.text =
                                    "SELECT * FROM TBLURTFASONHR WHERE BELGE_NO = " + findViewById<BtEdit>(
                                        R.id.BELGE_NO
                                    ).SQLText()
                                belgeQuery.Open()
                                // Each of the RecordCount rows gets Write(r) before Edit and Post.
                                for (r in 0 until belgeQuery.RecordCount()) { belgeQuery.Write(r)
                                    belgeQuery.Edit()
                                    belgeQuery.FieldByName("AKTAR_KONTROL").setAsFloat(1.0)
                                    belgeQuery.Post()
                                }

                                println("chapter3")
                                belgeQuery = BtQuery()
                                belgeQuery.sql.text =
                                    "SELECT * FROM TBLSTOKHR WHERE BELGE_NO = " + findViewById<BtEdit>(
                                        R.id.BELGE_NO
                                    ).SQLText()
                                belgeQuery.Open()
                                for (r in 0 until belgeQuery.RecordCount()) { belgeQuery.Write(r)
                                    belgeQuery.Edit()
                                    belgeQuery.FieldByName("AKTAR_KONTROL").setAsFloat(1.0)
                                    belgeQuery.Post()
                                }
                            }
                            runOnUiThread {
                                // The connection is checked a second time here; if it is gone,
                                // only a toast is shown and the activity stays open.
                                if (!BaglantiKontrol2()) {
                                    ToastMessage(
                                        "Internet Bağlantısı Bulunamadı! \n" + "Bu  Durumda Belgeler Aktarılamaz.\n"
                                    )
                                } else {
                                    // Clears the "AnlıkAktarım" flag before starting
                                    // FasonOnlineAktarim. The background thread then polls every
                                    // 500 ms and restarts this screen only when the flag reads
                                    // true again.
                                    VeriKaydetBool(false, "AnlıkAktarım")
                                    FasonOnlineAktarim()
                                    val thread = Thread {
                                        runBlocking {
                                            while (!KayitliVeriBool("AnlıkAktarım")) {
                                                delay(500)
                                            }
                                            val intent = Intent(
                                                appContext,
                                                Fason::class.java
                                            )

                                            // finish followed by startActivity creates a fresh
                                            // instance, which re-reads "Fason" and proposes new
                                            // numbers.
                                            finish()

                                            startActivity(intent)
                                        }
                                    }
                                    thread.start()
                                }
                            }
                        }

                        // "Hayır" sets every row of this BELGE_NO back to AKTAR_KONTROL 0. The
                        // rows stay in the existing-document guide, and the screen restarts empty.
                        override fun BtMesHayirClick() {
                            runOnUiThread {
                                var belgeQuery = BtQuery()
                                belgeQuery.sql.text =
                                    "SELECT * FROM TBLURTFASONSB WHERE BELGE_NO = " + findViewById<BtEdit>(
                                        R.id.BELGE_NO
                                    ).SQLText()
                                belgeQuery.Open()
                                if (belgeQuery.Found()) {
                                    belgeQuery.Edit()
                                    belgeQuery.FieldByName("AKTAR_KONTROL").setAsFloat(0.0)
                                    belgeQuery.Post()
                                }

                                println("chapter2")
                                belgeQuery = BtQuery()
                                belgeQuery.sql.text =
                                    "SELECT * FROM TBLURTFASONHR WHERE BELGE_NO = " + findViewById<BtEdit>(
                                        R.id.BELGE_NO
                                    ).SQLText()
                                belgeQuery.Open()
                                for (r in 0 until belgeQuery.RecordCount()) { belgeQuery.Write(r)
                                    belgeQuery.Edit()
                                    belgeQuery.FieldByName("AKTAR_KONTROL").setAsFloat(0.0)
                                    belgeQuery.Post()
                                }
                                belgeQuery.Close()

                                println("chapter3")
                                belgeQuery = BtQuery()
                                belgeQuery.sql.text =
                                    "SELECT * FROM TBLSTOKHR WHERE BELGE_NO = " + findViewById<BtEdit>(
                                        R.id.BELGE_NO
                                    ).SQLText()
                                belgeQuery.Open()
                                for (r in 0 until belgeQuery.RecordCount()) { belgeQuery.Write(r)
                                    belgeQuery.Edit()
                                    belgeQuery.FieldByName("AKTAR_KONTROL").setAsFloat(0.0)
                                    belgeQuery.Post()
                                }
                                belgeQuery.Close()
                                val intent = Intent(
                                    appContext,
                                    Fason::class.java
                                )
                                finish()
                                startActivity(intent)
                            }
                        }
                    })
            }
        } else {
            ToastMessage("LÜTFEN İŞLEM GİRİNİZ!")
        }

    }

    fun BtnFisIptalClicked(view: View) {
        // Asks for confirmation before deleting; "Hayır" leaves everything as it is.
        Sor("Onay", "Belge Bilgileri Silinecek, \n Emin misiniz?", mListener = object : BtMesEventListener {
            override fun BtMesEvetClick() {
                LocalTemizle()
            }
        })
    }

    fun BtnFisYeniClicked(view: View) {
        // Calls LocalTemizle with no confirmation, so the rows of the current BELGE_NO are removed
        // before the screen restarts.
        LocalTemizle()
    }

    /**
     * Calls Delete once on each of the three queries whose Found is true for the current BELGE_NO,
     * then restarts the activity. It runs even when nothing was written yet.
     */
    fun LocalTemizle() {
        var belgeQuery = BtQuery()
        belgeQuery.sql.text = "SELECT * FROM TBLURTFASONSB WHERE BELGE_NO = " + findViewById<BtEdit>(R.id.BELGE_NO).SQLText()
        belgeQuery.Open()
        if (belgeQuery.Found()) {
            belgeQuery.Delete()
        }
        belgeQuery.Close()

        belgeQuery = BtQuery()
        belgeQuery.sql.text = "SELECT * FROM TBLURTFASONHR WHERE BELGE_NO = " + findViewById<BtEdit>(R.id.BELGE_NO).SQLText()
        belgeQuery.Open()
        if (belgeQuery.Found()) {
            belgeQuery.Delete()
        }
        belgeQuery.Close()

        belgeQuery = BtQuery()
        belgeQuery.sql.text = "SELECT * FROM TBLSTOKHR WHERE BELGE_NO = " + findViewById<BtEdit>(R.id.BELGE_NO).SQLText()
        belgeQuery.Open()
        if (belgeQuery.Found()) {
            belgeQuery.Delete()
        }
        belgeQuery.Close()

        var intent = Intent(appContext, Fason::class.java)
        finish()
        startActivity(intent)
    }

    /**
     * Returns the stock's unit code, or "" if the stock is not found. It blocks while polling the
     * web service.
     */
    fun olcuBirimiGetir(stokKodu: String): String {
        var tmpQuery = BtQuery()
        tmpQuery.setBtUseWebServis(true)
        tmpQuery.sql.text = "SELECT OLCU_BIRIMI_KODU FROM TBLSTOKSB WHERE STOK_KODU = '" + stokKodu.replace("'", "''") + "'"
        tmpQuery.Open()
        while (!tmpQuery.serviceCheck)
            Thread.sleep(50)
        if (tmpQuery.Found()) {
            return tmpQuery.FieldByName("OLCU_BIRIMI_KODU").AsString()
        }
        return ""
    }

    /**
     * Reloads a document picked in the guide, using the BELGE_NO that the guide put into the form.
     * The query's column aliases use the same names as the header field ids, so the header panel
     * is filled from the result by BtFieldsToPanel. The recipe lines are recomputed rather than
     * read from TBLURTFASONHR.
     */
    fun eskiBelgeDoldur() {
        var eskibelgeno = findViewById<BtEdit>(R.id.BELGE_NO).BtDataText().replace("'", "''")
        var tmpSQL = if (fasonGC) {
            """SELECT 
 TBLURTFASONSB.EVRAK_NO AS EVRAK_NO
,TBLCARISB.CARI_KODU AS CARI_KODU
,TBLCARISB.CARI_ADI AS CARI_ADI
,TBLURTFASONSB.CIKIS_BELGE_NO AS CIKIS_BELGENO
,TBLSTOKSB.STOK_KODU AS STOK_KODU
,TBLSTOKSB.STOK_KODU AS STOK_ADI
,TBLURTFASONSB.MAMUL_DEPO_KODU AS DEPO_KODU
,TBLURTFASONSB.GELEN_MAMUL_MIKTAR AS GELEN_MIKTAR
,TBLURTFASONSB.KALAN_MALZEME_VARMI AS KALAN_MALZEME
,TBLURTFASONSB.TARIH AS TARIH
,TBLURTFASONSB.BELGE_ACIKLAMA AS BELGE_ACIKLAMA
FROM TBLURTFASONSB,TBLCARISB,TBLSTOKSB 
WHERE
    TBLURTFASONSB.CARI_KODU_RECID  = TBLCARISB.REC_NO
AND TBLURTFASONSB.MAMUL_KODU_RECID = TBLSTOKSB.REC_NO
AND TBLURTFASONSB.SUBE_KODU = '""" + appInfo.appSube_Kodu + "' \n" +
                    "AND TBLURTFASONSB.BELGE_TIPI = 64\n" +
                    "AND TBLURTFASONSB.BELGE_NO = '" + eskibelgeno + "'"
        } else {
            """SELECT 
 TBLURTFASONSB.EVRAK_NO AS EVRAK_NO
,TBLURTFASONSB.ISEMRI_NO AS IS_EMRI_NO
,TBLCARISB.CARI_KODU AS CARI_KODU
,TBLCARISB.CARI_ADI AS CARI_ADI
,TBLSTOKSB.STOK_KODU AS STOK_KODU
,TBLSTOKSB.STOK_KODU AS STOK_ADI
,TBLURTFASONSB.MALZEME_DEPO_KODU AS DEPO_KODU
,TBLURTFASONSB.MAMUL_MALZEME_MIKTAR AS MIKTAR
,TBLURTFASONSB.BIRIM_FIYAT AS BIRIMFIYAT
,TBLURTFASONSB.MALZEME_GONDERILECEK AS MALZEME_GONDER
,TBLURTFASONSB.TARIH AS TARIH
,TBLURTFASONSB.TESLIM_TARIH AS TESLIM_TARIHI
,TBLURTFASONSB.BELGE_ACIKLAMA AS BELGE_ACIKLAMA
FROM TBLURTFASONSB,TBLCARISB,TBLSTOKSB 
WHERE
    TBLURTFASONSB.CARI_KODU_RECID  = TBLCARISB.REC_NO
AND TBLURTFASONSB.MAMUL_KODU_RECID = TBLSTOKSB.REC_NO
AND TBLURTFASONSB.BELGE_TIPI = 62 
AND TBLURTFASONSB.SUBE_KODU = '""" + appInfo.appSube_Kodu + "' \n" +
                    "AND TBLURTFASONSB.BELGE_NO = '" + eskibelgeno + "'"
        }
        // No rows are written here. If the document is not found, the form is left unchanged.
        var sqlQuery = BtQuery()
        sqlQuery.sql.text = tmpSQL
        sqlQuery.Open()
        if (sqlQuery.Found()) {
            val tmpPnlUst = findViewById<BtPanel>(R.id.PnlFasUst)
            BtFieldsToPanel(tmpPnlUst, sqlQuery)
            // Must run after BtFieldsToPanel, because ReceteHareketiniOku reads its quantity from
            // the field that was just filled.
            ReceteHareketiniOku(sqlQuery.FieldByName("STOK_KODU").AsString())
            findViewById<BtPanel>(R.id.PnlFasUst).BtPnlEnable(false)
            PanelKalemListeGosterKapat()
        }
    }
}
