/*
 * Lists and edits the process records of one CRM entry, whose number comes from the stored CrmNo
 * setting. onCreate loads the grid and the contact combo for that entry, then wires the save,
 * delete, type-change and grid double-click handlers. A double-click loads a row owned by this
 * user into the panel, together with its planned follow-up. Saving inserts or edits the row by
 * REC_NO and numbers new rows. It then writes the planned date, time and note to a separate
 * type-99 row linked by PLAN_SUREC_NO. After each save or delete the panel is cleared and the grid
 * reopened.
 */
package com.obvatia.atikerp.crm

import android.content.pm.ActivityInfo
import android.os.Bundle

import com.obvatia.BitekTools.BitekBt
import com.obvatia.BitekTools.BtAltForm
import com.obvatia.BitekTools.BtComboBox
import com.obvatia.BitekTools.BtEdit
import com.obvatia.BitekTools.BtGrid
import com.obvatia.BitekTools.BtLabel
import com.obvatia.BitekTools.BtPanel
import com.obvatia.atikerp.R
import com.obvatia.bitekmobil.BasinaEkle
import com.obvatia.bitekmobil.BitekBtEventListener
import com.obvatia.bitekmobil.BtComboBoxEventListener
import com.obvatia.bitekmobil.BtFieldsToPanel
import com.obvatia.bitekmobil.BtGridEventListener
import com.obvatia.bitekmobil.BtMes
import com.obvatia.bitekmobil.BtPanelToFields
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.ExceptYakala
import com.obvatia.bitekmobil.GirisBilgi
import com.obvatia.bitekmobil.KayitliVeriBool
import com.obvatia.bitekmobil.KayitliVeriInt
import com.obvatia.bitekmobil.KayitliVeriString
import com.obvatia.bitekmobil.SQLQuery
import com.obvatia.bitekmobil.appInfo

class CRMSurec : BtAltForm() {
    var crmNo: String = ""
    var plasiyerKodu: String = ""
    var aday: Boolean = false

    /**
     * Quotes a value as an SQL string literal by doubling each single quote and wrapping the
     * result in quotes, for example O'Neil becomes 'O''Neil'.
     */
    private fun sqlStr(value: String): String {
        return "'" + value.replace("'", "''") + "'"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_crmsurec)
        // Uncaught exceptions on any thread go to ExceptYakala, tagged with this screen and the
        // CRM number read at this point.
        Thread.setDefaultUncaughtExceptionHandler(ExceptYakala(ekBilgi = "CRM Surec Kayit: " + KayitliVeriString("CrmNo")))
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        title = "CRM Süreç Kayıt - " + KayitliVeriString("CrmNo")

        cl = findViewById(R.id.clCRMSurec)
        pnlList.add(findViewById(R.id.PnlSurecKayit))
        var lb: BtLabel = findViewById(R.id.lblBilgi)
        lb.text = GirisBilgi()

        for (p in pnlList)
            p.btDizaynType = KayitliVeriInt("EkranDizaynType")

        // These values are read once per creation. All later queries and saves use crmNo and
        // plasiyerKodu from here.
        crmNo = KayitliVeriString("CrmNo")
        plasiyerKodu = appInfo.userSettings.rec_PLASIYER_KODU
        aday = KayitliVeriBool("AdayMusteri")

        var grdCRMSurec: BtGrid = findViewById(R.id.GrdCRMSurec)
        // The REC_NO column is aliased KAYIT_NO, which is the column the double-click handler
        // below reads the record number from.
        grdCRMSurec.btSQL.text = "SELECT SUREC_TIPI, SUREC_BAS_TARIH AS BAS_TARIH, SUREC_CRM_YETKILI_ISIM AS YETKILI_ISIM, SUREC_ACIKLAMA, REC_NO AS KAYIT_NO FROM TBLCRM_SUREC WHERE CRM_NO = ${sqlStr(crmNo)}"
        grdCRMSurec.Open()

