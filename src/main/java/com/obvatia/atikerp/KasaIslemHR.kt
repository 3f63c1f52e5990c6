/*
 * Runs the cash-slip screen. The user fills a header (cash box, document type, document and
 * voucher numbers, date), accepts it to open the item panels, adds lines, and then completes,
 * prints or cancels the slip. onCreate reads parameters and transaction types, proposes the next
 * document number and attaches every field listener. The BELGE_NO exit listener is the hub: it
 * either loads an existing slip or resets the form to a new one. KalemListeYenile rebuilds
 * kalemVeriler from TBLKASAHR, and completion, balance updates and the printed receipt all read
 * that list and aktarKnt, so the list has to be refreshed before any of them runs.
 */
package com.obvatia.atikerp

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.AdapterView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView

import com.obvatia.BitekTools.BitekBt
import com.obvatia.BitekTools.BtAltForm
import com.obvatia.BitekTools.BtComboBox
import com.obvatia.BitekTools.BtEdit
import com.obvatia.BitekTools.BtLabel
import com.obvatia.BitekTools.BtPanel
import com.obvatia.atikerp.Libs.BelgeleriAktar
import com.obvatia.atikerp.Libs.DoCariRehber
import com.obvatia.atikerp.Libs.GetCariRecID
import com.obvatia.atikerp.Libs.GetKasaRecID
import com.obvatia.atikerp.Libs.KasaIslemOku
import com.obvatia.atikerp.Libs.KasaParamOku
import com.obvatia.atikerp.Libs.SayiyiYaziyaCevir
import com.obvatia.atikerp.Libs.TKasaIslem
import com.obvatia.atikerp.Libs.TKasaParam
import com.obvatia.atikerp.Libs.TMuhEntParam
import com.obvatia.atikerp.Libs.genelPrm
import com.obvatia.atikerp.adapters.KasaIslemHRKalem
import com.obvatia.atikerp.adapters.KasaIslemHRKalemAdapter
import com.obvatia.bitekmobil.BaglantiKontrol2
import com.obvatia.bitekmobil.BasinaEkle
import com.obvatia.bitekmobil.BitekBtEventListener
import com.obvatia.bitekmobil.BtComboBoxEventListener
import com.obvatia.bitekmobil.BtEditEventListener
import com.obvatia.bitekmobil.BtFieldsToPanel
import com.obvatia.bitekmobil.BtFloatToStrOnd
import com.obvatia.bitekmobil.BtMes
import com.obvatia.bitekmobil.BtMesEventListener
import com.obvatia.bitekmobil.BtPanelEventListener
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.DpToPx
import com.obvatia.bitekmobil.ExceptYakala
import com.obvatia.bitekmobil.GetMenuNo
import com.obvatia.bitekmobil.GetMonthFirstDiff
import com.obvatia.bitekmobil.GetString
import com.obvatia.bitekmobil.GirisBilgi
import com.obvatia.bitekmobil.KayitliVeriBool
import com.obvatia.bitekmobil.KayitliVeriInt
import com.obvatia.bitekmobil.KayitliVeriString
import com.obvatia.bitekmobil.SQLQuery
import com.obvatia.bitekmobil.SaatKisitVarMi
import com.obvatia.bitekmobil.SonunaEkle
import com.obvatia.bitekmobil.Sor
import com.obvatia.bitekmobil.VBSLib
import com.obvatia.bitekmobil.VeriKaydetBool
import com.obvatia.bitekmobil.YaziciDizayn
import com.obvatia.bitekmobil.appContext
import com.obvatia.bitekmobil.appInfo
import com.obvatia.bitekmobil.getChildsForm
import com.obvatia.bitekmobil.inList
import com.obvatia.bitekmobil.saatKisit

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar

