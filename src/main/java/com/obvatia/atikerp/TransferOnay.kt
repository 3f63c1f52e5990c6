/*
 * Lets the user review and confirm stock transfer documents for the current branch: TBLFATSB
 * headers with BELGE_TIPI 90 and their TBLSTOKHR lines with BELGE_TIPI 91. The filter panel builds
 * the SQL for GrdDonemBelge. Double-clicking a grid row copies that document into PnlOnay, and the
 * later SQL reads its BELGE_NO and KAYIT_NO fields. BtnKalem opens a dialog for setting each
 * line's GCMIK and then recomputes the header's BELGE_DURUM. BtnONAY sets all lines at once.
 * Whether rbOnayBek is checked decides both which status ('H' or 'T') is listed and whether a
 * confirmation fills or clears quantities.
 */
package com.obvatia.atikerp

import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import android.view.Window

import com.obvatia.BitekTools.BtAltForm
import com.obvatia.bitekmobil.BitekBtEventListener
import com.obvatia.bitekmobil.BtGridEventListener
import com.obvatia.bitekmobil.BtMesEventListener
import com.obvatia.bitekmobil.BtPanelEventListener
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.ExceptYakala
import com.obvatia.bitekmobil.BtFieldsToPanel
import com.obvatia.bitekmobil.GirisBilgi
import com.obvatia.bitekmobil.SQLQuery
import com.obvatia.bitekmobil.Sor
import com.obvatia.bitekmobil.appContext
import com.obvatia.bitekmobil.appInfo
import kotlinx.android.synthetic.main.activity_transfer_onay.*
import kotlinx.android.synthetic.main.transfer_onay_kalem.view.*