        var cmbYetkili: BtComboBox = findViewById(R.id.SUREC_CRM_YETKILI_ISIM)
        // Each combo entry is the first name and surname joined by a space, with a missing part
        // turned into an empty string.
        cmbYetkili.btSQL = "SELECT IFNULL(YETKILI_ISIM, '') || ' ' || IFNULL(YETKILI_SOYISIM, '') FROM TBLCRM_YETKILI WHERE CRM_NO = ${sqlStr(crmNo)}"
        cmbYetkili.Open()

        var btnSurecKayit: BitekBt = findViewById(R.id.BtnSurecKayit)
        btnSurecKayit.setBitekBtEventListener(object : BitekBtEventListener{
            override fun BtBeforeNewRec() {
                var pnlSurecKayit: BtPanel = findViewById(R.id.PnlSurecKayit)
                // Starting a new record empties every panel field, including REC_NO, so the next
                // save takes the insert path.
                pnlSurecKayit.BtClearValues()
            }

            override fun BtBeforePost() {
                var planlananTarih: BtEdit = findViewById(R.id.PLANLANAN_TARIH)
                var planlananSaat: BtEdit = findViewById(R.id.PLANLANAN_SAAT)
                var planlananAciklama: BtEdit = findViewById(R.id.PLANLANAN_ACIKLAMA)
                // The three planned fields share one flag. It is true only when the type is not 99
                // and at least one of them has text. For example, entering just a time on a type
                // 10 record sets it for all three.
                planlananTarih.btCancellIsNull = findViewById<BtComboBox>(R.id.SUREC_TIPI).BtDataText() != "99" && (planlananTarih.GetAsString().length > 0 || planlananSaat.GetAsString().length > 0 || planlananAciklama.GetAsString().length > 0)
                planlananSaat.btCancellIsNull = planlananTarih.btCancellIsNull
                planlananAciklama.btCancellIsNull = planlananTarih.btCancellIsNull

                // Nothing is written unless the panel's field check passes.
                if (findViewById<BtPanel>(R.id.PnlSurecKayit).BtCheckUnBoundFields()){
                    ProgressStart("Kayıt Yapılıyor...")
                    var qry: BtQuery = BtQuery()

                    qry.SQL.text = "SELECT * FROM TBLCRM_SUREC WHERE 1=1\n"
                    // Without a REC_NO the query stays unfiltered and opens every row of
                    // TBLCRM_SUREC.
                    if (findViewById<BtEdit>(R.id.REC_NO).NotIsNull())
                        qry.SQL.Add(" AND REC_NO = ${findViewById<BtEdit>(R.id.REC_NO).SQLText()}")

                    qry.Open()
                    // An empty REC_NO always inserts. A REC_NO that matches no row also falls back
                    // to an insert.
                    if (findViewById<BtEdit>(R.id.REC_NO).IsNull())
                        qry.Insert()
                    else
                        if (qry.Found())
                            qry.Edit()
                        else
                            qry.Insert()

                    // mode 1: new record being inserted
                    if (qry.mode == 1){
                        // The new SUREC_NO is one more than the highest in the opened rows; when
                        // REC_NO was empty, that means the whole table. For example, a highest
                        // value of 41 gives 42, which is then passed through BasinaEkle with 10
                        // and '0'. With no rows it stays 0 and gives 1.
                        var maxRecNo: Int = 0
                        for (i in 0 until qry.RecordCount()){
                            if (qry.FieldByName("SUREC_NO").AsInteger() > maxRecNo)
                                maxRecNo = qry.FieldByName("SUREC_NO").AsInteger()

                            qry.Next()
                        }

                        qry.FieldByName("SUREC_NO").setAsString((maxRecNo+1).toString().BasinaEkle(10, '0'))
                    }

                    // Panel values are copied first and CRM_NO and the owner code are set after,
                    // so those two always come from this screen and not from the panel.
                    BtPanelToFields(findViewById<BtPanel>(R.id.PnlSurecKayit), qry)

                    qry.FieldByName("CRM_NO").setAsString(crmNo)
                    qry.FieldByName("SUREC_SORUMLU_SICILNO").setAsString(plasiyerKodu)

                    qry.Post()

                    // After a new row (mode 1) or an edit (mode 0) alike, planned values go to the follow-up.
                    if (findViewById<BtComboBox>(R.id.SUREC_TIPI).BtDataText() != "99" && findViewById<BtEdit>(R.id.PLANLANAN_TARIH).GetAsString().length > 0){
                        var qryS: BtQuery = BtQuery()
                        // The follow-up row is the one whose PLAN_SUREC_NO equals this row's
                        // SUREC_NO. If none exists, it is added as an agenda row (type 99) of this owner.
                        qryS.SQL.text = "SELECT * FROM TBLCRM_SUREC WHERE 1=1 AND PLAN_SUREC_NO = ${sqlStr(qry.FieldByName("SUREC_NO").AsString())}"
                        qryS.Open()
                        // An existing follow-up keeps its link, type, CRM number and owner. Only
                        // its date, time and note are overwritten below.
                        if (qryS.Found())
                            qryS.Edit()
                        else {
                            qryS.Insert()
                            qryS.FieldByName("PLAN_SUREC_NO").setAsString(qry.FieldByName("SUREC_NO").AsString())
                            qryS.FieldByName("SUREC_TIPI").setAsString("99")
                            qryS.FieldByName("CRM_NO").setAsString(crmNo)
                            qryS.FieldByName("SUREC_SORUMLU_SICILNO").setAsString(plasiyerKodu)
                        }
                        qryS.FieldByName("SUREC_BAS_TARIH").setAsString(findViewById<BtEdit>(R.id.PLANLANAN_TARIH).GetAsString())
                        qryS.FieldByName("SUREC_BAS_SAAT").setAsString(findViewById<BtEdit>(R.id.PLANLANAN_SAAT).GetAsString())
                        qryS.FieldByName("SUREC_ACIKLAMA").setAsString(findViewById<BtEdit>(R.id.PLANLANAN_ACIKLAMA).GetAsString())

                        qryS.Post()
                    }

                    // The panel is cleared and the grid emptied and reopened, so the list shows
                    // the saved rows.
                    var pnlSurecKayit: BtPanel = findViewById(R.id.PnlSurecKayit)
                    pnlSurecKayit.BtClearValues()

                    findViewById<BtGrid>(R.id.GrdCRMSurec).Clear()
                    findViewById<BtGrid>(R.id.GrdCRMSurec).Open()

                    ProgressStop()
                }
            }

            override fun BtBeforeDelete() {
                // Delete acts only on a loaded record. With no REC_NO, nothing happens and no
                // progress is shown.
                if (findViewById<BtEdit>(R.id.REC_NO).NotIsNull()){
                    ProgressStart("Lütfen Bekleyiniz...")
                    var qry: BtQuery = BtQuery()
                    qry.SQL.text = "SELECT * FROM TBLCRM_SUREC WHERE 1=1\n"

                    if (findViewById<BtEdit>(R.id.REC_NO).NotIsNull())
                        qry.SQL.Add(" AND REC_NO = ${findViewById<BtEdit>(R.id.REC_NO).SQLText()}")

                    qry.Open()

                    // The panel and grid are refreshed and the toast shown only when a row was
                    // found and deleted.
                    if (qry.Found()){
                        qry.Delete()

                        var pnlSurecKayit: BtPanel = findViewById(R.id.PnlSurecKayit)
                        pnlSurecKayit.BtClearValues()

                        findViewById<BtGrid>(R.id.GrdCRMSurec).Clear()
                        findViewById<BtGrid>(R.id.GrdCRMSurec).Open()
                        ToastMessage("Kayıt Başarıyla Silindi...")
                    }

                    // The progress indicator is stopped whether or not a row was found.
                    ProgressStop()
                }
            }
        })

