/*
 * Runs an Android form that creates, edits and deletes CRM prospect rows in TBLCRM_KAYIT, their
 * contact people in TBLCRM_YETKILI, and the link from a prospect to a current-account code. All
 * wiring happens in onCreate: button and edit listeners read and write the views directly and run
 * SQLQuery objects, so the views and plasiyerKodu are the only shared state. A new prospect number
 * comes from a per-user counter row in TBLOTONUM, and that row moves forward only after a new
 * prospect is posted. Saving a prospect opens the contacts and current-account panels, which
 * otherwise start closed. A CRM number stored under the key CRMKayitCrmNo makes the form load that
 * record at start and then clear the key.
 */
package com.obvatia.atikerp.crm

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.support.constraint.ConstraintLayout

import com.obvatia.BitekTools.BitekBt
import com.obvatia.BitekTools.BtAltForm
import com.obvatia.BitekTools.BtEdit
import com.obvatia.BitekTools.BtLabel
import com.obvatia.BitekTools.BtPanel
import com.obvatia.atikerp.Libs.CariKontol
import com.obvatia.atikerp.R
import com.obvatia.bitekmobil.BasinaEkle
import com.obvatia.bitekmobil.BitekBtEventListener
import com.obvatia.bitekmobil.BtEditEventListener
import com.obvatia.bitekmobil.BtMes
import com.obvatia.bitekmobil.BtMesEventListener
import com.obvatia.bitekmobil.BtFieldsToPanel
import com.obvatia.bitekmobil.BtPanelToFields
import com.obvatia.bitekmobil.ExceptYakala
import com.obvatia.bitekmobil.GetString
import com.obvatia.bitekmobil.GirisBilgi
import com.obvatia.bitekmobil.KayitliVeriInt
import com.obvatia.bitekmobil.KayitliVeriString
import com.obvatia.bitekmobil.SQLQuery
import com.obvatia.bitekmobil.Sor
import com.obvatia.bitekmobil.VeriKaydetString
import com.obvatia.bitekmobil.appInfo