class TransferOnay : BtAltForm() {
    // Parallel lists: entry i of both lists belongs to the same dialog grid row. The BtnOnayla
    // click fills them and the confirmation handler reads them, so their sizes must stay equal.
    val kalemVeriIndexList = arrayListOf<Int>()
    val kalemVeriList = arrayListOf<Double>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_transfer_onay)
        // Thread.setDefaultUncaughtExceptionHandler is process-wide, so this handler covers every
        // thread, not only this screen.
        Thread.setDefaultUncaughtExceptionHandler(ExceptYakala(formAdi = "Transfer Onay"))
        cl = clTransferOnay
        pnlList.add(PnlFiltre)
        pnlList.add(PnlOnay)
        title = "Transfer Onay"
        // Runs after both panels are added, so both PnlFiltre and PnlOnay get btDizaynType 1.
        pnlList.forEach { it.btDizaynType = 1 }
        lblBilgi.text = GirisBilgi()
        // Starts with the 'H' variant, the same SQL that rbOnayBek's listener sets. The radio
        // listeners below swap it between the 'H' and 'T' variants.
        BtnILK_BELGE_NORehber.btSQL = "SELECT TARIH, BELGE_NO, EVRAK_NO, TBLCARISB.CARI_KODU, TBLCARISB.CARI_ADI, BELGE_ACIKLAMA, VEREN_SUBE, VEREN_DEPO, TBLFATSB.REC_NO, ALAN_SUBE, ALAN_DEPO " +
                "FROM TBLFATSB, TBLCARISB " +
                "WHERE BELGE_TIPI = 90  AND BELGE_DURUM ='H' AND TBLCARISB.REC_NO = TBLFATSB.CARI_KODU_RECID " +
                "AND ALAN_SUBE = " + appInfo.appSube_Kodu

        // Both depot lookups list only depots of the logged-in branch, including the sending side
        // (VEREN_DEPO_KODU).
        ALAN_DEPO_KODU.btSQL = "SELECT DEPO_KODU, DEPO_ADI FROM TBLSTOKDEPOSB WHERE SUBE_KODU = " + appInfo.appSube_Kodu
        ALAN_DEPO_KODU.Open()
        VEREN_DEPO_KODU.btSQL = "SELECT DEPO_KODU, DEPO_ADI FROM TBLSTOKDEPOSB WHERE SUBE_KODU = " + appInfo.appSube_Kodu
        VEREN_DEPO_KODU.Open()
        // The first load always lists 'H' documents whatever the radio state. IFNULL turns a null
        // ALAN_SUBE into 0, so such rows match only when the branch code is 0.
        GrdDonemBelge.btSQL.text = "SELECT TARIH, BELGE_NO, EVRAK_NO, TBLCARISB.CARI_KODU, TBLCARISB.CARI_ADI\n" +
                ",VEREN_SUBE, VEREN_DEPO, (SELECT DEPO_ADI FROM TBLSTOKDEPOSB WHERE TBLFATSB.VEREN_DEPO = TBLSTOKDEPOSB.DEPO_KODU) AS VEREN_DEPO_ADI\n" +
                ",ALAN_DEPO, (SELECT DEPO_ADI FROM TBLSTOKDEPOSB WHERE TBLFATSB.ALAN_DEPO = TBLSTOKDEPOSB.DEPO_KODU) AS ALAN_DEPO_ADI\n" +
                ",TBLFATSB.REC_NO AS KAYIT_NO\n" +
                ",GENEL_TOPLAM\n" +
                "FROM TBLCARISB, TBLFATSB\n" +
                "WHERE BELGE_TIPI = 90 AND CARI_KODU_RECID = TBLCARISB.REC_NO\n" +
                "AND BELGE_DURUM ='H'\n" +
                "AND IFNULL(ALAN_SUBE, 0) = " + appInfo.appSube_Kodu
        GrdDonemBelge.Open()
        // Makes clickedCellText hold the BELGE_NO value of the row the user clicked.
        GrdDonemBelge.clickCellBaslik = "BELGE_NO"
        GrdDonemBelge.setBtGridEventListener(object : BtGridEventListener{
            override fun BtAfterDblClick() {
                // Looks the document up by number alone, with no ALAN_SUBE filter. Single quotes
                // are doubled so a number containing ' still forms valid SQL.
                val cariSQL = SQLQuery("SELECT TBLFATSB.REC_NO AS KAYIT_NO, BELGE_NO, TBLCARISB.CARI_KODU AS CARI_KOD, TBLCARISB.CARI_ADI " +
                        "FROM TBLFATSB, TBLCARISB " +
                        "WHERE BELGE_NO = '" + GrdDonemBelge.clickedCellText.toString().replace("'", "''") + "' AND BELGE_TIPI = 90 " +
                        "AND CARI_KODU_RECID = TBLCARISB.REC_NO")
                // On a hit, PnlOnay receives KAYIT_NO and BELGE_NO, which the line dialog and
                // BtnONAY later put into their SQL. The filter panel is closed, so no refresh can
                // run while a document is selected.
                if (cariSQL.Found()){
                    BtFieldsToPanel(PnlOnay, cariSQL)
                    BtnKalem.visibility = View.VISIBLE
                    PnlFiltre.Close()
                    BtnYenile.visibility = View.GONE
                }
                else{
                    BtnKalem.visibility = View.GONE
                }
            }
        })
        PnlFiltre.setBtPanelEventListener(object : BtPanelEventListener{
            override fun BtOpenChange() {
                // The refresh button is shown only while the filter panel is open.
                BtnYenile.visibility = if(PnlFiltre.btOpened) View.VISIBLE else View.GONE
            }
        })
        // Only the lookup SQL changes here. The grid is not requeried until BtnYenile is pressed.
        rbOnayBek.setOnClickListener {
            if (rbOnayBek.isChecked){
                BtnILK_BELGE_NORehber.btSQL = "SELECT TARIH, BELGE_NO, EVRAK_NO, TBLCARISB.CARI_KODU, TBLCARISB.CARI_ADI, BELGE_ACIKLAMA, VEREN_SUBE, VEREN_DEPO, TBLFATSB.REC_NO, ALAN_SUBE, ALAN_DEPO " +
                        "FROM TBLFATSB, TBLCARISB " +
                        "WHERE BELGE_TIPI = 90  AND BELGE_DURUM ='H' AND TBLCARISB.REC_NO = TBLFATSB.CARI_KODU_RECID " +
                        "AND ALAN_SUBE = " + appInfo.appSube_Kodu
            }
        }
        rbOnaylananlar.setOnClickListener {
            if (rbOnaylananlar.isChecked){
                BtnILK_BELGE_NORehber.btSQL = "SELECT TARIH, BELGE_NO, EVRAK_NO, TBLCARISB.CARI_KODU, TBLCARISB.CARI_ADI, BELGE_ACIKLAMA, VEREN_SUBE, VEREN_DEPO, TBLFATSB.REC_NO, ALAN_SUBE, ALAN_DEPO " +
                        "FROM TBLFATSB, TBLCARISB " +
                        "WHERE BELGE_TIPI = 90  AND BELGE_DURUM ='T' AND TBLCARISB.REC_NO = TBLFATSB.CARI_KODU_RECID " +
                        "AND ALAN_SUBE = " + appInfo.appSube_Kodu
            }
        }
        // Rebuilds the grid SQL from scratch on each press, so filters from an earlier refresh
        // never pile up. It also clears any selected document.
        BtnYenile.setOnClickListener {
            PnlFiltre.Close()
            PnlOnay.BtClearValues()
            BtnKalem.visibility = View.GONE
            GrdDonemBelge.Clear()
            GrdDonemBelge.btSQL.text = "SELECT TARIH, BELGE_NO, EVRAK_NO, TBLCARISB.CARI_KODU, TBLCARISB.CARI_ADI\n" +
                    ",VEREN_SUBE, VEREN_DEPO, (SELECT DEPO_ADI FROM TBLSTOKDEPOSB WHERE TBLFATSB.VEREN_DEPO = TBLSTOKDEPOSB.DEPO_KODU) AS VEREN_DEPO_ADI\n" +
                    ",ALAN_DEPO, (SELECT DEPO_ADI FROM TBLSTOKDEPOSB WHERE TBLFATSB.ALAN_DEPO = TBLSTOKDEPOSB.DEPO_KODU) AS ALAN_DEPO_ADI\n" +
                    ",TBLFATSB.REC_NO AS KAYIT_NO\n" +
                    ",GENEL_TOPLAM\n" +
                    "FROM TBLCARISB, TBLFATSB\n" +
                    "WHERE BELGE_TIPI = 90 AND CARI_KODU_RECID = TBLCARISB.REC_NO\n" +
                    "AND BELGE_DURUM ='" + (if(rbOnayBek.isChecked) "H" else "T") + "'\n" +
                    "AND IFNULL(ALAN_SUBE, 0) = " + appInfo.appSube_Kodu
            // Each optional filter is appended only when its field has a value.
            if (BELGE_NO.NotIsNull()) GrdDonemBelge.btSQL.Add(" AND BELGE_NO = " + BELGE_NO.SQLText() + "\n")
            if (ALAN_DEPO_KODU.NotIsNull()) GrdDonemBelge.btSQL.Add(" AND ALAN_DEPO = " + ALAN_DEPO_KODU.SQLText())
            if (VEREN_DEPO_KODU.NotIsNull()) GrdDonemBelge.btSQL.Add(" AND VEREN_DEPO = " + VEREN_DEPO_KODU.SQLText())
            // Date cases: both dates give an inclusive BETWEEN, only BASTAR gives ">=", and only
            // BITTAR gives "<=".
            if (BASTAR.NotIsNull() || BITTAR.NotIsNull()){
                if (BASTAR.NotIsNull() && BITTAR.NotIsNull()) GrdDonemBelge.btSQL.Add(" AND TARIH BETWEEN " + BASTAR.SQLText() + " AND " + BITTAR.SQLText())
                else if(BITTAR.IsNull()) GrdDonemBelge.btSQL.Add(" AND TARIH >= " + BASTAR.SQLText())
                else GrdDonemBelge.btSQL.Add(" AND TARIH <= " + BITTAR.SQLText())
            }
            GrdDonemBelge.Open()
        }
        // Shows the type-91 lines of the selected document. It relies on BELGE_NO and KAYIT_NO
        // already being filled in PnlOnay by the double-click.
        BtnKalem.setOnClickListener {
            val builder = AlertDialog.Builder(appContext)
            val view = (appContext as Activity).layoutInflater.inflate(R.layout.transfer_onay_kalem, null)
            val dialog = builder.create()
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setView(view)
            val dialogGrdStok = view.GrdStok
            // KALAN_MIKTAR = TESLIM_MIKTAR − GCMIK, so 10 ordered with 4 delivered shows 6. The
            // column named TESLIM_MIKTAR in the grid actually holds GCMIK, and TOP_MIKTAR holds
            // the stored TESLIM_MIKTAR.
            dialogGrdStok.btSQL.text = "SELECT\n" +
                    "SB.STOK_KODU\n" +
                    ",SB.STOK_ADI\n" +
                    ",HR.TESLIM_MIKTAR - HR.GCMIK AS KALAN_MIKTAR\n" +
                    ",HR.GCMIK AS TESLIM_MIKTAR\n" +
                    ",HR.TESLIM_MIKTAR AS TOP_MIKTAR\n" +
                    ",HR.STOK_NF AS NET_FIYAT\n" +
                    ",HR.STOK_BF AS BR_FIYAT\n" +
                    ",(IFNULL(STOK_NF,0)*IFNULL(TESLIM_MIKTAR,0)) AS TUTAR\n" +
                    ",HR.REC_NO AS KAYIT_NO\n" +
                    "FROM TBLSTOKHR HR\n" +
                    "\t,TBLSTOKSB SB \n" +
                    "\t,TBLFATSB FT\n" +
                    "WHERE HR.STOK_KODU_RECID = SB.REC_NO\n" +
                    "AND HR.BELGESB_RECNO = FT.REC_NO\n" +
                    "AND FT.BELGE_TIPI IN (90, 91)\n" +
                    "AND HR.BELGE_TIPI = 91\n" +
                    "AND HR.BELGE_NO = " + BELGE_NO.SQLText() + "\n" +
                    "AND HR.BELGESB_RECNO = " + KAYIT_NO.SQLText() + "\n" +
                    "AND FT.ALAN_SUBE = " + appInfo.appSube_Kodu
            dialogGrdStok.Open()
            // The grid's redKosul condition applies to rows whose TESLIM_MIKTAR column (the GCMIK
            // alias) is ">0.0".
            dialogGrdStok.redKosulField = "TESLIM_MIKTAR"
            dialogGrdStok.redKosulDeger = ">0.0"
            dialogGrdStok.clickCellBaslik = "KAYIT_NO"
            view.BtnOnayla.setOnClickListener {
                val grdView = view.GrdStok
                // Cleared first, so pressing Onayla twice does not append the same rows again.
                kalemVeriIndexList.clear()
                kalemVeriList.clear()
                for (i in 0 until grdView.RecordCount()){
                    // KAYIT_NO arrives as text and goes through Double to Int, so "125.0" becomes
                    // 125. A missing or non-numeric value throws here.
                    kalemVeriIndexList.add(grdView.getRowByIndex(i)!!["KAYIT_NO"]!!.toDouble().toInt())
                    // An empty or unparsable quantity becomes 0.0, which later resets that line's
                    // GCMIK to 0.
                    kalemVeriList.add(grdView.getRowByIndex(i)!!["TESLIM_MIKTAR"]?.toDoubleOrNull() ?: 0.0)
                }
                val sorListener = object : BtMesEventListener{
                    override fun BtMesEvetClick() {
                        // With an empty grid nothing is written and the dialog just closes.
                        if (kalemVeriList.size > 0){
                            val loopCount = kalemVeriList.size
                            for (i in 0 until loopCount){
                                val query = BtQuery()
                                // Each line is reloaded by REC_NO and its GCMIK overwritten with
                                // the grid value. A line that no longer exists is skipped.
                                query.SQL.text = "SELECT * FROM TBLSTOKHR WHERE REC_NO = ${kalemVeriIndexList[i]}"
                                query.Open()
                                if (query.Found()){
                                    query.Edit()
                                    query.FieldByName("GCMIK").setAsFloat(kalemVeriList[i])
                                    query.Post()
                                }
                            }
                            // Re-reads every line of the document after the writes, so the status
                            // check sees the new GCMIK values.
                            val totalCount = SQLQuery("SELECT GCMIK, TESLIM_MIKTAR FROM TBLSTOKHR WHERE BELGE_NO = " + BELGE_NO.SQLText() + " AND BELGE_TIPI = 91 AND BELGESB_RECNO IN (SELECT REC_NO FROM TBLFATSB WHERE BELGE_NO = " + BELGE_NO.SQLText() + " AND BELGE_TIPI = 90 AND ALAN_SUBE = " + appInfo.appSube_Kodu + ")")
                            // the document counts as complete only when every line's GCMIK equals its TESLIM_MIKTAR
                            var complated = true
                            // The comparison is exact floating-point equality. With no lines
                            // found, complated stays true and the header becomes 'T'.
                            if (totalCount.Found()){
                                for (i in 0 until totalCount.RecordCount()){
                                    if (totalCount.FieldByName("GCMIK").AsFloat() != totalCount.FieldByName("TESLIM_MIKTAR").AsFloat()){
                                        complated = false
                                    }
                                    totalCount.Next()
                                }
                            }
                            val query = BtQuery()
                            query.SQL.text = "SELECT * FROM TBLFATSB WHERE BELGE_NO = " + BELGE_NO.SQLText() + " AND BELGE_TIPI = 90 AND ALAN_SUBE = " + appInfo.appSube_Kodu
                            query.Open()
                            if (query.Found()){
                                query.Edit()
                                // A partly delivered document stays 'H', so it remains in the
                                // pending list for later sessions.
                                query.FieldByName("BELGE_DURUM").setAsString(if (complated) "T" else "H")
                                query.Post()
                            }
                            // Reopens the grid with its last SQL, so the current filters are kept.
                            GrdDonemBelge.Clear()
                            GrdDonemBelge.Open()
                            PnlOnay.BtClearValues()
                            BtnKalem.visibility = View.GONE
                        }
                        dialog.dismiss()
                    }

                    // Refreshes the grid and hides BtnKalem without writing anything. Unlike the
                    // yes path, it leaves PnlOnay filled.
                    override fun BtMesHayirClick() {
                        GrdDonemBelge.Clear()
                        GrdDonemBelge.Open()
                        BtnKalem.visibility = View.GONE
                        dialog.dismiss()
                    }
                }
                // The question text depends on the radio, but the yes handler writes the grid
                // quantities the same way in both modes.
                Sor(mesaj = if(rbOnayBek.isChecked) "Gelen Transfer Kayıtlarını Onaylıyor Musunuz?" else "Onay İşlemini Geri Almak İstediğinizden Emin Misiniz?", mListener = sorListener)
            }
            // Closes the dialog without writing.
            view.BtnIptal.setOnClickListener {
                dialog.dismiss()
            }
            dialog.show()
        }
        // Acts on the whole selected document. With rbOnayBek checked, every line's GCMIK becomes
        // its TESLIM_MIKTAR and the header becomes 'T'. Otherwise GCMIK goes to 0 and the header
        // to 'H'. AKTAR_KONTROL is set to 1.0 on lines and header in both modes.
        BtnONAY.bitekBtEventListener = object : BitekBtEventListener{
            override fun BtAfterClick() {
                val sorListener = object : BtMesEventListener{
                    override fun BtMesEvetClick() {
                        // Selects the same line set the dialog's status check uses.
                        val stokHR = SQLQuery("SELECT REC_NO FROM TBLSTOKHR WHERE BELGE_NO = " + BELGE_NO.SQLText() + " AND BELGE_TIPI = 91 AND BELGESB_RECNO IN (SELECT REC_NO FROM TBLFATSB WHERE BELGE_NO = " + BELGE_NO.SQLText() + " AND BELGE_TIPI = 90 AND ALAN_SUBE = " + appInfo.appSube_Kodu + ")")
                        if (stokHR.Found()){
                            for (i in 0 until stokHR.RecordCount()){
                                val query = BtQuery()
                                // Uses the REC_NO of stokHR's current row. stokHR.Next() at the
                                // end of the loop moves to the following line.
                                query.SQL.text = "SELECT * FROM TBLSTOKHR WHERE REC_NO = " + stokHR.FieldByName("REC_NO").AsInteger()
                                query.Open()
                                if (query.Found()){
                                    query.Edit()
                                    query.FieldByName("GCMIK").setAsFloat(if(rbOnayBek.isChecked) query.FieldByName("TESLIM_MIKTAR").AsFloat() else 0.0)
                                    query.FieldByName("AKTAR_KONTROL").setAsFloat(1.0)
                                    query.Post()
                                }
                                stokHR.Next()
                            }
                        }
                        val query = BtQuery()
                        query.SQL.text = "SELECT * FROM TBLFATSB WHERE BELGE_NO = " + BELGE_NO.SQLText() + " AND BELGE_TIPI = 90 AND ALAN_SUBE = " + appInfo.appSube_Kodu
                        query.Open()
                        if (query.Found()){
                            query.Edit()
                            query.FieldByName("BELGE_DURUM").setAsString(if(rbOnayBek.isChecked) "T" else "H")
                            query.FieldByName("AKTAR_KONTROL").setAsFloat(1.0)
                            query.Post()
                        }
                        // Clears the selected document and refreshes the grid, so the changed
                        // document leaves or enters the list according to the current status
                        // filter.
                        PnlOnay.BtClearValues()
                        GrdDonemBelge.Clear()
                        GrdDonemBelge.Open()
                        BtnKalem.visibility = View.GONE
                    }
                }
                Sor(mesaj = if(rbOnayBek.isChecked) "Gelen Transfer Kayıtlarını Onaylıyor Musunuz?" else "Onay İşlemini Geri Almak İstediğinizden Emin Misiniz?", mListener = sorListener)
            }

        }
    }
}