        var btnSurecTipi: BtComboBox = findViewById(R.id.SUREC_TIPI)
        btnSurecTipi.setBtComboBoxEventListener(object : BtComboBoxEventListener{
            override fun BtAfterChange() {
                // Type 99 has no follow-up, so its planned fields are emptied and hidden. Any
                // other type shows them again without restoring earlier text.
                if (btnSurecTipi.BtDataText() == "99"){
                    findViewById<BtEdit>(R.id.PLANLANAN_TARIH).SetText("")
                    findViewById<BtEdit>(R.id.PLANLANAN_SAAT).SetText("")
                    findViewById<BtEdit>(R.id.PLANLANAN_ACIKLAMA).SetText("")

                    findViewById<BtEdit>(R.id.PLANLANAN_TARIH).setBtVisible(false)
                    findViewById<BtEdit>(R.id.PLANLANAN_SAAT).setBtVisible(false)
                    findViewById<BtEdit>(R.id.PLANLANAN_ACIKLAMA).setBtVisible(false)

                    // The panel is reopened in both branches after the visibility change.
                    findViewById<BtPanel>(R.id.PnlSurecKayit).Open(true)
                }else{
                    findViewById<BtEdit>(R.id.PLANLANAN_TARIH).setBtVisible(true)
                    findViewById<BtEdit>(R.id.PLANLANAN_SAAT).setBtVisible(true)
                    findViewById<BtEdit>(R.id.PLANLANAN_ACIKLAMA).setBtVisible(true)

                    findViewById<BtPanel>(R.id.PnlSurecKayit).Open(true)
                }
            }
        })

