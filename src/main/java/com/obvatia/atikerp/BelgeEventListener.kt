/*
 * Handles record events for the bank line entry screen: preparing a new line, saving it and
 * deleting it. Saving checks both panels first. It then updates the evrak number counter in
 * TBLOTONUM and the belge series counter in TBLNUMMAS, and only after that writes the line to
 * TBLBANKHR. All screen fields are read and reset through hr, the activity passed in. belgeSeri is
 * used only for the TBLNUMMAS lookup and insert.
 */
package com.obvatia.atikerp

import com.obvatia.BitekTools.BtComboBox
import com.obvatia.BitekTools.BtEdit
import com.obvatia.BitekTools.BtPanel
import com.obvatia.atikerp.Libs.GetBankaRecID
import com.obvatia.bitekmobil.BitekBtEventListener
import com.obvatia.bitekmobil.BtEditEventListener
import com.obvatia.bitekmobil.BtMes
import com.obvatia.bitekmobil.BtMesEventListener
import com.obvatia.bitekmobil.BtPanelToFields
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.Sor
import com.obvatia.bitekmobil.appInfo

class BelgeEventListener(activity: BankaAcilisHR, belgeserisi: String) : BitekBtEventListener {
    private val hr: BankaAcilisHR
    /**
     * Series code that is matched against MAS_SERI in TBLNUMMAS, and written there when a new
     * series row is created.
     */
    private val belgeSeri: String

    init {
        this.hr = activity
        this.belgeSeri = belgeserisi
    }

    /**
     * Before a new line, re-enables the type combo, empties the line panel and reapplies
     * BELGE_TIPIChange for the current selection.
     */
    override fun BtBeforeNewRec() {
        hr.findViewById<BtComboBox>(R.id.BELGE_TIPI).setEnabled(true)
        hr.findViewById<BtPanel>(R.id.PnlKalem).BtClearValues()
        hr.BELGE_TIPIChange()
    }