class CRMMusteri : BtAltForm() {
    /**
     * Representative code for the logged-in user, read once in onCreate. It filters the prospect
     * guide and is written into TEMSILCI_KODU when a prospect is posted.
     */
    private var plasiyerKodu:String = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_crmmusteri)
        // The handler is installed for every thread, not only this form, and stays in place until
        // something else replaces it.
        Thread.setDefaultUncaughtExceptionHandler(ExceptYakala(formAdi = "CRM Musteri Aday Kayit"))
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        cl = findViewById<ConstraintLayout>(R.id.clCRMMusteri)
        pnlList.add(findViewById<BtPanel>(R.id.PnlCRMKayit))
        pnlList.add(findViewById<BtPanel>(R.id.PnlCRMYetkililer))

        this.setTitle("CRM Müşteri Aday Kayıt")
        // Each panel in pnlList gets the design type stored under EkranDizaynType. Only the two
        // panels added just above are in that list.
        for (panel in pnlList) {
            panel.btDizaynType = KayitliVeriInt("EkranDizaynType")
        } //for Renk Duzeltme Kısmı
        var lblBilgi = findViewById<BtLabel>(R.id.lblBilgi)
        lblBilgi.setText(GirisBilgi())


        plasiyerKodu = appInfo.userSettings.rec_PLASIYER_KODU
        findViewById<BitekBt>(R.id.BtnCRMRehberi).btSQL = "SELECT CRM_NO, KISI_ADI, KISI_SOYADI FROM TBLCRM_KAYIT WHERE TEMSILCI_KODU = '"+plasiyerKodu + "'"

        //CRM NO çekme kısmı
        var sqlSQL = SQLQuery("SELECT SON_NUM FROM TBLOTONUM WHERE TABLE_FIELD_NAME = 'TBLCRM_KAYIT_CRM_NO_MOB"+BasinaEkle(appInfo.appUserID.toString(), 3, '0')+"'")
        // The counter row key is TBLCRM_KAYIT_CRM_NO_MOB followed by BasinaEkle(appUserID, 3,
        // '0'), so each user has a separate counter. The number is that same user part plus
        // BasinaEkle of the next counter value, width 7. For example, if GetString(SON_NUM, 3, 10)
        // yields "41", the suffix comes from "42". If that text is not numeric, toInt throws
        // NumberFormatException.
        if(sqlSQL.Found()) {
            findViewById<BtEdit>(R.id.CRM_NO).SetText(BasinaEkle(appInfo.appUserID.toString(), 3, '0') + BasinaEkle((GetString(sqlSQL.FieldByName("SON_NUM").AsString(), 3,10).toInt() + 1).toString(), 7, '0') )
        } else {
            // With no counter row yet, the suffix is built from "1". Nothing is stored until a new
            // prospect is posted, so reopening the form shows the same number.
            findViewById<BtEdit>(R.id.CRM_NO).SetText(BasinaEkle(appInfo.appUserID.toString(), 3, '0') + BasinaEkle("1", 7, '0'))
        }
        findViewById<BitekBt>(R.id.BtnADRES_ILCERehber).bitekBtEventListener = object: BitekBtEventListener {
            // The district guide needs the province code held in ADRES_IL.btExData, not the
            // visible text. Without a province value or code, the SQL is set to an empty string.
            override fun BtBeforeClick() {
                if (findViewById<BtEdit>(R.id.ADRES_IL).IsNull())
                    findViewById<BitekBt>(R.id.BtnADRES_ILCERehber).btSQL = ""
                else {
                    if(findViewById<BtEdit>(R.id.ADRES_IL).btExData.length == 0)
                        findViewById<BitekBt>(R.id.BtnADRES_ILCERehber).btSQL = ""
                    else
                        findViewById<BitekBt>(R.id.BtnADRES_ILCERehber).btSQL = "SELECT ILCE_ISIM, ILCE_KODU FROM BITEK_ILCELER WHERE IL_KODU = (SELECT IL_KODU FROM BITEK_ILLER WHERE IL_KODU = '"+findViewById<BtEdit>(R.id.ADRES_IL).btExData+"')"
                }
            }
        }
        findViewById<BitekBt>(R.id.BtnCRMRehberi).bitekBtEventListener = object: BitekBtEventListener {
            // After the guide has filled CRM_NO, the full row is read again and copied into the
            // prospect panel. If no row matches, the panel is cleared instead.
            override fun BtAfterGuide() {
                ProgressStart("Lütfen Bekleyiniz...")
                val sCRM = SQLQuery("SELECT * FROM TBLCRM_KAYIT WHERE CRM_NO = "+ findViewById<BtEdit>(R.id.CRM_NO).SQLText())
                if(sCRM.Found()) {
                    BtFieldsToPanel(findViewById<BtPanel>(R.id.PnlCRMKayit), sCRM)
                } else{
                    findViewById<BtPanel>(R.id.PnlCRMKayit).BtClearValues(0)
                }
                ProgressStop()
            }
        }
        findViewById<BtEdit>(R.id.CARI_KODU).btEditEventListener = object: BtEditEventListener {
            override fun BtExit() {
            }
        }
        findViewById<BitekBt>(R.id.BtnCRMKayit).bitekBtEventListener = object: BitekBtEventListener {
            // Starting a new prospect clears and re-enables the main panel but locks CRM_NO,
            // because that number is always generated. The contacts and current-account panels are
            // cleared and locked shut until the prospect has been posted.
            override fun BtBeforeNewRec() {
                findViewById<BtPanel>(R.id.PnlCRMKayit).BtClearValues()
                findViewById<BtPanel>(R.id.PnlCRMKayit).BtPnlEnable(true)
                findViewById<BtEdit>(R.id.CRM_NO).btEnable = false

                findViewById<BtPanel>(R.id.PnlCRMYetkililer).BtClearValues()
                findViewById<BtPanel>(R.id.PnlCRMYetkililer).btOpenable = false
                findViewById<BtPanel>(R.id.PnlCRMYetkililer).Close()

                findViewById<BtPanel>(R.id.PnlCRMCariBaglanti).BtClearValues()
                findViewById<BtPanel>(R.id.PnlCRMCariBaglanti).btOpenable = false
                findViewById<BtPanel>(R.id.PnlCRMCariBaglanti).Close()

                // This repeats the numbering from onCreate, so a new record picks up any counter
                // change made by an earlier post in the same session.
                var sqlSQL = SQLQuery("SELECT SON_NUM FROM TBLOTONUM WHERE TABLE_FIELD_NAME = 'TBLCRM_KAYIT_CRM_NO_MOB"+BasinaEkle(appInfo.appUserID.toString(), 3, '0')+"'")
                if(sqlSQL.Found()) {
                    findViewById<BtEdit>(R.id.CRM_NO).SetText(BasinaEkle(appInfo.appUserID.toString(), 3, '0') + BasinaEkle((GetString(sqlSQL.FieldByName("SON_NUM").AsString(), 3, 10).toInt() + 1).toString(), 7, '0') )
                } else {
                    findViewById<BtEdit>(R.id.CRM_NO).SetText(BasinaEkle(appInfo.appUserID.toString(), 3, '0') + BasinaEkle("1", 7, '0'))
                }
            }
            override fun BtBeforePost() {
                // Nothing is saved unless BtCheckUnBoundFields returns true.
                if(findViewById<BtPanel>(R.id.PnlCRMKayit).BtCheckUnBoundFields()) {
                    ProgressStart("Kayıt Yapılıyor...")
                    var cariKodu = ""
                    var yeniKayit = false
                    val sCRMKayit = SQLQuery("SELECT * FROM TBLCRM_KAYIT WHERE CRM_NO = " + findViewById<BtEdit>(R.id.CRM_NO).SQLText())
                    // An existing row is edited in place, and its current CARI_KODU is kept so the
                    // link panel can show it after saving. A missing row is inserted, and
                    // yeniKayit records that the counter must move forward.
                    if (sCRMKayit.Found()) {
                        sCRMKayit.Edit()
                        if (sCRMKayit.FieldByName("CARI_KODU").AsString().length > 0)
                            cariKodu = sCRMKayit.FieldByName("CARI_KODU").AsString()
                    } else {
                        sCRMKayit.Insert()
                        yeniKayit = true
                    }
                    BtPanelToFields(findViewById<BtPanel>(R.id.PnlCRMKayit), sCRMKayit)
                    // TEMSILCI_KODU is overwritten with plasiyerKodu only when the query's mode is
                    // 1. It is set after BtPanelToFields so the panel copy cannot replace it.
                    if(sCRMKayit.mode == 1)
                        sCRMKayit.FieldByName("TEMSILCI_KODU").setAsString(plasiyerKodu)
                    sCRMKayit.Post()
                    // After a post, the prospect panel is locked and closed. Then the contacts and
                    // link panels are unlocked and opened. The contact guide is limited to
                    // contacts of this CRM_NO.
                    findViewById<BtPanel>(R.id.PnlCRMKayit).BtPnlEnable(false)
                    findViewById<BtPanel>(R.id.PnlCRMKayit).Close()
                    findViewById<BtPanel>(R.id.PnlCRMYetkililer).btOpenable = true
                    findViewById<BtPanel>(R.id.PnlCRMYetkililer).Open()
                    findViewById<BitekBt>(R.id.BtnYETKILI_ISIMRehber).btSQL = "SELECT CRM_NO, YETKILI_ISIM, YETKILI_SOYISIM, YETKILI_GOREVI, REC_NO AS KAYIT_NO FROM TBLCRM_YETKILI WHERE CRM_NO = "+findViewById<BtEdit>(R.id.CRM_NO).SQLText()

                    findViewById<BtPanel>(R.id.PnlCRMCariBaglanti).btOpenable = true
                    findViewById<BtPanel>(R.id.PnlCRMCariBaglanti).Open()
                    // An existing account link is put back into CARI_KODU, and that field's exit
                    // handler is invoked as if the user had left the field.
                    if(cariKodu.length > 0) {
                        findViewById<BtEdit>(R.id.CARI_KODU).SetText(cariKodu)
                        findViewById<BtEdit>(R.id.CARI_KODU).btEditEventListener?.BtExit()
                    }
                    if(yeniKayit) {
                        val sCRMONUM = SQLQuery("SELECT * FROM TBLOTONUM WHERE TABLE_FIELD_NAME = 'TBLCRM_KAYIT_CRM_NO_MOB"+BasinaEkle(appInfo.appUserID.toString(), 3, '0')+"'")
                        if(sCRMONUM.Found())
                            sCRMONUM.Edit()
                        else
                            sCRMONUM.Insert()
                        sCRMONUM.FieldByName("SON_NUM").setAsString(findViewById<BtEdit>(R.id.CRM_NO).BtDataText())
                        sCRMONUM.FieldByName("TABLE_FIELD_NAME").setAsString("TBLCRM_KAYIT_CRM_NO_MOB"+BasinaEkle(appInfo.appUserID.toString(), 3, '0'))
                        sCRMONUM.Post()
                    }
                    ProgressStop()
                }
            }
            override fun BtBeforeDelete() {
                if(findViewById<BtPanel>(R.id.PnlCRMKayit).BtCheckUnBoundFields()) {
                    // Deletion runs only inside the yes callback of the confirmation, so answering
                    // no leaves everything unchanged. After the delete, the dependent panels are
                    // locked and closed, just as for a new record.
                    Sor(mesaj = "Kayıt Silinecek. Emin Misiniz?", mListener = object:BtMesEventListener {
                        override fun BtMesEvetClick() {
                            ProgressStart("Lütfen Bekleyiniz...")
                            val sCRMKayit = SQLQuery("SELECT * FROM TBLCRM_KAYIT WHERE CRM_NO = " + findViewById<BtEdit>(R.id.CRM_NO).SQLText())
                            if (sCRMKayit.Found())
                                sCRMKayit.Delete()
                            findViewById<BtPanel>(R.id.PnlCRMKayit).BtClearValues()

                            findViewById<BtPanel>(R.id.PnlCRMYetkililer).btOpenable = false
                            findViewById<BtPanel>(R.id.PnlCRMYetkililer).Close()

                            findViewById<BtPanel>(R.id.PnlCRMCariBaglanti).btOpenable = false
                            findViewById<BtPanel>(R.id.PnlCRMCariBaglanti).Close()
                            ProgressStop()
                        }
                    })
                }
            }
        }
        findViewById<BitekBt>(R.id.BtnYETKILI_ISIMRehber).bitekBtEventListener = object: BitekBtEventListener {
            override fun BtAfterGuide() {
                // A chosen contact is loaded only if REC_NO points to a row whose YETKILI_ISIM
                // equals the name on screen. Otherwise REC_NO is emptied, so a later save inserts
                // a new contact rather than overwriting another one.
                if(findViewById<BtEdit>(R.id.REC_NO).NotIsNull()) {
                    val sCRMYetkilileri = SQLQuery("SELECT * FROM TBLCRM_YETKILI WHERE REC_NO = " + findViewById<BtEdit>(R.id.REC_NO).SQLText())
                    if (sCRMYetkilileri.Found()) {
                        if(findViewById<BtEdit>(R.id.YETKILI_ISIM).GetAsString() == sCRMYetkilileri.FieldByName("YETKILI_ISIM").AsString())
                            BtFieldsToPanel(findViewById<BtPanel>(R.id.PnlCRMYetkililer), sCRMYetkilileri)
                        else
                            findViewById<BtEdit>(R.id.REC_NO).SetText("")
                    } else {
                        findViewById<BtEdit>(R.id.REC_NO).SetText("")
                    }
                }

            }
        }
        findViewById<BitekBt>(R.id.BtnYetkiliKayit).bitekBtEventListener = object: BitekBtEventListener {
            // Starting a new contact only clears the contact panel. CRM_NO stays, so the contact
            // belongs to the prospect being shown.
            override fun BtBeforeNewRec() {
                findViewById<BtPanel>(R.id.PnlCRMYetkililer).BtClearValues()
            }
            override fun BtBeforePost() {
                if(findViewById<BtPanel>(R.id.PnlCRMYetkililer).BtCheckUnBoundFields()) {
                    ProgressStart("Kayıt Yapılıyor...")
                    // With an empty REC_NO, the condition 1=2 matches no row. Found is then false
                    // and Insert creates a new contact. With a REC_NO, the row must also belong to
                    // the current CRM_NO before it is edited.
                    val sCRMYetkilileri = SQLQuery("SELECT * FROM TBLCRM_YETKILI WHERE CRM_NO = " + findViewById<BtEdit>(R.id.CRM_NO).SQLText() +" AND "+ if(findViewById<BtEdit>(R.id.REC_NO).NotIsNull()) "REC_NO = "+findViewById<BtEdit>(R.id.REC_NO).SQLText() else "1=2")
                    sCRMYetkilileri.Open()
                    if (sCRMYetkilileri.Found())
                        sCRMYetkilileri.Edit()
                    else
                        sCRMYetkilileri.Insert()
                    BtPanelToFields(findViewById<BtPanel>(R.id.PnlCRMYetkililer), sCRMYetkilileri)
                    // CRM_NO is written after the panel values are copied, so the contact is
                    // always tied to the prospect on screen, whatever the panel held.
                    sCRMYetkilileri.FieldByName("CRM_NO").setAsString(findViewById<BtEdit>(R.id.CRM_NO).GetAsString())
                    sCRMYetkilileri.Post()
                    ToastMessage("Kayıt Tamamlandı")
                    // After saving, the panel is cleared for the next contact, and that clears
                    // REC_NO too.
                    findViewById<BtPanel>(R.id.PnlCRMYetkililer).BtClearValues()
                    ProgressStop()
                }
            }
            override fun BtBeforeDelete() {
                if(findViewById<BtPanel>(R.id.PnlCRMYetkililer).BtCheckUnBoundFields()) {
                    ProgressStart("Kayıt Yapılıyor...")
                    // Without a REC_NO, the 1=2 condition matches nothing, so no contact is
                    // deleted. Unlike prospect deletion, no confirmation is asked for.
                    val sCRMYetkilileri = SQLQuery("SELECT * FROM TBLCRM_YETKILI WHERE CRM_NO = " + findViewById<BtEdit>(R.id.CRM_NO).SQLText() +" AND "+ if(findViewById<BtEdit>(R.id.REC_NO).NotIsNull()) "REC_NO = "+findViewById<BtEdit>(R.id.REC_NO).SQLText() else "1=2")
                    if (sCRMYetkilileri.Found())
                        sCRMYetkilileri.Delete()
                    ProgressStop()
                }
            }
        }
        findViewById<BitekBt>(R.id.BtnCariKayit).bitekBtEventListener = object: BitekBtEventListener {
            override fun BtBeforeClick() {
                if(findViewById<BtPanel>(R.id.PnlCRMCariBaglanti).BtCheckUnBoundFields()) {
                    ProgressStart("Kayıt Yapılıyor...")
                    // CARI_KODU is written to the prospect row only when CariKontol accepts the
                    // code. If no prospect row matches CRM_NO, nothing is saved and no message is
                    // shown.
                    if(CariKontol(findViewById<BtEdit>(R.id.CARI_KODU).GetAsString())) {
                        val sCRMKayit = SQLQuery("SELECT * FROM TBLCRM_KAYIT WHERE CRM_NO = " + findViewById<BtEdit>(R.id.CRM_NO).SQLText())
                        sCRMKayit.Open()
                        if(sCRMKayit.Found()) {
                            sCRMKayit.Edit()
                            sCRMKayit.FieldByName("CARI_KODU").setAsString(findViewById<BtEdit>(R.id.CARI_KODU).GetAsString())
                            sCRMKayit.Post()
                            ToastMessage("Kayıt Tamamlandı...")
                            // After a successful link, the link panel is disabled so the code
                            // cannot be edited again in this view.
                            findViewById<BtPanel>(R.id.PnlCRMCariBaglanti).BtPnlEnable(false)
                        }
                    } else {
                        BtMes("Cari Kodu Hatalıdır...")
                    }
                    ProgressStop()
                }
            }
        }
        findViewById<BitekBt>(R.id.BtnADRES_ILRehber).bitekBtEventListener = object: BitekBtEventListener {
            override fun BtAfterGuide() {
                // Choosing a province rebuilds the district guide SQL under the same rules as the
                // district button's before-click handler, using the province code from btExData.
                findViewById<BitekBt>(R.id.BtnADRES_ILCERehber).btSQL = if(findViewById<BtEdit>(R.id.ADRES_IL).NotIsNull() && findViewById<BtEdit>(R.id.ADRES_IL).btExData.length > 0) "SELECT ILCE_ISIM, ILCE_KODU FROM BITEK_ILCELER WHERE IL_KODU = (SELECT IL_KODU FROM BITEK_ILLER WHERE IL_KODU = '"+findViewById<BtEdit>(R.id.ADRES_IL).btExData+"')" else ""
            }
        }

        findViewById<BtEdit>(R.id.YETKILI_ISIM).btEditEventListener = object: BtEditEventListener{
            // Leaving the name field keeps the loaded contact only while the name still matches
            // the row behind REC_NO. If the name was changed, the panel is partly cleared and
            // REC_NO is emptied, so a save inserts a new contact.
            override fun BtExit() {
                if(findViewById<BtEdit>(R.id.REC_NO).NotIsNull()) {
                    val sCRMYetkilileri = SQLQuery("SELECT * FROM TBLCRM_YETKILI WHERE REC_NO = " + findViewById<BtEdit>(R.id.REC_NO).SQLText())
                    if (sCRMYetkilileri.Found()) {
                        if (findViewById<BtEdit>(R.id.YETKILI_ISIM).GetAsString() == sCRMYetkilileri.FieldByName("YETKILI_ISIM").AsString())
                            BtFieldsToPanel(findViewById<BtPanel>(R.id.PnlCRMYetkililer), sCRMYetkilileri)
                        else{
                            findViewById<BtPanel>(R.id.PnlCRMYetkililer).BtClearValues(1)
                            findViewById<BtEdit>(R.id.REC_NO).SetText("")
                        }
                    } else {
                        findViewById<BtPanel>(R.id.PnlCRMYetkililer).BtClearValues(1)
                        findViewById<BtEdit>(R.id.REC_NO).SetText("")
                    }
                }
            }
        }
        // A non-empty CRMKayitCrmNo makes the form load that prospect at start by calling the
        // guide handler directly.
        var CRMNumb = KayitliVeriString("CRMKayitCrmNo")
        if (CRMNumb.length > 0) {
            findViewById<BtEdit>(R.id.CRM_NO).SetText(CRMNumb)
            findViewById<BitekBt>(R.id.BtnCRMRehberi).bitekBtEventListener?.BtAfterGuide()
            // A loaded record holds the province name, so its code is looked up in BITEK_ILLER by
            // name and stored in btExData. This must happen before the district SQL is rebuilt on
            // the next line.
            findViewById<BtEdit>(R.id.ADRES_IL).btExData = if(findViewById<BtEdit>(R.id.ADRES_IL).NotIsNull()) SQLQuery("SELECT IL_KODU FROM BITEK_ILLER WHERE IL_ISIM = "+findViewById<BtEdit>(R.id.ADRES_IL).SQLText()).FieldByName("IL_KODU").AsString()  else ""
            findViewById<BitekBt>(R.id.BtnADRES_ILRehber).bitekBtEventListener?.BtAfterGuide()
            // The key is cleared so the next opening of the form starts with a fresh number
            // instead of reloading this prospect.
            VeriKaydetString(xStr = "", key = "CRMKayitCrmNo")
        } else {
            // Without a record to load, the contacts panel is locked shut until a prospect is
            // posted.
            findViewById<BtPanel>(R.id.PnlCRMYetkililer).btOpenable = false
            findViewById<BtPanel>(R.id.PnlCRMYetkililer).Close()
        }
    }
}