        // A double-click reads the KAYIT_NO cell of the clicked row, which holds the REC_NO.
        findViewById<BtGrid>(R.id.GrdCRMSurec).clickCellBaslik = "KAYIT_NO"
        findViewById<BtGrid>(R.id.GrdCRMSurec).setBtGridEventListener(object : BtGridEventListener{
            override fun BtBeforeDblClick() {
                findViewById<BtPanel>(R.id.PnlSurecKayit).BtClearValues()
                // REC_NO is set from the grid before the lookup, so the query and a later save
                // both use this record.
                findViewById<BtEdit>(R.id.REC_NO).SetText(findViewById<BtGrid>(R.id.GrdCRMSurec).clickedCellText)

                var qry: BtQuery = SQLQuery("SELECT * FROM TBLCRM_SUREC WHERE REC_NO = ${findViewById<BtEdit>(R.id.REC_NO).SQLText()}")
                // A row owned by another plasiyerKodu leaves the panel cleared and REC_NO emptied.
                // A save from this state therefore inserts a new record instead of editing that
                // one.
                if (qry.FieldByName("SUREC_SORUMLU_SICILNO").AsString() != plasiyerKodu ){
                    findViewById<BtEdit>(R.id.REC_NO).SetText("")
                    BtMes("Başka Bir Plasiyere Ait Kayıt Düzenlenemez...")
                }else{
                    BtFieldsToPanel(findViewById<BtPanel>(R.id.PnlSurecKayit), qry)

                    // The planned fields are filled only when a follow-up row with this row's
                    // SUREC_NO exists. Otherwise they stay empty from the clear above.
                    var qryS: BtQuery = SQLQuery("SELECT * FROM TBLCRM_SUREC WHERE PLAN_SUREC_NO = ${sqlStr(qry.FieldByName("SUREC_NO").AsString())}")
                    if (qryS.Found()){
                        findViewById<BtEdit>(R.id.PLANLANAN_TARIH).SetText(qryS.FieldByName("SUREC_BAS_TARIH").AsString())
                        findViewById<BtEdit>(R.id.PLANLANAN_SAAT).SetText(qryS.FieldByName("SUREC_BAS_SAAT").AsString())
                        findViewById<BtEdit>(R.id.PLANLANAN_ACIKLAMA).SetText(qryS.FieldByName("SUREC_ACIKLAMA").AsString())
                    }

                }
            }
        })
    }
}