    override fun BtBeforePost() {
        // Focus is cleared and the EVRAK_NO exit handler is run first, so an edit in progress goes
        // through its exit handling before the panels are checked.
        hr.findViewById<BtPanel>(R.id.PnlKalem).ClearFocus()
        var btEdLis: BtEditEventListener? = hr.findViewById<BtEdit>(R.id.EVRAK_NO).btEditEventListener?:null
        if (btEdLis != null) {
                btEdLis.BtExit()
        }
        // Both panels must pass BtCheckUnBoundFields before any table is touched.
        if (hr.findViewById<BtPanel>(R.id.PnlBilgi).BtCheckUnBoundFields() && hr.findViewById<BtPanel>(R.id.PnlKalem).BtCheckUnBoundFields()) {
            // The counter only advances when the user kept the proposed number, which is the user
            // ID followed by defEvrakNo. For example, user 7 and defEvrakNo 00012 give 700012. A
            // typed-over number leaves TBLOTONUM alone.
            if (hr.findViewById<BtEdit>(R.id.EVRAK_NO).GetAsString() == appInfo.appUserID.toString() + hr.defEvrakNo) {
                val qryOtonum = BtQuery()
                // There is one TBLOTONUM row per user, keyed by TBLBANKHR_EVRAK_NOMOB plus the
                // user ID. It is updated if present; otherwise it is created and an info message
                // is shown.
                qryOtonum.SQL.setText("SELECT * FROM TBLOTONUM WHERE TABLE_FIELD_NAME = '" + "TBLBANKHR_EVRAK_NOMOB" + appInfo.appUserID + "'")
                qryOtonum.Open()
                if (qryOtonum.Found()) {
                    qryOtonum.Edit()
                    qryOtonum.FieldByName("SON_NUM").setAsString(hr.defEvrakNo)
                    qryOtonum.Post()
                } else {
                    qryOtonum.Insert()
                    qryOtonum.FieldByName("TABLE_FIELD_NAME").setAsString("TBLBANKHR_EVRAK_NOMOB" + appInfo.appUserID)
                    qryOtonum.FieldByName("SON_NUM").setAsString(hr.defEvrakNo)
                    qryOtonum.Post()
                    BtMes(".::Bilgi::.", "Numaratöre uygun \nYeni Seri Açıldı")
                }
                qryOtonum.Close()
            }

            val qryNummas = BtQuery()
            qryNummas.SQL.setText("SELECT * FROM TBLNUMMAS WHERE (MAS_MODUL = 'BN' OR MAS_MODUL = 'bn') AND MAS_SERI = '" + belgeSeri + "'")
            qryNummas.Open()
            if (qryNummas.Found()) {
                // An existing series row is updated only while BELGE_NO still equals the proposed
                // defBelgeNo, whereas a missing series row is always created from the current
                // BELGE_NO.
                if (hr.findViewById<BtEdit>(R.id.BELGE_NO).GetAsString() == hr.defBelgeNo) {
                    qryNummas.Edit()
                    qryNummas.FieldByName("MAS_SONNO").setAsString(hr.findViewById<BtEdit>(R.id.BELGE_NO).BtDataText())
                    qryNummas.Post()
                }
            } else {
                qryNummas.Insert()
                qryNummas.FieldByName("MAS_MODUL").setAsString("BN")
                qryNummas.FieldByName("MAS_SERI").setAsString(belgeSeri)
                qryNummas.FieldByName("MAS_SONNO").setAsString(hr.findViewById<BtEdit>(R.id.BELGE_NO).BtDataText())
                qryNummas.Post()
                BtMes(".::Bilgi::.", "Belge Numaratörü İçin\n Yeni Seri Açıldı")
            }
            qryNummas.Close()

            val qryBankhr = BtQuery()
            // A line is matched by branch and BELGE_NO, and also by REC_NO when KAYIT_NO is
            // positive. A positive KAYIT_NO edits that line; zero or less inserts a new one.
            qryBankhr.SQL.setText("SELECT * FROM TBLBANKHR WHERE SUBE_KODU = " + appInfo.appSube_Kodu + " AND BELGE_NO = " + hr.findViewById<BtEdit>(R.id.BELGE_NO).SQLText())
            if (hr.findViewById<BtEdit>(R.id.KAYIT_NO).GetAsInteger() > 0)
                qryBankhr.SQL.Add(" AND REC_NO = " + hr.findViewById<BtEdit>(R.id.KAYIT_NO).SQLText())
            qryBankhr.Open()
            if (hr.findViewById<BtEdit>(R.id.KAYIT_NO).GetAsInteger() > 0)
                qryBankhr.Edit()
            else
                qryBankhr.Insert()
            // Both panels are copied into the row first, so the fields set below take precedence
            // over any value the panels supplied for them.
            BtPanelToFields(hr.findViewById<BtPanel>(R.id.PnlBilgi), qryBankhr)
            BtPanelToFields(hr.findViewById<BtPanel>(R.id.PnlKalem), qryBankhr)
            qryBankhr.FieldByName("MODUL_KOD").setAsString("bn")
            // The journal description is the EVRAK_NO text, then " Nl. ", then the text returned
            // by GetIslemAciklama.
            qryBankhr.FieldByName("YEVMIYE_ACIKLAMA").setAsString(hr.findViewById<BtEdit>(R.id.EVRAK_NO).GetAsString() + " Nl. " + hr.GetIslemAciklama())
            qryBankhr.FieldByName("MUHFISNUM").setAsString(hr.findViewById<BtEdit>(R.id.BELGE_NO).GetAsString())
            qryBankhr.FieldByName("TAKIP_EVRAK_YERI").setAsString("C")
            qryBankhr.FieldByName("MOBIL_FLAG").setAsInteger(1)
            qryBankhr.FieldByName("AKTAR_KONTROL").setAsFloat(0.0)
            // The account code typed in BANKA_HESAPKODU is turned into its record ID through
            // GetBankaRecID.
            qryBankhr.FieldByName("BANKA_HESAP_KODU_RECID").setAsInteger(GetBankaRecID(hr.findViewById<BtEdit>(R.id.BANKA_HESAPKODU).GetAsString()))
            qryBankhr.Post()
            // The message wording depends on whether qryBankhr.mode is 0 after Post.
            hr.ToastMessage("Kayıt " + (if (qryBankhr.mode == 0) "Düzenlendi" else "Eklendi"))
            val qrySirket = BtQuery()
            // Resets AKTAR_KONTROL to 0 on the document row this query finds, so after any line
            // change the document is no longer marked as completed.
            qrySirket.SQL.setText("SELECT * FROM TBLBANKHR WHERE SUBE_KODU = " + appInfo.appSube_Kodu + " AND BELGE_NO = " + hr.findViewById<BtEdit>(R.id.BELGE_NO).SQLText())
            qrySirket.Open()
            if (qrySirket.Found()) {
                qrySirket.Edit()
                qrySirket.FieldByName("AKTAR_KONTROL").setAsFloat(0.0)
                qrySirket.Post()
            }
        } else return // refused: the entered line stays for the user to complete
        // After a successful save, the line panel is emptied, the line list is reloaded and the
        // type combo is re-enabled for the next line.
        hr.findViewById<BtPanel>(R.id.PnlKalem).BtClearValues()
        hr.KalemListeYenile()
        hr.findViewById<BtComboBox>(R.id.BELGE_TIPI).setEnabled(true)
    }

    override fun BtBeforeDelete() {
        // Only saved lines with a positive KAYIT_NO can be deleted. The row is looked up by
        // BELGE_NO and REC_NO before the user is asked.
        if (hr.findViewById<BtEdit>(R.id.KAYIT_NO).GetAsInteger() <= 0) return
        if (hr.findViewById<BtEdit>(R.id.KAYIT_NO).NotIsNull()) {
            val qryBankhr = BtQuery()
            qryBankhr.SQL.setText("SELECT * FROM TBLBANKHR WHERE BELGE_NO = " + hr.findViewById<BtEdit>(R.id.BELGE_NO).SQLText() + " AND REC_NO = " + hr.findViewById<BtEdit>(R.id.KAYIT_NO).SQLText())
            qryBankhr.Open()
            // Deletion happens only in the Yes callback; declining leaves the row and the screen
            // untouched.
            Sor("Onay", "Kayıt Silinecek Emin misiniz?", null, object : BtMesEventListener {
                override fun BtMesEvetClick() {
                    hr.findViewById<BtPanel>(R.id.PnlKalem).ClearFocus()
                    qryBankhr.Delete()
                    qryBankhr.Close()
                    hr.findViewById<BtPanel>(R.id.PnlKalem).BtClearValues()
                    hr.findViewById<BtComboBox>(R.id.BELGE_TIPI).setEnabled(true)
                    hr.KalemListeYenile()
                }
            })
        }
    }
}