class KasaIslemHR : BtAltForm() {
    /**
     * Lines of the open slip as shown in the list. KalemListeYenile clears and refills it, and
     * cariRiskLimitDegistir, cariBakiyeDegistir, cariBakiyeHesapala and yaziciString all read it,
     * so contents that are not current give wrong totals and balances.
     */
    private var kalemVeriler: ArrayList<KasaIslemHRKalem> = ArrayList()
    /**
     * A new adapter over kalemVeriler is assigned on every refresh; the old one is not notified.
     */
    private var kalemAdapter: KasaIslemHRKalemAdapter? = null
    /**
     * Filled in place by KasaParamOku in onCreate. Its flags decide which fields are shown and
     * which filters the lookups get.
     */
    var kasaPrm = TKasaParam()
    var muhPrm = TMuhEntParam()
    /**
     * Transaction types from KasaIslemOku. GetIslem, GetIslemAciklama and BELGE_TIPIChange look
     * entries up by rec_ISLEM_BELGE_TIPI and expect the selected type to be present. onCreate
     * reads the first entry, so the list must not be empty.
     */
    var kasaIslemList: ArrayList<TKasaIslem> = ArrayList()
    private val vbsLib = VBSLib()
    /**
     * Set from the VBS_UYGULAMASI program parameter. Only the value "E" starts the vbsLib form
     * hooks.
     */
    private var vbsParam = ""
    /**
     * Document number proposed at start-up. BELGE_NO falls back to it when the field is left empty
     * or when the number entered is not found.
     */
    var defBelgeNo = ""
    /**
     * Holds only the padded numeric part of the proposed voucher number, without the user ID
     * prefix that EvrakNum puts in the field.
     */
    var defEvrakNo = ""
    /**
     * Becomes true once the header has passed BtnBelgeyeGirisClicked. While it is false, toggling
     * PnlKalem runs that check again. An unknown BELGE_NO sets it back to false.
     */
    var ustBilgiKontrol = false
    /**
     * Local balance last computed by cariBakiyeHesapala. The web-service balance that method may
     * return instead is not stored here.
     */
    var carininBakiyesi="0.00"
    /**
     * Whether the loaded slip's AKTAR_KONTROL reads "1". KalemListeYenile sets it only when it
     * finds a row, so a slip with no rows keeps the previous value. The balance methods branch on
     * it.
     */
    var aktarKnt=false
    /**
     * GIREN_TUTAR of the first row of a completed slip. KalemListeYenile sets it only when
     * aktarKnt is true.
     */
    var belgeToplam="0.00"
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_kasa_islem_hr)
        // The form is still built while the message is shown. The activity closes only when the
        // user confirms the message.
        SaatKisitVarMi()
        if (saatKisit) {
            BtMes(mesaj = "İşlem saatleri içinde değilsiniz.",
                mListener = object : BtMesEventListener{
                    override fun BtMesTamamClick() {
                        finish()
                    }
                })
        }
        // Replaces the default uncaught-exception handler for every thread of the process each
        // time this screen is created.
        Thread.setDefaultUncaughtExceptionHandler(ExceptYakala(formAdi = "Kasa Islemleri"))
        cl = findViewById(R.id.clKasaIslemHR)
        // The four panels are collected in this order. They get the stored design type below and
        // are later passed to YaziciDizayn when printing.
        pnlList.add(findViewById(R.id.PnlBilgi))
        pnlList.add(findViewById(R.id.PnlKalem))
        pnlList.add(findViewById(R.id.PnlKalemListe))
        pnlList.add(findViewById(R.id.PnlToplamlar))

        pnlList.forEach {
            it.btDizaynType = KayitliVeriInt("EkranDizaynType")

        }

        btnPopUp = findViewById(R.id.BtnPopUp)
        title = "Kasa İşlemleri"
        menuNo = GetMenuNo(title as String)
        var lblBilgi = findViewById<BtLabel>(R.id.lblBilgi)
        lblBilgi.text = GirisBilgi()
        var qry = BtQuery()
        // When a cash box's ACIK_GRUPLAR contains the user's group code in parentheses, the box
        // the query lands on is filled in. Both the code field and its lookup button are then
        // locked, so the user cannot pick another box.
        qry.sql.text =
            "SELECT KASA_KODU,KASA_TANIMI FROM TBLKASASB WHERE ACIK_GRUPLAR LIKE '%(" +
                    appInfo.userSettings.rec_GRUP_KODU + ")%'"
        qry.Open()
        if (qry.Found()) {
            findViewById<BtEdit>(R.id.KASA_KODU).SetText(qry.FieldByName("KASA_KODU").AsString())
            findViewById<BtEdit>(R.id.KASA_TANIMI).SetText(qry.FieldByName("KASA_TANIMI").AsString())
            findViewById<BtEdit>(R.id.KASA_KODU).btEnable = false
            findViewById<BitekBt>(R.id.BtnKasaRehber).btEnabled = false
        }

        // qry is reassigned to the result of SQLQuery. The VBS hooks start only when the parameter
        // row exists and holds "E".
        qry = SQLQuery("SELECT VALUE_STR FROM ATBLPROGPRMS WHERE PARAM = 'VBS_UYGULAMASI' AND PROGRAM_KODU = ${appInfo.appID.toInt()}")
        if (qry.Found()) {
            vbsParam = qry.FieldByName("VALUE_STR").AsString()
            if (vbsParam == "E") {
                vbsLib.setForm(appContext as BtAltForm)
                vbsLib.formLayout = findViewById<ConstraintLayout>(R.id.clKasaIslemHR)
                vbsLib.formAdi = "TFrmKasaIslemHR"
                vbsLib.modul = "VBS_${vbsLib.formAdi}"
                vbsLib.init()
                vbsLib.Open()
            }
        }
        // Parameters must be read before the types, because KasaIslemOku takes kasaPrm.
        KasaParamOku(kasaPrm)
        kasaIslemList = KasaIslemOku(kasaPrm)
        // Only types whose module code is C, M, B, K or F are offered. Each item's visible text is
        // the description with the type number in brackets. Its data text is the bare number,
        // which BELGE_TIPIChange parses with toInt.
        kasaIslemList.forEach {
            if (it.rec_ISLEM_MODUL_KODU.inList('C', 'M', 'B', 'K', 'F')) {
                findViewById<BtComboBox>(R.id.BELGE_TIPI).InsertItem(it.rec_ISLEM_ACIKLAMA + "[" + it.rec_ISLEM_BELGE_TIPI + "]")
                findViewById<BtComboBox>(R.id.BELGE_TIPI).InsertExITem(it.rec_ISLEM_BELGE_TIPI.toString())
            }
        }
        // Preselects the first entry of the full list, which is not filtered by module code. An
        // empty list throws here.
        findViewById<BtComboBox>(R.id.BELGE_TIPI).BtComboData(kasaIslemList[0].rec_ISLEM_BELGE_TIPI.toString())

        // With a single type there is nothing to choose, so the combo is locked.
        if (kasaIslemList.size == 1) {
            findViewById<BtComboBox>(R.id.BELGE_TIPI).isEnabled = false
        }
        // Lookup for existing KS slips of this branch. CMBK_ISIM takes the counter-account name
        // from the table that matches the type's module code. BELGE_DURUM carries AKTAR_KONTROL.
        findViewById<BitekBt>(R.id.BtnDekontRehber).btSQL = "SELECT HR.SUBE_KODU\n" +
                ", HR.BELGE_NO\n" +
                ", HR.EVRAK_NO\n" +
                ", HR.TARIH\n" +
                ", HR.CMBK_KODU\n" +
                ", CASE KS.ISLEM_MODUL_KODU\n" +
                "     WHEN 'C' THEN (SELECT CARI_ADI FROM TBLCARISB WHERE CARI_KODU = CMBK_KODU)\n" +
                "     WHEN 'B' THEN (SELECT BANKA_HESAP_ISIM FROM TBLBANKASB WHERE BANKA_HESAP_KODU = CMBK_KODU)\n" +
                "     WHEN 'M' THEN (SELECT HESAP_ADI FROM TBLMUHSB WHERE HESAP_KODU = CMBK_KODU)\n" +
                "     WHEN 'K' THEN (SELECT KASA_TANIMI FROM TBLKASASB WHERE KASA_KODU = CMBK_KODU)\n" +
                "     WHEN 'F' THEN (SELECT HESAP_ADI FROM TBLMUHSB WHERE HESAP_KODU = CMBK_KODU)\n" +
                "     WHEN 'S' THEN (SELECT STOK_ADI FROM TBLSTOKSB WHERE STOK_KODU = CMBK_KODU)\n" +
                "     WHEN 'E' THEN (SELECT CARI_ADI FROM TBLCARISB WHERE CARI_KODU = CMBK_KODU)\n" +
                "     WHEN 'T' THEN (SELECT KASA_TANIMI FROM TBLKASASB WHERE KASA_KODU = CMBK_KODU)\n" +
                "     ELSE ''  END AS CMBK_ISIM\n" +
                ", HR.KASA_ACIKLAMA\n" +
                ", SB.KASA_KODU\n" +
                ", SB.KASA_TANIMI\n" +
                ", KS.ISLEM_ADI\n" +
                ", HR.GIREN_TUTAR\n" +
                ", HR.CIKAN_TUTAR\n" +
                ", HR.AKTAR_KONTROL AS BELGE_DURUM\n" +
                "FROM TBLKASASB SB\n" +
                ", TBLKASAHR HR\n" +
                ", TBLKASAISLEM KS\n" +
                ", TBLSUBELER S\n" +
                "WHERE  SB.REC_NO = HR.KASA_KODU_RECID\n" +
                "AND KS.ISLEM_BELGE_TIPI = HR.BELGE_TIPI\n" +
                "AND SB.SUBE_KODU=S.SUBE_KODU\n" +
                "AND HR.MODUL_KOD in ('KS', 'ks') \n" +
                "AND S.SUBE_KODU = ${appInfo.appSube_Kodu}\n" +
                "ORDER BY BELGE_NO"
        // The red condition is set on BELGE_DURUM with "<1". fisTamamla writes 1 into
        // AKTAR_KONTROL, so completed slips fall outside this condition.
        findViewById<BitekBt>(R.id.BtnDekontRehber).redKosulField = "BELGE_DURUM"
        findViewById<BitekBt>(R.id.BtnDekontRehber).redKosulDeger = "<1"

        // Cash box lookup limited to this branch. The base text ends with a newline, so the
        // optional filters below are appended as further AND clauses: the group filter first, then
        // the passive-card filter.
        findViewById<BitekBt>(R.id.BtnKasaRehber).btSQL =
            "SELECT KASA_KODU, KASA_TANIMI , SUBE_KODU FROM TBLKASASB \n" +
                    "WHERE 1=1 \n" +
                    "AND SUBE_KODU = ${appInfo.appSube_Kodu} \n"
        // Super users see every box. Other users, when the parameter is on, see only boxes with no
        // group list or with their group code in it. For group code 5 the pattern is '%(5)%'.
        if (kasaPrm.rec_KULGRUP_KASA_GIZLE && !appInfo.userSettings.USUPER_USER) {
            findViewById<BitekBt>(R.id.BtnKasaRehber).btSQL += "" +
                    "AND ((IFNULL(TBLKASASB.ACIK_GRUPLAR,'') ='' ) OR (TBLKASASB.ACIK_GRUPLAR LIKE '%(" + appInfo.userSettings.rec_GRUP_KODU + ")%')) \n"
        }
        if (kasaPrm.rec_PASIF_KILIT_OLAN_KARTGIZLE) {
            findViewById<BitekBt>(R.id.BtnKasaRehber).btSQL += "AND IFNULL(PASIF_KART,0)=0"
        }

        // The VAT fields are hidden when the parameter is off. BELGE_TIPIChange still toggles
        // their btEnable.
        if (kasaPrm.rec_KDV_UYGULAMASI == false) {
            findViewById<BtEdit>(R.id.KDV_ORANI).btVisible = false
            findViewById<BtEdit>(R.id.KDV_TUTAR).btVisible = false
            findViewById<BtEdit>(R.id.KDV_MATRAH).btVisible = false
        }
        if (kasaPrm.rec_MIKTAR_SORULSUN==false) {
            findViewById<BtEdit>(R.id.MIKTAR).btVisible=false
        }
        // When the parameter is on, the control code becomes a combo built from TBLKONTROLRAPOR.
        // Otherwise the field is hidden.
        if (genelPrm.rec_KONTROL_RAPOR_KODU_SORULSUN) {
            findViewById<BtComboBox>(R.id.KONTROL_KODU).btCancellIsNull = true
            val Qry = BtQuery()
            Qry.sql.text = "SELECT KONTROL_KODU FROM TBLKONTROLRAPOR"
            Qry.Open()
            if (Qry.Found()) {
                // Builds a pipe-separated list. For codes A and B the loop yields "|A|B|", which
                // is then passed through GetString(0, length - 1) before it becomes the combo's ex
                // items.
                var Items = "|"
                for (i in 0 until Qry.RecordCount()) {
                    Items += Qry.FieldByName("KONTROL_KODU").AsString() + "|"
                    Qry.Next()
                }
                Items = Items.GetString(0, Items.length - 1)
                findViewById<BtComboBox>(R.id.KONTROL_KODU).setExItems(Items)
            }
            Qry.Close()
        } else {
            findViewById<BtComboBox>(R.id.KONTROL_KODU).btVisible = false

        }
        // The salesperson is asked for only when both the general parameter and the cash parameter
        // allow it. The lookup lists salespeople with no branch list or with this branch in it.
        if (genelPrm.rec_PLASIYER_UYGULAMASI == 'E' && kasaPrm.rec_PLASIYER_SORULSUN_MU==true){
            findViewById<BtEdit>(R.id.PLASIYER_KODU).btCancellIsNull = true
            findViewById<BitekBt>(R.id.BtnPlasiyerRehber).btSQL = "" +
                    "SELECT PLASIYER_KODU, PLASIYER_ADI FROM TBLPLASIYERSB" +
                    " WHERE 1=1 " +
                    " AND (" +
                    "IFNULL(ACIK_SUBELER, '') = ''" +
                    " OR ACIK_SUBELER LIKE '%(" + appInfo.appSube_Kodu + ")%'" +
                    ") "

        } else {
            findViewById<BtEdit>(R.id.PLASIYER_KODU).btVisible = false
            findViewById<BtEdit>(R.id.PLASIYER_ADI).btVisible = false
        }
        var date = SimpleDateFormat("yy")
        var c = Calendar.getInstance()
        // The series is made of: the two-digit year, the first character GetMonthFirstDiff returns
        // for the month, "KSMOB", and the user ID passed through BasinaEkle(3, '0'). For a user ID
        // of up to three digits this is 11 characters.
        var belgeSeri = date.format(c.time) + GetMonthFirstDiff(c.get(Calendar.MONTH))[0] +
                "KSMOB" + appInfo.appUserID.toString().BasinaEkle(3, '0')
        var qry1 = BtQuery()
        // Reads the last number issued for this series from TBLNUMMAS. The part after the series
        // prefix is taken out with GetString, incremented and padded with BasinaEkle(5, '0'); a
        // stored suffix of 00041 gives 42 before padding. With no row, or an empty value, the
        // series starts at 00001.
        qry1.sql.text = "SELECT MAS_SONNO FROM TBLNUMMAS WHERE MAS_MODUL = 'KS' AND MAS_SERI = '${belgeSeri}'"
        qry1.Open()
        if (qry1.Found()) {
            if (qry1.FieldByName("MAS_SONNO").AsString().length > 0) {
                findViewById<BtEdit>(R.id.BELGE_NO)
                    .SetText(belgeSeri + (qry1.FieldByName("MAS_SONNO")
                        .AsString()
                        .GetString(belgeSeri.length, 5)
                        .toInt() + 1).toString()
                        .BasinaEkle(5, '0')
                    )
            } else {
                findViewById<BtEdit>(R.id.BELGE_NO).SetText(belgeSeri + "00001")
            }
        } else {
            findViewById<BtEdit>(R.id.BELGE_NO).SetText(belgeSeri + "00001")

        }
        // Kept so that BELGE_NO can be restored after an empty entry or an unknown number.
        defBelgeNo = findViewById<BtEdit>(R.id.BELGE_NO).GetAsString()
        qry1.Close()
        // Leaving BELGE_NO decides the mode. An existing KS slip of this branch loads into the
        // header and opens the item panels; otherwise the form goes back to a new slip.
        findViewById<BtEdit>(R.id.BELGE_NO).btEditEventListener = object : BtEditEventListener {
            override fun BtExit() {
                var qry = BtQuery()
                if (findViewById<BtEdit>(R.id.BELGE_NO).IsNull()) findViewById<BtEdit>(R.id.BELGE_NO).SetText(
                    defBelgeNo
                )
                qry.sql.text = "" +
                        "SELECT \n" +
                        "HR.BELGE_NO\n" +
                        ", HR.EVRAK_NO\n" +
                        ", HR.TARIH\n" +
                        ", SB.KASA_KODU\n" +
                        ", SB.KASA_TANIMI\n" +
                        "FROM TBLKASASB SB\n" +
                        ", TBLKASAHR HR\n" +
                        ", TBLSUBELER S\n" +
                        "WHERE  SB.REC_NO = HR.KASA_KODU_RECID\n" +
                        "AND SB.SUBE_KODU=S.SUBE_KODU\n" +
                        "AND (HR.MODUL_KOD='KS' OR HR.MODUL_KOD='ks') \n" +
                        "AND S.SUBE_KODU = " + appInfo.appSube_Kodu + "\n" +
                        "AND HR.BELGE_NO = " + findViewById<BtEdit>(R.id.BELGE_NO).SQLText() + " \n" +
                        "ORDER BY BELGE_NO "
                qry.Open()
                // Found: the header fields are copied from the query and the list is set to the
                // screen width minus 4 dp. The item panels are unlocked and opened, the header is
                // folded, and KalemListeYenile loads the lines.
                if (qry.Found()) {
                    BtFieldsToPanel(findViewById(R.id.PnlBilgi), qry)
                    var lvMusteriRpr = findViewById<ListView>(R.id.lvKasaIslemHR)
                    var lvParams = lvMusteriRpr.layoutParams as LinearLayout.LayoutParams
                    lvParams.width = screenWidth - 4f.DpToPx()
                    findViewById<ListView>(R.id.lvKasaIslemHR).layoutParams = lvParams
                    findViewById<BtPanel>(R.id.PnlKalem).btOpenable = true
                    findViewById<BtPanel>(R.id.PnlKalemListe).btOpenable = true
                    findViewById<BtPanel>(R.id.PnlToplamlar).btOpenable = true
                    findViewById<BtPanel>(R.id.PnlKalem).Open()
                    findViewById<BtPanel>(R.id.PnlKalemListe).Open()
                    findViewById<BtPanel>(R.id.PnlToplamlar).Open()
                    findViewById<BtPanel>(R.id.PnlBilgi).Close()
                    KalemListeYenile()
                } else {
                    // Not found: the header is cleared and reset to defBelgeNo and the default
                    // date. The item panels are closed and locked again, and the list shrinks to 1
                    // dp.
                    findViewById<BtPanel>(R.id.PnlBilgi).BtClearValues(0)
                    findViewById<BtEdit>(R.id.BELGE_NO).SetText(defBelgeNo)
                    findViewById<BtEdit>(R.id.TARIH).setDateWithType(0)
                    findViewById<BtPanel>(R.id.PnlKalem).Close()
                    findViewById<BtPanel>(R.id.PnlKalemListe).Close()
                    findViewById<BtPanel>(R.id.PnlToplamlar).Close()
                    findViewById<BtPanel>(R.id.PnlKalem).btOpenable = false
                    findViewById<BtPanel>(R.id.PnlKalemListe).btOpenable = false
                    findViewById<BtPanel>(R.id.PnlToplamlar).btOpenable = false
                    ustBilgiKontrol = false
                    var lvMusteriRpr = findViewById<ListView>(R.id.lvKasaIslemHR)
                    var lvParams = lvMusteriRpr.layoutParams as LinearLayout.LayoutParams
                    lvParams.height = 1f.DpToPx()
                    findViewById<ListView>(R.id.lvKasaIslemHR).layoutParams = lvParams
                }
                qry.Close()

            }
        }
        // After a slip is picked in the lookup, the BELGE_NO exit listener is run by hand, so the
        // chosen slip loads the same way as when the user leaves the field.
        findViewById<BitekBt>(R.id.BtnDekontRehber).bitekBtEventListener = object : BitekBtEventListener {
            override fun BtAfterGuide() {
                findViewById<BtEdit>(R.id.BELGE_NO).btEditEventListener?.BtExit()
            }
        }

        // These listeners are separate classes constructed with this activity.
        findViewById<BtEdit>(R.id.KASA_KODU).btEditEventListener = KasaIslemHRKasaListener(this)
        findViewById<BtComboBox>(R.id.BELGE_TIPI).setBtComboBoxEventListener(object : BtComboBoxEventListener {
            override fun BtAfterChange() {
                BELGE_TIPIChange()
            }
        })
        findViewById<BtEdit>(R.id.EVRAK_NO).btEditEventListener = object : BtEditEventListener {
            override fun BtExit() {
                EvrakNum()
            }
        }

        findViewById<BtEdit>(R.id.CMBK_KODU).btEditEventListener = CmbkKoduEditListener(this)
        findViewById<BtEdit>(R.id.PLASIYER_KODU).btEditEventListener = KasaIslemHRPlasiyerListener(this)
        // Leaving TARIH copies the date into VALOR_TARIHI and overwrites any value date typed
        // earlier.
        findViewById<BtEdit>(R.id.TARIH).btEditEventListener = object : BtEditEventListener {
            override fun BtExit() {
                findViewById<BtEdit>(R.id.VALOR_TARIHI)
                    .SetText(findViewById<BtEdit>(R.id.TARIH).GetAsDate())
            }
        }

        // Opening or closing PnlKalem before the header is accepted runs the header check instead
        // of a plain toggle.
        findViewById<BtPanel>(R.id.PnlKalem).setBtPanelEventListener(object : BtPanelEventListener {
            override fun BtAfterOpenCloseClicked() {
                if (!ustBilgiKontrol)
                    BtnBelgeyeGirisClicked(findViewById(R.id.BtnBelgeyeGiris))
            }
        })
        // Each line gets 70 dp, so three lines make the list 210 dp tall. When the panel closes,
        // the list shrinks to 1 dp instead of being hidden.
        findViewById<BtPanel>(R.id.PnlKalemListe).setBtPanelEventListener(object : BtPanelEventListener {
            override fun BtOpenChange() {
                if (findViewById<BtPanel>(R.id.PnlKalemListe).btOpened) {
                    var lvMusteriRpr = findViewById<ListView>(R.id.lvKasaIslemHR)
                    var lvParams = lvMusteriRpr.layoutParams as LinearLayout.LayoutParams
                    lvParams.height = (kalemVeriler.size * 70f).DpToPx()
                    findViewById<ListView>(R.id.lvKasaIslemHR).layoutParams = lvParams
                } else {
                    var lvMusteriRpr = findViewById<ListView>(R.id.lvKasaIslemHR)
                    var lvParams = lvMusteriRpr.layoutParams as LinearLayout.LayoutParams
                    lvParams.height = 1f.DpToPx()
                    findViewById<ListView>(R.id.lvKasaIslemHR).setLayoutParams(lvParams)
                }
            }
        })

        // The save listener receives the same series that was used for the proposed document
        // number.
        findViewById<BitekBt>(R.id.BtnKayit)
            .setBitekBtEventListener(KasaIslemHrBelgeListener(this, belgeSeri))

        // A filled REC_NO means an existing line is being edited, and the save button's kayitSil
        // follows it.
        findViewById<BtEdit>(R.id.REC_NO).btEditEventListener = object : BtEditEventListener {
            override fun BtAfterChange() {
                findViewById<BitekBt>(R.id.BtnKayit).kayitSil = findViewById<BtEdit>(R.id.REC_NO).NotIsNull()
            }
        }

        // A long press loads the tapped line, by its recNo, back into the header and item panels.
        // The type combo is locked because the line already has a type. The two exit listeners
        // then run to refresh the names shown next to the codes.
        findViewById<ListView>(R.id.lvKasaIslemHR).setOnItemLongClickListener(object :
            AdapterView.OnItemLongClickListener {
            override fun onItemLongClick(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ): Boolean {
                var qry = BtQuery()
                qry.sql.text =
                    "SELECT TBLKASASB.KASA_KODU, TBLKASASB.KASA_TANIMI, TBLKASAHR.* FROM TBLKASAHR, TBLKASASB " +
                            "WHERE TBLKASASB.REC_NO = TBLKASAHR.KASA_KODU_RECID " +
                            "AND TBLKASAHR.BELGE_NO = ${findViewById<BtEdit>(R.id.BELGE_NO).SQLText()} AND TBLKASAHR.REC_NO = ${kalemVeriler[position].recNo}"
                qry.Open()
                findViewById<BtPanel>(R.id.PnlKalem).BtClearValues()
                if (qry.Found()) {
                    BtFieldsToPanel(findViewById(R.id.PnlBilgi), qry)
                    BtFieldsToPanel(findViewById(R.id.PnlKalem), qry)
                    findViewById<BtComboBox>(R.id.BELGE_TIPI).isEnabled = false
                }
                qry.Close()
                findViewById<BtEdit>(R.id.CMBK_KODU).btEditEventListener?.BtExit()
                findViewById<BtEdit>(R.id.PLASIYER_KODU).btEditEventListener?.BtExit()
                // Returning false leaves the long click unconsumed.
                return false
            }

        })
        // The defaults run last, after all listeners are attached. BELGE_TIPIChange then sets up
        // the lookup and amount fields for the preselected type, and kayitSil starts false because
        // no line is loaded.
        findViewById<BtEdit>(R.id.TARIH).setDateWithType(0)
        BELGE_TIPIChange()
        findViewById<BitekBt>(R.id.BtnKayit).kayitSil = false
    }

    /**
     * The WHERE clause already requires VALUE_TEXT = 'E', so any row found compares equal. The
     * result therefore reduces to whether that MOB_KASA parameter row exists. KalemListeYenile
     * uses it to show either one combined print-and-complete button or separate complete and print
     * buttons.
     */
    fun yazdirTamamlama(): Boolean {
        var q = BtQuery()
        q.sql.text =
            "SELECT IFNULL(VALUE_TEXT,'H') AS VALUE_TEXT FROM TBLMOBPARAM WHERE MODUL = 'MOB_KASA' AND VALUE_STR = 'YAZDIR_TAMAMLA' AND VALUE_TEXT = 'E'"
        q.Open()
        if (q.Found()) {
            return q.FieldByName("VALUE_TEXT").AsString() == "E"
        } else {
            return false
        }
    }

    override fun onResume() {
        super.onResume()
        // When the stored LokalBelgeSecim flag is set, it is cleared first so the slip opens only
        // once. The stored number is then loaded through the BELGE_NO listener and the header
        // check, and the panels are forced open.
        if (KayitliVeriBool("LokalBelgeSecim")) {
            VeriKaydetBool(false, "LokalBelgeSecim")
            findViewById<BtEdit>(R.id.BELGE_NO).setText(KayitliVeriString("LokalBelgeSecimBelgeNo"))
            findViewById<BtEdit>(R.id.BELGE_NO).btEditEventListener?.BtExit()
            BtnBelgeyeGirisClicked(findViewById(R.id.BtnBelgeyeGiris))
            findViewById<BtPanel>(R.id.PnlKalem).btOpened = true
            findViewById<BtPanel>(R.id.PnlToplamlar).btOpened = true
            findViewById<BtPanel>(R.id.PnlKalem).Open(true)
            findViewById<BtPanel>(R.id.PnlKalemListe).btOpenable = true
            findViewById<BtPanel>(R.id.PnlKalemListe).Open()
            findViewById<BtPanel>(R.id.PnlToplamlar).Open()
            ToastMessage("Seçtiğiniz Belge Açıldı..")
        }

    }

    /**
     * Rebuilds the line list for the current BELGE_NO. It first reads AKTAR_KONTROL to set
     * aktarKnt and, for completed slips, belgeToplam. It then reloads every KS line with its cash
     * box and counter-account name, sizes the list, sets a new adapter, shows the action buttons
     * and finishes with Toplamlar.
     */
    fun KalemListeYenile() {
        var qry = BtQuery()
        qry.sql.text =
            "SELECT IFNULL(AKTAR_KONTROL,0) AS AKTAR_KONTROL FROM TBLKASAHR WHERE BELGE_NO = " + findViewById<BtEdit>(R.id.BELGE_NO).SQLText()
        qry.Open()
        if(qry.Found()){
            // Only the row the query lands on is checked, and only the exact text "1" counts as
            // completed.
            if(qry.FieldByName("AKTAR_KONTROL").AsString()=="1")
            {
                aktarKnt=true
            }else{
                aktarKnt=false
            }
        }
        if(aktarKnt) {
            var qry = BtQuery()
            qry.sql.text =
                "SELECT GIREN_TUTAR  FROM TBLKASAHR WHERE BELGE_NO = " + findViewById<BtEdit>(R.id.BELGE_NO).SQLText()
            qry.Open()
            if (qry.Found()) {
                belgeToplam = qry.FieldByName("GIREN_TUTAR").AsString()
            }
        }
        kalemVeriler.clear()
        var qry2 = BtQuery()
        qry2.sql.text ="SELECT TBLKASASB.KASA_KODU, TBLKASASB.KASA_TANIMI, TBLKASAHR.*" +
                ", CASE TBLKASAISLEM.ISLEM_MODUL_KODU\n" +
                "     WHEN 'C' THEN (SELECT CARI_ADI FROM TBLCARISB WHERE CARI_KODU = CMBK_KODU)\n" +
                "     WHEN 'B' THEN (SELECT BANKA_HESAP_ISIM FROM TBLBANKASB WHERE BANKA_HESAP_KODU = CMBK_KODU)\n" +
                "     WHEN 'M' THEN (SELECT HESAP_ADI FROM TBLMUHSB WHERE HESAP_KODU = CMBK_KODU)\n" +
                "     WHEN 'K' THEN (SELECT KASA_TANIMI FROM TBLKASASB WHERE KASA_KODU = CMBK_KODU)\n" +
                "     WHEN 'F' THEN (SELECT HESAP_ADI FROM TBLMUHSB WHERE HESAP_KODU = CMBK_KODU)\n" +
                "     WHEN 'S' THEN (SELECT STOK_ADI FROM TBLSTOKSB WHERE STOK_KODU = CMBK_KODU)\n" +
                "     WHEN 'E' THEN (SELECT CARI_ADI FROM TBLCARISB WHERE CARI_KODU = CMBK_KODU)\n" +
                "     WHEN 'T' THEN (SELECT KASA_TANIMI FROM TBLKASASB WHERE KASA_KODU = CMBK_KODU)\n" +
                "     ELSE ''  END AS CMBK_ISIM\n" +
                "FROM TBLKASAHR, TBLKASASB, TBLKASAISLEM " +
                "WHERE TBLKASASB.REC_NO = TBLKASAHR.KASA_KODU_RECID " +
                "AND TBLKASAISLEM.ISLEM_BELGE_TIPI = TBLKASAHR.BELGE_TIPI " +
                "AND TBLKASAHR.BELGE_NO = ${findViewById<BtEdit>(R.id.BELGE_NO).SQLText()} AND MODUL_KOD IN ('ks', 'KS')"
        qry2.Open()
        if (qry2.Found()) {
            for (i in 0 until qry2.RecordCount()) {
                var kasaIslemHR = KasaIslemHRKalem()
                // GetIslem needs the line's stored BELGE_TIPI to be present in kasaIslemList.
                val islem: TKasaIslem = GetIslem(qry2.FieldByName("BELGE_TIPI").AsInteger())
                kasaIslemHR.gc = islem.rec_ISLEM_CALISMA_TIPI.toString()
                // Lines of working type "C" show the outgoing amount; all others show the incoming
                // amount. AsFloat().toString() produces text such as "150.0", which yaziciString
                // later parses with BigDecimal.
                kasaIslemHR.gcTutar = if (kasaIslemHR.gc == "C") {
                    qry2.FieldByName("CIKAN_TUTAR").AsFloat().toString()
                } else {
                    qry2.FieldByName("GIREN_TUTAR").AsFloat().toString()
                }
                kasaIslemHR.belgeTipi = islem.rec_ISLEM_ACIKLAMA + "[" + islem.rec_ISLEM_BELGE_TIPI + "]"
                kasaIslemHR.kasaTanimi = qry2.FieldByName("KASA_TANIMI").AsString()
                kasaIslemHR.kasaKodu = qry2.FieldByName("KASA_KODU").AsString()
                kasaIslemHR.recNo = qry2.FieldByName("REC_NO").AsString()
                kasaIslemHR.cmbkIsim = qry2.FieldByName("CMBK_ISIM").AsString()
                kasaIslemHR.carikodu = qry2.FieldByName("CMBK_KODU").AsString()

                kalemVeriler.add(kasaIslemHR)
                qry2.Next()
            }
            var lvMusteriRpr = findViewById<ListView>(R.id.lvKasaIslemHR)
            var lvParams = lvMusteriRpr.layoutParams as LinearLayout.LayoutParams
            // Uses 70 dp per line, the same as the PnlKalemListe listener. With no lines the list
            // shrinks to 1 dp.
            lvParams.height = (qry2.RecordCount() * 70f).DpToPx()
            findViewById<ListView>(R.id.lvKasaIslemHR).layoutParams = lvParams
        } else {
            var lvMusteriRpr = findViewById<ListView>(R.id.lvKasaIslemHR)
            var lvParams = lvMusteriRpr.layoutParams as LinearLayout.LayoutParams
            lvParams.height = 1f.DpToPx()
            findViewById<ListView>(R.id.lvKasaIslemHR).layoutParams = lvParams
        }
        kalemAdapter = KasaIslemHRKalemAdapter(appContext as Activity, kalemVeriler)
        findViewById<ListView>(R.id.lvKasaIslemHR).adapter = kalemAdapter
        // The header stays editable only while the slip has no lines. RecordCount is read before
        // Close.
        findViewById<BtPanel>(R.id.PnlBilgi).BtPnlEnable(!(qry2.RecordCount()>0))
        qry2.Close()
        // These buttons are only ever made visible in this class, never hidden again, so once
        // shown they stay for the life of the activity.
        findViewById<Button>(R.id.BtnFisIptal).visibility = View.VISIBLE
        if(yazdirTamamlama()){
            findViewById<Button>(R.id.BtnFisYazdirTamamla).visibility = View.VISIBLE
        } else {
            findViewById<Button>(R.id.BtnFisTamamla).visibility = View.VISIBLE
            findViewById<Button>(R.id.BtnKasaYazdir).visibility = View.VISIBLE
        }
        Toplamlar()
    }

    /**
     * Sums the incoming and outgoing amounts of the slip for the cash box, branch and document
     * number on screen. An aggregate without GROUP BY returns one row even when nothing matches
     * (with NULL sums), and that row is copied into PnlToplamlar.
     */
    fun Toplamlar() {
        var qryTplm = BtQuery()
        qryTplm.sql.text = " SELECT SUM(GIREN_TUTAR) AS BELGE_GIREN_TUTAR, SUM(CIKAN_TUTAR) AS BELGE_CIKAN_TUTAR " +
                "\n FROM TBLKASAHR" +
                "\n WHERE KASA_KODU_RECID = ${GetKasaRecID(findViewById<BtEdit>(R.id.KASA_KODU).GetAsString())}" +
                "\n AND SUBE_KODU = ${appInfo.appSube_Kodu} AND BELGE_NO = ${findViewById<BtEdit>(R.id.BELGE_NO).SQLText()}"
        qryTplm.Open()
        if (qryTplm.Found()) {
            if (qryTplm.Found()) {
                BtFieldsToPanel(findViewById(R.id.PnlToplamlar), qryTplm)
            }
        }
        qryTplm.Close()
    }

    /**
     * Looks a type up by number (by default the combo's current value) and returns its
     * description. The number must exist in kasaIslemList.
     */
    fun GetIslemAciklama(belgeTipi: Int = findViewById<BtComboBox>(R.id.BELGE_TIPI).GetAsInteger()): String {
        val item = kasaIslemList?.find { item -> item.rec_ISLEM_BELGE_TIPI == belgeTipi }
        val index = kasaIslemList?.indexOf(item) ?: -1
        return kasaIslemList?.get(index)?.rec_ISLEM_ACIKLAMA ?: ""
    }

    /**
     * Same lookup as GetIslemAciklama, but returns the whole entry. KalemListeYenile passes each
     * line's stored type instead of the combo value.
     */
    fun GetIslem(belgeTipi: Int = findViewById<BtComboBox>(R.id.BELGE_TIPI).GetAsInteger()): TKasaIslem {
        val item = kasaIslemList?.find { item -> item.rec_ISLEM_BELGE_TIPI == belgeTipi }
        val index = kasaIslemList?.indexOf(item) ?: -1
        return kasaIslemList[index]
    }

    /**
     * Sets up the item panel for the selected type. It clears the panel, points the code lookup
     * and its labels at the table for the type's module code, and sets which amount, VAT and
     * quantity fields are enabled or required. It reads the combo's data text, not the visible
     * label.
     */
    fun BELGE_TIPIChange() {
        findViewById<BtPanel>(R.id.PnlKalem).BtClearValues(0)
        val item =
            kasaIslemList?.find { item -> item.rec_ISLEM_BELGE_TIPI == findViewById<BtComboBox>(R.id.BELGE_TIPI).BtDataText().toInt() }
        val index = kasaIslemList?.indexOf(item) ?: -1
        when (kasaIslemList?.get(index)?.rec_ISLEM_MODUL_KODU) {
            'C' -> {
                // For 'C', lookup setup is left to DoCariRehber and only the master fields are set
                // here; the labels are not changed in this branch.
                DoCariRehber(findViewById<BitekBt>(R.id.BtnKodRehber))
                findViewById<BitekBt>(R.id.BtnKodRehber).btMasterFields = "CARI_KODU;CARI_ADI"
            }

            'B' -> {
                findViewById<BtLabel>(R.id.CMBK_KODU_L).text = "Banka Kod"
                findViewById<BtLabel>(R.id.CMBK_ISIM_L).text = "Banka İsim"
                findViewById<BitekBt>(R.id.BtnKodRehber).btSQL = "SELECT BANKA_HESAP_KODU, BANKA_HESAP_ISIM " +
                        "FROM TBLBANKASB WHERE 1=1 AND IFNULL(HESAP_DURUM,0) = 0"
                findViewById<BitekBt>(R.id.BtnKodRehber).btMasterFields =
                    "BANKA_HESAP_KODU;BANKA_HESAP_ISIM"
            }

            'K' -> {
                findViewById<BtLabel>(R.id.CMBK_KODU_L).text = "Kasa Kod"
                findViewById<BtLabel>(R.id.CMBK_ISIM_L).text = "Kasa İsim"
                // The passive-card filter sits inside an SQL comment here and in the 'T' branch,
                // so passive boxes are listed too.
                findViewById<BitekBt>(R.id.BtnKodRehber).btSQL = "" +
                        "SELECT KASA_KODU, KASA_TANIMI, SUBE_KODU FROM TBLKASASB WHERE 1=1 " +
                                "AND SUBE_KODU = ${appInfo.appSube_Kodu} " +
                                "/*AND IFNULL(PASIF_KART,0)=0*/"
                findViewById<BitekBt>(R.id.BtnKodRehber).btMasterFields =
                    "KASA_KODU;KASA_TANIMI"
            }

            'M', 'F' -> {
                findViewById<BtLabel>(R.id.CMBK_KODU_L).text = "Muh. Kod"
                findViewById<BtLabel>(R.id.CMBK_ISIM_L).text = "Muh. İsim"
                // 'M' and 'F' share the ledger lookup, which lists only named accounts of type 'M'
                // that have no module link.
                findViewById<BitekBt>(R.id.BtnKodRehber).btSQL = "SELECT HESAP_KODU, HESAP_ADI " +
                        "FROM TBLMUHSB WHERE 1=1 AND IFNULL(HESAP_ADI, '') <> '' AND HESAP_TURU = 'M' AND IFNULL(MODUL_BAGLANTI, 0) = 0"
                findViewById<BitekBt>(R.id.BtnKodRehber).btMasterFields =
                    "HESAP_KODU;HESAP_ADI"
            }

            'S' -> {
                findViewById<BtLabel>(R.id.CMBK_KODU_L).text = "Stok Kod"
                findViewById<BtLabel>(R.id.CMBK_ISIM_L).text = "Stok İsim"
                // The stock lookup adds a computed BAKIYE column (incoming minus outgoing
                // quantity, with missing values taken as 0). That column is not among the master
                // fields.
                findViewById<BitekBt>(R.id.BtnKodRehber).btSQL =
                    "SELECT STOK_KODU, STOK_ADI, IFNULL(TOP_GIREN_MIKTAR,0)-IFNULL(TOP_CIKAN_MIKTAR,0) AS BAKIYE FROM TBLSTOKSB WHERE 1=1 AND STOK_TIPI<>'X'"
                findViewById<BitekBt>(R.id.BtnKodRehber).btMasterFields =
                    "STOK_KODU;STOK_ADI"
            }

            'T' -> {
                findViewById<BtLabel>(R.id.CMBK_KODU_L).text = "Şube Kasa Kod"
                findViewById<BtLabel>(R.id.CMBK_ISIM_L).text = "Şube Kasa İsim"
                // 'T' lists cash boxes of the other branches of ISLETME_NO 1, while 'K' lists
                // boxes of this branch.
                findViewById<BitekBt>(R.id.BtnKodRehber).btSQL = "" +
                        "SELECT KASA_KODU, KASA_TANIMI, SUBE_KODU FROM TBLKASASB WHERE 1=1 " +
                        "AND SUBE_KODU <> ${appInfo.appSube_Kodu} " +
                        "AND SUBE_KODU IN (SELECT SUBE_KODU FROM TBLSUBELER WHERE ISLETME_NO = 1) " +
                        "/*AND IFNULL(PASIF_KART,0)=0*/"
                findViewById<BitekBt>(R.id.BtnKodRehber).btMasterFields =
                    "KASA_KODU;KASA_TANIMI"
            }
            else -> {
            }
        }

        // Only the amount side that matches the working type is enabled and required. 'G' opens
        // GIREN_TUTAR, 'C' opens CIKAN_TUTAR, and any other value leaves both locked.
        findViewById<BtEdit>(R.id.GIREN_TUTAR).btEnable =
            kasaIslemList?.get(index)?.rec_ISLEM_CALISMA_TIPI == 'G'
        findViewById<BtEdit>(R.id.GIREN_TUTAR).btCancellIsNull =
            kasaIslemList?.get(index)?.rec_ISLEM_CALISMA_TIPI == 'G'
        findViewById<BtEdit>(R.id.CIKAN_TUTAR).btEnable =
            kasaIslemList?.get(index)?.rec_ISLEM_CALISMA_TIPI == 'C'
        findViewById<BtEdit>(R.id.CIKAN_TUTAR).btCancellIsNull =
            kasaIslemList?.get(index)?.rec_ISLEM_CALISMA_TIPI == 'C'
        // The VAT rate, amount and base are enabled together, and only for module 'F'.
        findViewById<BtEdit>(R.id.KDV_ORANI).btEnable =
            kasaIslemList?.get(index)?.rec_ISLEM_MODUL_KODU == 'F'
        findViewById<BtEdit>(R.id.KDV_TUTAR).btEnable = findViewById<BtEdit>(R.id.KDV_ORANI).btEnable
        findViewById<BtEdit>(R.id.KDV_MATRAH).btEnable = findViewById<BtEdit>(R.id.KDV_ORANI).btEnable

        // Quantity becomes required only for stock ('S') types.
        findViewById<BtEdit>(R.id.MIKTAR).btCancellIsNull =
            kasaIslemList?.get(index)?.rec_ISLEM_MODUL_KODU == 'S'
        findViewById<BtEdit>(R.id.KASA_ACIKLAMA).SetText(findViewById<BtEdit>(R.id.KASA_ACIKLAMA).GetAsString())
        // A user with a fixed salesperson code gets it filled in and locked on every type change.
        // Only super users keep the lookup button, and the exit listener fills in the name.
        if (findViewById<BtEdit>(R.id.PLASIYER_KODU).btVisible) {
            if (appInfo.userSettings.rec_PLASIYER_KODU.length > 0) {
                findViewById<BtEdit>(R.id.PLASIYER_KODU).SetText(appInfo.userSettings.rec_PLASIYER_KODU)
                findViewById<BtEdit>(R.id.PLASIYER_KODU).btEnable = false
                if (!appInfo.userSettings.USUPER_USER) {
                    findViewById<BitekBt>(R.id.BtnPlasiyerRehber).btEnabled = false
                }
                findViewById<BtEdit>(R.id.PLASIYER_KODU).btEditEventListener?.BtExit()
            }
        }
    }

    /**
     * Accepts the header. The cash box exit listener runs first, before BtCheckUnBoundFields
     * validates PnlBilgi. On success the item panels open, the header is folded and disabled,
     * ustBilgiKontrol becomes true, and EvrakNum proposes a voucher number if none was typed. On
     * failure nothing changes.
     */
    fun BtnBelgeyeGirisClicked(view: View) {
        findViewById<BtEdit>(R.id.KASA_KODU).btEditEventListener?.BtExit()

        if (findViewById<BtPanel>(R.id.PnlBilgi).BtCheckUnBoundFields()) {
            findViewById<BtPanel>(R.id.PnlKalem).btOpenable = true
            findViewById<BtPanel>(R.id.PnlKalemListe).btOpenable = true
            findViewById<BtPanel>(R.id.PnlToplamlar).btOpenable = true
            findViewById<BtPanel>(R.id.PnlKalem).Open()
            findViewById<BtPanel>(R.id.PnlKalemListe).Open()
            findViewById<BtPanel>(R.id.PnlToplamlar).Open()
            findViewById<BtPanel>(R.id.PnlBilgi).Close()
            findViewById<BtPanel>(R.id.PnlBilgi).BtPnlEnable(false)
            var lvMusteriRpr = findViewById<ListView>(R.id.lvKasaIslemHR)
            var lvParams = lvMusteriRpr.layoutParams as LinearLayout.LayoutParams
            lvParams.width = screenWidth - 4f.DpToPx()
            findViewById<ListView>(R.id.lvKasaIslemHR).layoutParams = lvParams
            ustBilgiKontrol = true
            EvrakNum()
        }
    }

    /**
     * Completion needs at least one line in the list. The confirmation is handled by
     * KasaFisTamamlaSorListener.
     */
    fun BtnFisTamamlaClicked(view: View) {
        if((findViewById<ListView>(R.id.lvKasaIslemHR)).count <= 0 ) { ToastMessage("LÜTFEN İŞLEM GİRİNİZ!"); return}
        Sor(mesaj = "Belge Aktarılsın Mi?", mListener = KasaFisTamamlaSorListener(this))
    }

    /**
     * After confirmation it deletes the slip's rows found by BELGE_NO in TBLKASAHR, and its 'ks'
     * rows in TBLCARIHR and TBLNAKHR. It then restarts the screen through sinifYenile, so no state
     * of the cancelled slip survives.
     */
    fun BtnFisIptalClicked(view: View) {
        Sor("Onay","Belge Bilgileri Silinecek, \n Emin misiniz?", mListener = object:BtMesEventListener {
            override fun BtMesEvetClick() {
                var qry = BtQuery()
                qry.sql.text = "SELECT * FROM TBLKASAHR WHERE BELGE_NO = ${findViewById<BtEdit>(R.id.BELGE_NO).SQLText()}"
                qry.Open()
                if (qry.Found()) qry.Delete()
                qry.Close()
                qry = BtQuery()
                qry.sql.text = "SELECT * FROM TBLCARIHR WHERE BELGE_NO = ${findViewById<BtEdit>(R.id.BELGE_NO).SQLText()} AND MODUL_KOD = 'ks'"
                qry.Open()
                if (qry.Found()) qry.Delete()
                qry.Close()
                qry = BtQuery()
                qry.sql.text = "SELECT * FROM TBLNAKHR WHERE BELGE_NO = ${findViewById<BtEdit>(R.id.BELGE_NO).SQLText()} AND MODUL_KOD = 'ks'"
                qry.Open()
                if (qry.Found()) qry.Delete()
                sinifYenile()
            }
        })
    }

    /**
     * Same guard as BtnFisTamamlaClicked, with the combined print-and-complete confirmation
     * listener.
     */
    fun BtnFisYazdirTamamlaClicked(view: View) {
        if((findViewById<ListView>(R.id.lvKasaIslemHR)).count <= 0 ) { ToastMessage("LÜTFEN İŞLEM GİRİNİZ!"); return}
        Sor(mesaj = "Belge Aktarılsın Mi?", mListener = BtnFisYazdirTamamlaSorListener(this))
    }

    /**
     * Proposes a voucher number only when EVRAK_NO is empty, using the per-user counter row in
     * TBLOTONUM. The field gets the user ID followed by SON_NUM + 1 passed through BasinaEkle(4,
     * '0'), while defEvrakNo keeps only the padded number. For user 7 with SON_NUM 12 the field is
     * "7" followed by the padded 13. Without a row or a value, numbering starts at 0001.
     */
    fun EvrakNum(){
        if (findViewById<BtEdit>(R.id.EVRAK_NO).IsNull()){
            val qry = BtQuery()
            qry.sql.text =
                "SELECT * FROM TBLOTONUM WHERE TABLE_FIELD_NAME = 'TBLKASAHR_EVRAK_NOMOB${appInfo.appUserID}'"
            qry.Open()
            if (qry.Found()) {
                if (qry.FieldByName("SON_NUM").AsString().length > 0) {
                    findViewById<BtEdit>(R.id.EVRAK_NO)
                        .SetText(
                            "${appInfo.appUserID}" + (qry.FieldByName("SON_NUM")
                                .AsString()
                                .toInt() + 1).toString().BasinaEkle(4, '0')
                        )
                    defEvrakNo = (qry.FieldByName("SON_NUM")
                        .AsString()
                        .toInt() + 1).toString().BasinaEkle(4, '0')
                } else {
                    findViewById<BtEdit>(R.id.EVRAK_NO).SetText("${appInfo.appUserID}" + "0001")
                    defEvrakNo = "0001"
                }
            } else {
                findViewById<BtEdit>(R.id.EVRAK_NO).SetText("${appInfo.appUserID}" + "0001")
                defEvrakNo = "0001"
            }
        }
    }

    /**
     * Printing also needs at least one line, and it asks for confirmation through
     * KasaYazdirSorListener.
     */
    fun BtnKasaYazdirClicked(view: View) {
        if((findViewById<ListView>(R.id.lvKasaIslemHR)).count <= 0 ) { ToastMessage("LÜTFEN İŞLEM GİRİNİZ!"); return}
        Sor(mesaj = "Belge Yazdırılsın Mi?", mListener = KasaYazdirSorListener(this))
    }

    /**
     * Completes the slip. It first applies the risk-limit and balance changes from kalemVeriler
     * and aktarKnt, so both must reflect the slip as last loaded. It then sets AKTAR_KONTROL to 1
     * on every TBLKASAHR row and every linked TBLBANKHR row of the document, and finally tries to
     * send. The balance methods run before the flag is written, so they still see the aktarKnt of
     * the last refresh.
     */
    fun fisTamamla(){
        if((findViewById<ListView>(R.id.lvKasaIslemHR)).count <= 0 ) { ToastMessage("LÜTFEN İŞLEM GİRİNİZ!"); return}
        cariRiskLimitDegistir()
        cariBakiyeDegistir()
        var qry = BtQuery()
        qry.sql.text = "SELECT * FROM TBLKASAHR WHERE BELGE_NO = ${findViewById<BtEdit>(R.id.BELGE_NO).SQLText()}"
        qry.Open()
        // Each row is taken with Write(i), edited and posted one by one.
        for (i in 0 until qry.RecordCount()) {
            qry.Write(i); qry.Edit()
            qry.FieldByName("AKTAR_KONTROL").setAsFloat(1.0)
            qry.Post()
        }
        // the counter entries written to a bank account go with the slip, with their amount
        qry = BtQuery()
        qry.sql.text = "SELECT * FROM TBLBANKHR WHERE BELGE_NO = ${findViewById<BtEdit>(R.id.BELGE_NO).SQLText()} AND MODUL_TBL = 'TBLKASAHR'"
        qry.Open()
        for (i in 0 until qry.RecordCount()) {
            qry.Write(i); qry.Edit()
            qry.FieldByName("AKTAR_KONTROL").setAsFloat(1.0)
            // MIKTAR 0 ise 1 olacak (the bank sender multiplies the amount by it)
            if (qry.FieldByName("MIKTAR").AsFloat() == 0.0) qry.FieldByName("MIKTAR").setAsFloat(1.0)
            qry.Post()
        }
        // Sending needs both the online-transfer setting and a working connection. Otherwise the
        // rows keep the flag and only a toast reports the reason. The toasts go through
        // runOnUiThread, so they can be shown from any thread.
        if (!appInfo.userSettings.onlineAktarimVarmi) {
            runOnUiThread { ToastMessage("Belge aktarım için hazır.Online parametre kapalı olduğu için gönderilemeyecek") }
        } else if (!BaglantiKontrol2()) {
            runOnUiThread { ToastMessage("Offline Durumda Belgeler Aktarılamaz.\n Lütfen Daha Sonra Güncelleme Butonuna Basınız...") }
        } else {
            // The AnlıkAktarım flag is set false before BelgeleriAktar and then polled every 50
            // ms, blocking the calling thread until it reads true. ProgressStop runs only after
            // that.
            VeriKaydetBool(false, "AnlıkAktarım")
            BelgeleriAktar()

            // Aktarım bitene kadar bekle
            while (!KayitliVeriBool("AnlıkAktarım")) { Thread.sleep(50) }
            ProgressStop()
        }
    }

    /**
     * Runs only when detailed customer risk tracking is on for this branch. For each line it
     * changes the KALAN_LIMIT of that line's customer by gcTutar: "G" lines add and all others
     * subtract. An incoming line of 150.0 therefore raises the remaining limit by 150.0.
     */
    fun cariRiskLimitDegistir() {
        var qry = BtQuery()
        qry.sql.text = "SELECT VALUE_STR FROM ATBLPROGPRMS WHERE PARAM LIKE '%DETAYLI_CARI_RISK_TAKIBI%' AND VALUE_STR = 'E' AND SUBE_KODU = ${appInfo.appSube_Kodu}"
        qry.Open()
        if(qry.Found()){
            for (i in 0 until kalemVeriler.size) {
                val qry2 = BtQuery()
                var strKontrol = if(kalemVeriler[i].gc == "G") " + "  else " - "
                qry2.sql.text = "UPDATE ZZ_PRG_VIEWMOBCARIRISKLERI SET KALAN_LIMIT = KALAN_LIMIT $strKontrol ${kalemVeriler[i].gcTutar} WHERE CARI_KODU = '${kalemVeriler[i].carikodu}'"
                qry2.Open()
            }
        }

    }

    /**
     * Adjusts each line's customer in ZZ_MOBCARIBAKIYE with signs opposite to
     * cariRiskLimitDegistir: "G" lines subtract and others add. For a slip not yet completed, an
     * incoming line of 150.0 lowers a BAKIYE of 500 to 350.
     */
    fun cariBakiyeDegistir() {
        for (i in 0 until kalemVeriler.size) {
            var strKontrol = if(kalemVeriler[i].gc == "G") " - "  else " + "
            // sent already: each line against its own amount, the one the last completion applied (a save clears AKTAR_KONTROL)
            if(aktarKnt) {
                val qry3 = BtQuery()
                qry3.sql.text =
                    "UPDATE ZZ_MOBCARIBAKIYE SET BAKIYE = BAKIYE $strKontrol (" + kalemVeriler[i].gcTutar +" - "+ kalemVeriler[i].gcTutar + ") WHERE CARI_KODU = '${kalemVeriler[i].carikodu}'"
                qry3.Open()
            }else{
                val qry3 = BtQuery()
                qry3.sql.text =
                    "UPDATE ZZ_MOBCARIBAKIYE SET BAKIYE = BAKIYE $strKontrol ${kalemVeriler[i].gcTutar} WHERE CARI_KODU = '${kalemVeriler[i].carikodu}'"
                qry3.Open()
            }
        }
    }

    /**
     * Shows the receipt text in a dialog that cannot be cancelled. The text comes from
     * yaziciString, and YaziciDizayn also receives the form's child views and pnlList. The text
     * field is made read-only by removing its key listener, and the PDF and share buttons are
     * hidden. Closing and printing are handled by the two listener classes, which receive the
     * dialog.
     */
    fun kasaFisYazdirma() {
        if((findViewById<ListView>(R.id.lvKasaIslemHR)).count < 1 ) { ToastMessage("Lütfen İşlem Giriniz!"); return }
        var yazici = YaziciDizayn(
            yaziciString(),
            getChildsForm(cl),
            pnlList
        )
        var dialog: AlertDialog.Builder = AlertDialog.Builder(appContext)
        var inflater: LayoutInflater = (appContext as Activity).getLayoutInflater()
        var dialogView: View = inflater.inflate(R.layout.yazici_dizayn, null)
        var alertDialog: AlertDialog = dialog.create()
        alertDialog.setCancelable(false)
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        alertDialog.getWindow()!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT));
        alertDialog.setView(dialogView)
        dialogView.findViewById<BtEdit>(R.id.edtYazici).setText(yazici)
        dialogView.findViewById<BtEdit>(R.id.edtYazici).keyListener=null

        dialogView.findViewById<Button>(R.id.BtnKapat)
            .setOnClickListener(YaziciCikisClickListener(this, alertDialog))
        dialogView.findViewById<Button>(R.id.BtnYazdir)
            .setOnClickListener(YaziciAcClickListener(this, alertDialog, yazici))
        dialogView.findViewById<Button>(R.id.BtnPDF).setVisibility(View.GONE)
        dialogView.findViewById<Button>(R.id.BtnPaylas).setVisibility(View.GONE)
        alertDialog.show()
        dialogView.findViewById<BtEdit>(R.id.edtYazici).setTextSize(10.0f)

    }

    /**
     * Builds the receipt as fixed-width text. It holds the company title, address, web site and
     * phone from branch parameters, then the document block, then one block per line with name,
     * type, amount, outstanding balance and the balance in words, and finally the signature lines.
     */
    fun yaziciString(): String{
        var print = ""
        var date = SimpleDateFormat("dd/MM/yyyy HH:mm:ss")
        var c = Calendar.getInstance()
        var strDate = date.format(c.time)
        var unvan = ""
        var qWeb = ""
        var tel = ""
        var adres = ""
        var bakiye = "0,00"
        var qry = BtQuery()
        // One query object is reused with new SQL for each parameter, and every value is read
        // without a Found check.
        qry.sql.text =
            "SELECT VALUE_STR FROM ATBLPROGPRMS WHERE PARAM = 'FIRMA_TICARI_UNVAN' AND SUBE_KODU = ${appInfo.appSube_Kodu}"
        qry.Open()
        unvan = qry.FieldByName("VALUE_STR").AsString()
        qry.sql.text =
            "SELECT VALUE_STR FROM ATBLPROGPRMS WHERE PARAM = 'FIRMA_WEB_SITESI' AND SUBE_KODU = ${appInfo.appSube_Kodu} "
        qry.Open()
        qWeb = qry.FieldByName("VALUE_STR").AsString()
        qry.sql.text =
            "SELECT VALUE_STR FROM ATBLPROGPRMS WHERE PARAM = 'FIRMA_TELEFON' AND SUBE_KODU = ${appInfo.appSube_Kodu}"
        qry.Open()
        tel = qry.FieldByName("VALUE_STR").AsString()
        qry.sql.text = "SELECT VALUE_TEXT FROM ATBLPROGPRMS WHERE PARAM = 'FIRMA_ADRES' AND SUBE_KODU = ${appInfo.appSube_Kodu}"
        qry.Open()
        adres = qry.FieldByName("VALUE_TEXT").AsString()
        // cariBakiyeHesapala also stores its local result in carininBakiyesi.
        bakiye=cariBakiyeHesapala()
        print += " -----------KASA TAHSILAT MAKBUZU------------\n" +
                "  ${unvan.SonunaEkle(42, ' ')}\n"
        // Addresses of 42 characters or more are cut into 42-character lines. For a length of 100,
        // the first line holds characters 0 to 41, and the loop runs (100 - 1) / 42 = 2 times, for
        // 42 to 83 and 84 to 99. Shorter addresses are printed whole, without the two-space
        // indent.
        if (adres.length < 42) {
            print += "${adres.substring(0, adres.length)}\n"
        } else {
            print += "  ${adres.substring(0, 42)}\n"
            if (adres.length > 42) {
                // Adresin kalanını 42 karakterlik satırlara böl
                for (i in 0 until ((adres.length - 1) / 42)) {
                    print += "  ${adres.substring((i + 1) * 42, minOf((i + 2) * 42, adres.length))}\n"
                }
            }
        }
        print += "  ${qWeb.SonunaEkle(21, ' ')}" + "TEL: " + tel.BasinaEkle(16, ' ') +"\n"
        // {BELGE_NO} is left as a literal token in the text.
        print += " -------------- BELGE BİLGİLERİ -------------- \n" +
                "  Belge Numarası : {BELGE_NO}\n" +
                "  Tarih          : ${strDate}\n"
        print += " ------------- Müşteri BİLGİLERİ ------------- \n"
        for (i in 0 until kalemVeriler.size) {
            // belgeTipi loses its last three characters, so "Payment[1]" prints as "Payment". The
            // amount is rounded to two decimals half-up and its point becomes a comma, so "150.0"
            // prints as "150,00". The balance in words is padded to 66 characters and split into
            // two lines of 33.
            print += "   Müşteri Adı      : ${kalemVeriler[i].cmbkIsim.BasinaEkle(21, ' ')}\n" +
                    "   Belge Tipi       : ${kalemVeriler[i].belgeTipi.substring(0,kalemVeriler[i].belgeTipi.length-3).BasinaEkle(21, ' ')}\n" +
                    "   Tutar            : ${
                BigDecimal(kalemVeriler[i].gcTutar).setScale(2, RoundingMode.HALF_UP).toString().replace(".", ",").BasinaEkle(18, ' ')
            } TL\n" +
                    " \u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\n" +
                    "  Ödenmemiş Bakiye : ${bakiye.BasinaEkle(19, ' ')} TL\n" +
                    "  Yalnız:${SayiyiYaziyaCevir(bakiye).SonunaEkle(66, ' ').substring(0, 33)}\n" +
                    "          ${SayiyiYaziyaCevir(bakiye).SonunaEkle(66, ' ').substring(33, 66)}\n" +
                    " \u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\n"
        }
        print += "  TESLIM EDEN                TESLIM ALAN  \n"
        // The salesperson name and then the user name go under the receiving column.
        print += "                             "+findViewById<BtEdit>(R.id.PLASIYER_ADI).BtDataText() + "\n\n"
        print += "                             "+appInfo.appUserName+"\n"
        print += "      IMZA                       IMZA\n\n\n\n"
        return print
    }

    /**
     * Restarts the screen as a fresh instance. It runs on the UI thread, so it can be called from
     * dialog or worker callbacks, and finish comes before startActivity so only the new instance
     * remains.
     */
    fun sinifYenile() {
        runOnUiThread {
            val i = Intent(
                appContext,
                KasaIslemHR::class.java
            )
            finish()
            startActivity(i)
        }
    }


    /**
     * Computes the balance to print for the customer stored under "Carii". The local
     * ZZ_MOBCARIBAKIYE balance is adjusted and kept in carininBakiyesi. If the web-service
     * function also returns a row, its BAKIYE minus fisTutar is returned instead. With neither row
     * found, the result is an empty string.
     */
    fun cariBakiyeHesapala():String{

        var qry = BtQuery()
                qry.sql.text =
                    "SELECT BAKIYE FROM ZZ_MOBCARIBAKIYE WHERE CARI_KODU = '${KayitliVeriString("Carii")}'"
                qry.Open()
        var strk=""
        // the slip's total for this customer: its lines for Carii, "G" lowering the balance and the others raising it (as in cariBakiyeDegistir)
        val fisTutar = kalemVeriler.filter { it.carikodu == KayitliVeriString("Carii") }.fold(BigDecimal.ZERO) { t, k -> if (k.gc == "G") t.add(BigDecimal(k.gcTutar)) else t.subtract(BigDecimal(k.gcTutar)) }
                if(qry.Found()){
                    if(aktarKnt){
                    var bakiye1: String? = "bakiye1"+qry.FieldByName("BAKIYE").AsString()+" "+ belgeToplam
                    println(bakiye1)
                    val bakiye1New = BigDecimal(qry.FieldByName("BAKIYE").AsString())
                    val cikanTutar = fisTutar
                    // what the last completion applied: no line has been saved since (a save clears AKTAR_KONTROL)
                    val belgeToplamNew= fisTutar
                    val b = bakiye1New.setScale(2, RoundingMode.HALF_UP).add(belgeToplamNew.setScale(2, RoundingMode.HALF_UP)).subtract(cikanTutar.setScale(2, RoundingMode.HALF_UP))
                    strk= b.toPlainString().BtFloatToStrOnd()
                        carininBakiyesi=strk
                    }else{
                        var bakiye1: String? = "bakiye12"+qry.FieldByName("BAKIYE").AsString()
                        println(bakiye1)
                        val bakiye1New = BigDecimal(qry.FieldByName("BAKIYE").AsString())
                        val cikanTutar = fisTutar
                        // For a slip not yet completed, a local BAKIYE of 500.00 and one "G" line
                        // of 150.0 give 350.00 before BtFloatToStrOnd.
                        val b = bakiye1New.setScale(2, RoundingMode.HALF_UP).subtract(cikanTutar.setScale(2, RoundingMode.HALF_UP))
                        strk= b.toPlainString().BtFloatToStrOnd()
                        carininBakiyesi=strk
                    }
                }


        var qry2 = BtQuery()

                // The query goes through the web service, and the calling thread polls
                // serviceCheck every 50 ms until the answer arrives.
                qry2.setBtUseWebServis(true)
                qry2.sql.text =
                    "SELECT * FROM dbo.PrgFn_MOBCARIFISYAZDIR(${GetCariRecID(KayitliVeriString("Carii"))})"
                qry2.Open()
                while (!qry2.serviceCheck) Thread.sleep(50)

        // The server balance replaces the local one only in the return value; carininBakiyesi
        // keeps the local figure.
        if(qry2.Found()){
            val bakiye1New = BigDecimal(qry2.FieldByName("BAKIYE").AsString())
            val cikanTutar = fisTutar
            val b = bakiye1New.setScale(2, RoundingMode.HALF_UP).subtract(cikanTutar.setScale(2, RoundingMode.HALF_UP))
            strk= b.toPlainString().BtFloatToStrOnd()
        }
        return strk
    }
}
