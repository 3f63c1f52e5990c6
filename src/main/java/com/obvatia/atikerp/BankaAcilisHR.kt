/*
 * Runs an Android form for entering bank opening records and the lines under each document. On
 * creation it reads program and bank parameters, fills the BELGE_TIPI combo from the bank
 * operation list, builds lookup SQL, hides fields by parameter, and proposes a BELGE_NO from the
 * year, the month, the user ID and the TBLNUMMAS counter. Leaving BELGE_NO either loads an
 * existing document from TBLBANKHR and opens the line panels, or resets to a fresh entry with
 * those panels locked. KalemListeYenile rebuilds kalemVeriler and the list adapter, then calls
 * Toplamlar for the sums. The shared ustBilgiKontrol flag records whether the header was accepted,
 * and until it is true, touching PnlKalem routes through BtnBelgeyeGirisClicked.
 */
package com.obvatia.atikerp

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Toast
import com.obvatia.BitekTools.BitekBt
import com.obvatia.BitekTools.BtAltForm
import com.obvatia.BitekTools.BtEdit
import com.obvatia.BitekTools.BtPanel
import com.obvatia.atikerp.Libs.BankaIslemOku
import com.obvatia.atikerp.Libs.BankaParamOku
import com.obvatia.atikerp.Libs.GetBankaRecID
import com.obvatia.atikerp.Libs.TBankaIslem
import com.obvatia.atikerp.Libs.TBankaParam
import com.obvatia.atikerp.Libs.genelPrm
import com.obvatia.atikerp.adapters.BankaIslemHRKalem
import com.obvatia.atikerp.adapters.BankaIslemHRKalemAdapter
import com.obvatia.bitekmobil.BasinaEkle
import com.obvatia.bitekmobil.BitekBtEventListener
import com.obvatia.bitekmobil.BtComboBoxEventListener
import com.obvatia.bitekmobil.BtEditEventListener
import com.obvatia.bitekmobil.BtFieldsToPanel
import com.obvatia.bitekmobil.BtMesEventListener
import com.obvatia.bitekmobil.BtPanelEventListener
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.DpToPx
import com.obvatia.bitekmobil.GetMenuNo
import com.obvatia.bitekmobil.GetMonthFirstDiff
import com.obvatia.bitekmobil.GetString
import com.obvatia.bitekmobil.GirisBilgi
import com.obvatia.bitekmobil.KayitliVeriInt
import com.obvatia.bitekmobil.SQLQuery
import com.obvatia.bitekmobil.Sor
import com.obvatia.bitekmobil.VBSLib
import com.obvatia.bitekmobil.appContext
import com.obvatia.bitekmobil.appInfo
import kotlinx.android.synthetic.main.activity_banka_acilis_hr.*
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar

class BankaAcilisHR : BtAltForm() {

    /**
     * Rows shown in lvBankaAcilisHR. KalemListeYenile clears and refills it, its size decides
     * whether BtnFisTamamlaClicked asks anything, and the long-click handler indexes it by list
     * position.
     */
    private var kalemVeriler: ArrayList<BankaIslemHRKalem> =  ArrayList()
    /**
     * A new adapter is created on every KalemListeYenile call instead of notifying the old one.
     */
    private var kalemAdapter : BankaIslemHRKalemAdapter? = null
    var bankaPrm = TBankaParam()
    /**
     * Filled once in onCreate. GetIslem searches it by belge type, and the combo items are
     * inserted in this list's order.
     */
    var bankaIslemList = ArrayList<TBankaIslem>()
    /**
     * The proposed number computed in onCreate, written back into BELGE_NO whenever an entered
     * number matches no stored document.
     */
    var defBelgeNo : String = ""
    /**
     * Holds only the four-digit padded counter, without the user ID prefix that EVRAK_NO receives.
     */
    var defEvrakNo : String = ""

    private val vbsLib = VBSLib()
    /**
     * VALUE_STR read from ATBLPROGPRMS; only the value "E" sets up vbsLib, and if no row is found
     * it stays empty.
     */
    private var vbsParam = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_banka_acilis_hr)
        setCl(clBankaAcilisHR)

        // Every registered panel gets the stored EkranDizaynType value as its design type.
        pnlList.add(PnlBilgi)
        pnlList.add(PnlKalem)
        pnlList.add(PnlKalemListe)
        pnlList.add(PnlToplam)
        for (item in pnlList) {
            item.btDizaynType = KayitliVeriInt("EkranDizaynType")
        }

        btnPopUp = this.findViewById(R.id.BtnPopUp)

        title = "Banka Açılış Kayıtları"
        this.setMenuNo(GetMenuNo("Banka Açılış Kayıtları"))

        lblBilgi.text = GirisBilgi()

        // Program parameter lookup keyed by the app ID as an integer.
        val query = SQLQuery("SELECT VALUE_STR FROM ATBLPROGPRMS WHERE PARAM = 'VBS_UYGULAMASI' AND PROGRAM_KODU = " + appInfo.appID.toInt())
        if (query.Found()) {
            vbsParam = query.FieldByName("VALUE_STR").AsString()
            if (vbsParam == "E"){
                // The setup calls run in this order: form, layout, form name, a module name built
                // from that name ("VBS_" + "TFrmBankaAcilisIslemHR"), then init and Open.
                vbsLib.setForm(appContext as BtAltForm)
                vbsLib.setFormLayout(clBankaAcilisHR)
                vbsLib.setFormAdi("TFrmBankaAcilisIslemHR")
                vbsLib.setModul("VBS_" + vbsLib.getFormAdi())
                vbsLib.init()
                vbsLib.Open()
            }
        }

        // bankaPrm must be filled before the flag checks below decide the SQL filters and which
        // fields are visible.
        BankaParamOku(bankaPrm) // Banka Param oku

        // The completion, cancel and new buttons stay hidden until KalemListeYenile shows them for
        // a loaded document.
        BtnFisTamamla.visibility = Button.GONE
        BtnFisIptal.visibility = Button.GONE
        BtnFisYeni.visibility = Button.GONE

        bankaIslemList = BankaIslemOku(true, 'A') // Banka işlem oku

        // Each operation adds a label of its description with the type in brackets, for example
        // "X[21]", plus a parallel extra item holding the bare type text.
        for (item in bankaIslemList) {
            BELGE_TIPI.InsertItem(item.rec_ISLEM_ACIKLAMA+"["+item.rec_ISLEM_BELGE_TIPI+"]")
            BELGE_TIPI.InsertExITem(item.rec_ISLEM_BELGE_TIPI.toString())
        }

        // Preselects the first operation's type, so this line expects at least one operation in
        // bankaIslemList.
        BELGE_TIPI.BtComboData(bankaIslemList[0].rec_ISLEM_BELGE_TIPI.toString())

        //Rehber vb ayarları
        BtnBELGE_NORehber.btSQL = "SELECT BELGE_NO,EVRAK_NO, TARIH, CMBK_KODU\n" +
                ", CASE TBLBANKISLEM.ISLEM_MODUL_KODU\n" +
                "      WHEN 'C' THEN (SELECT CARI_ADI FROM TBLCARISB WHERE CARI_KODU = CMBK_KODU)\n" +
                "      WHEN 'B' THEN (SELECT BANKA_HESAP_ISIM FROM TBLBANKASB WHERE BANKA_HESAP_KODU = CMBK_KODU)\n" +
                "      WHEN 'M' THEN (SELECT HESAP_ADI FROM TBLMUHSB WHERE HESAP_KODU = CMBK_KODU)\n" +
                "      WHEN 'K' THEN (SELECT KASA_TANIMI FROM TBLKASASB WHERE KASA_KODU = CMBK_KODU)\n" +
                "      WHEN 'F' THEN (SELECT HESAP_ADI FROM TBLMUHSB WHERE HESAP_KODU = CMBK_KODU)\n" +
                "      WHEN 'S' THEN (SELECT STOK_ADI FROM TBLSTOKSB WHERE STOK_KODU = CMBK_KODU)\n" +
                "      WHEN 'E' THEN (SELECT CARI_ADI FROM TBLCARISB WHERE CARI_KODU = CMBK_KODU)\n" +
                "      WHEN 'T' THEN (SELECT CARI_ADI FROM TBLCARISB WHERE CARI_KODU = CMBK_KODU)\n" +
                "      WHEN 'R' THEN (SELECT BANKA_HESAP_ISIM FROM TBLBANKASB WHERE BANKA_HESAP_KODU = CMBK_KODU)\n" +
                "      WHEN 'P' THEN (SELECT CARI_ADI FROM TBLCARISB WHERE CARI_KODU = CMBK_KODU)\n" +
                "      WHEN 'I' THEN (SELECT CASE WHEN KK_KAYIT_TIPI = 'C' THEN (SELECT CARI_ADI FROM TBLCARISB WHERE TBLCARISB.CARI_KODU = TBLBANKAKKHR.CARI_KODU) ELSE (SELECT HESAP_ADI FROM TBLMUHSB WHERE TBLMUHSB.HESAP_KODU = TBLBANKAKKHR.CARI_KODU) END FROM TBLBANKAKKHR WHERE TBLBANKAKKHR.REC_NO = TBLBANKHR.MODUL_RECNO)\n" +
                "      ELSE '' END AS CMBK_ISIM\n" +
                ",BANKA_ACIKLAMA, BANKA_HESAP_KODU, BANKA_HESAP_ISIM, ISLEM_ADI, GIREN_TUTAR, CIKAN_TUTAR, TBLBANKHR.AKTAR_KONTROL AS BELGE_DURUM \n" +
                "FROM TBLBANKHR, TBLBANKISLEM, TBLBANKASB \n" +
                "WHERE (MODUL_KOD = 'BN' OR MODUL_KOD = 'bn') \n" +
                "AND SUBE_KODU = " + appInfo.appSube_Kodu + "  \n" +
                "AND  BELGE_TIPI IN (21,22) \n" +
                "AND TBLBANKISLEM.ISLEM_BELGE_TIPI = TBLBANKHR.BELGE_TIPI \n" +
                "AND TBLBANKASB.REC_NO = TBLBANKHR.BANKA_HESAP_KODU_RECID"
        // The lookup above lists only module BN rows (either case) of the app's branch with belge
        // types 21 and 22, resolving CMBK_ISIM from the master table chosen by ISLEM_MODUL_KODU.
        // BELGE_DURUM, an alias of TBLBANKHR.AKTAR_KONTROL, is passed as the condition field with
        // the condition "<1".
        BtnBELGE_NORehber.redKosulField = "BELGE_DURUM"
        BtnBELGE_NORehber.redKosulDeger = "<1"

        // Lists accounts whose HESAP_DURUM is 0 or null. "WHERE 1=1" lets each optional filter
        // below begin with AND whether or not the earlier ones were added.
        BtnBANKA_HESAPKODURehber.btSQL = "SELECT BANKA_HESAP_KODU, BANKA_HESAP_ISIM  FROM TBLBANKASB \n" +
                "WHERE 1=1 \n" +
                "AND IFNULL(HESAP_DURUM,0)=0 \n"

        // param ayarları görünür olsun veya olmasın kontrol
        if (bankaPrm.rec_KULGRUP_BANKA_GIZLE == true) {
            // When group hiding is on, an account stays listed if ACIK_GRUPLAR is empty or
            // contains the user's group code in parentheses. For example, group 05 matches
            // "(01)(05)".
            BtnBANKA_HESAPKODURehber.btSQL = BtnBANKA_HESAPKODURehber.btSQL +
                    "AND ((IFNULL(ACIK_GRUPLAR,'') ='' ) OR (ACIK_GRUPLAR LIKE '%("+appInfo.userSettings.rec_GRUP_KODU+")%'))\n"
        }

        // Drops accounts whose PASIF_KART is set when the passive-card flag is on. Like the group
        // filter, its text ends in a newline so the next clause starts on its own line.
        if (bankaPrm.rec_PASIF_KILIT_OLAN_KARTGIZLE == true) {
            BtnBANKA_HESAPKODURehber.btSQL += "AND IFNULL(PASIF_KART,0)=0\n"
        }

        // ORDER BY is appended after every optional filter so the statement stays valid in all
        // four flag combinations.
        BtnBANKA_HESAPKODURehber.btSQL += "ORDER BY BANKA_HESAP_KODU"

        // param ekranda görünür veya gizli mi
        if (bankaPrm.rec_KDV_UYGULAMASI == false) {
            // With the KDV parameter off, the rate, amount and base fields are hidden together.
            this.findViewById<BtEdit>(R.id.KDV_ORANI).btVisible = false
            this.findViewById<BtEdit>(R.id.KDV_TUTAR).btVisible = false
            this.findViewById<BtEdit>(R.id.KDV_MATRAH).btVisible = false
        }

        if (bankaPrm.rec_MIKTAR_SORULSUN == false) {
            this.findViewById<BtEdit>(R.id.MIKTAR).btVisible = false
        }

        // Salesperson entry is used only when the general parameter is 'E' and the bank parameter
        // asks for it. The field becomes required, its lookup is limited to salespeople with no
        // branch list or one containing this branch in parentheses, it is prefilled with the
        // user's default code, and its exit listener is called if one is set at this point.
        if (genelPrm.rec_PLASIYER_UYGULAMASI == 'E' && bankaPrm.rec_PLASIYER_SORULSUN_MU == true) {
            this.findViewById<BtEdit>(R.id.PLASIYER_KODU).setBtCancellIsNull(true)
            BtnPLASIYER_KODURehber.btSQL = "SELECT PLASIYER_KODU, PLASIYER_ADI FROM TBLPLASIYERSB" +
                    " WHERE 1=1 " +
                    " AND (IFNULL(ACIK_SUBELER, '') = '' " +
                    "OR ACIK_SUBELER LIKE '%("+appInfo.appSube_Kodu+")%') "
            findViewById<BtEdit>(R.id.PLASIYER_KODU).SetText(appInfo.userSettings.rec_PLASIYER_KODU)
            this.findViewById<BtEdit>(R.id.PLASIYER_KODU).btEditEventListener?.BtExit()
        } else  {
            // In every other case, both the code and the name fields are hidden.
            this.findViewById<BtEdit>(R.id.PLASIYER_KODU).btVisible = false
            this.findViewById<BtEdit>(R.id.PLASIYER_ADI).btVisible = false
        }

        if (bankaPrm.rec_VALOR_SORULSUN == false) {
            this.findViewById<BtEdit>(R.id.VALOR_TARIHI).btVisible = false
        }

        if (bankaPrm.rec_CARI_HAVEFT_CARIBANKA_SOR == false) {
            this.findViewById<BtEdit>(R.id.CARI_BANKA_NO).btVisible = false
            this.findViewById<BtEdit>(R.id.CARI_BANKA_ACIKLAMA).btVisible = false
        }

        // belge_no için
        val df = SimpleDateFormat("yy")
        // The series is the two-digit year, the first element of GetMonthFirstDiff for the
        // zero-based Calendar month, "BNMOB", and the user ID left-padded to three with '0'. For
        // example, user 7 in year 24 gives "24" + that element + "BNMOB007".
        val cal = Calendar.getInstance()
        val month = cal.get(Calendar.MONTH)
        val belgeNoText = df.format(cal.time)+GetMonthFirstDiff(month)[0]+"BNMOB"+BasinaEkle(appInfo.appUserID.toString(),3,'0')
        val belgeNoQuery = BtQuery()
        // Reads the last used number for module BN and this exact series.
        belgeNoQuery.sql.text = "SELECT MAS_SONNO FROM TBLNUMMAS WHERE MAS_MODUL = 'BN' AND MAS_SERI = '${belgeNoText}'"
        belgeNoQuery.Open()
        if (belgeNoQuery.Found()){
            if (belgeNoQuery.FieldByName("MAS_SONNO").AsString().length > 0){
                // GetString takes 4 characters of MAS_SONNO, starting from the series length. The
                // result is parsed as an integer, incremented and padded to four digits, so a
                // parsed 41 appends "0042" to the series.
                findViewById<BtEdit>(R.id.BELGE_NO).SetText(belgeNoText + BasinaEkle((GetString(belgeNoQuery.FieldByName("MAS_SONNO").AsString(),belgeNoText.length,4).toInt() + 1).toString(),4,'0'))
            }else{
                // An empty counter and a missing counter row both start the series at 0001.
                findViewById<BtEdit>(R.id.BELGE_NO).SetText(belgeNoText + "0001")
            }
        }else{
            findViewById<BtEdit>(R.id.BELGE_NO).SetText(belgeNoText + "0001")
        }
        // Read back from the field after it is set, so the exit handler can restore exactly this
        // text.
        defBelgeNo = findViewById<BtEdit>(R.id.BELGE_NO).GetAsString()
        belgeNoQuery.Close()

        // Two outcomes: a stored document loads and the line panels open, or the form resets to a
        // fresh entry with those panels locked.
        BELGE_NO.btEditEventListener = object : BtEditEventListener {
            override fun BtExit() {
                val belgeQuery = BtQuery()
                try {
                    // Matches the entered BELGE_NO within module BN, the app's branch and types 21
                    // and 22. The columns are aliased, for example KAYIT_ACIKLAMA and
                    // BANKA_HESAPKODU, before being copied into PnlBilgi.
                    belgeQuery.sql.text =
                            "SELECT \n" +
                            "TBLBANKHR.BELGE_NO\n"+
                            ", TBLBANKHR.TARIH\n"+
                            ", TBLBANKHR.BELGE_TIPI\n"+
                            ", TBLBANKHR.EVRAK_NO\n"+
                            ", (SELECT PLASIYER_ADI FROM TBLPLASIYERSB WHERE TBLPLASIYERSB.PLASIYER_KODU = TBLBANKHR.PLASIYER_KODU)\n"+
                            ", TBLBANKHR.CMBK_KODU\n"+
                            ", CASE TBLBANKISLEM.ISLEM_MODUL_KODU\n" +
                            "      WHEN 'C' THEN (SELECT CARI_ADI FROM TBLCARISB  WHERE CARI_KODU = CMBK_KODU)\n" +
                            "      WHEN 'B' THEN (SELECT BANKA_HESAP_ISIM FROM TBLBANKASB  WHERE BANKA_HESAP_KODU = CMBK_KODU)\n" +
                            "      WHEN 'M' THEN (SELECT HESAP_ADI FROM TBLMUHSB  WHERE HESAP_KODU = CMBK_KODU)\n" +
                            "      WHEN 'K' THEN (SELECT KASA_TANIMI FROM TBLKASASB  WHERE KASA_KODU = CMBK_KODU)\n" +
                            "      WHEN 'F' THEN (SELECT HESAP_ADI FROM TBLMUHSB  WHERE HESAP_KODU = CMBK_KODU)\n" +
                            "      WHEN 'S' THEN (SELECT STOK_ADI FROM TBLSTOKSB  WHERE STOK_KODU = CMBK_KODU)\n" +
                            "      WHEN 'E' THEN (SELECT CARI_ADI FROM TBLCARISB  WHERE CARI_KODU = CMBK_KODU)\n" +
                            "      WHEN 'T' THEN (SELECT CARI_ADI FROM TBLCARISB  WHERE CARI_KODU = CMBK_KODU)\n" +
                            "      WHEN 'R' THEN (SELECT BANKA_HESAP_ISIM FROM TBLBANKASB  WHERE BANKA_HESAP_KODU = CMBK_KODU)\n" +
                            "      WHEN 'P' THEN (SELECT CARI_ADI FROM TBLCARISB  WHERE CARI_KODU = CMBK_KODU)\n" +
                            "      WHEN 'I' THEN (SELECT CASE WHEN KK_KAYIT_TIPI = 'C' THEN (SELECT CARI_ADI FROM TBLCARISB  WHERE TBLCARISB.CARI_KODU = TBLBANKAKKHR.CARI_KODU) ELSE (SELECT HESAP_ADI FROM TBLMUHSB  WHERE TBLMUHSB.HESAP_KODU = TBLBANKAKKHR.CARI_KODU) END FROM TBLBANKAKKHR  WHERE TBLBANKAKKHR.REC_NO = TBLBANKHR.MODUL_RECNO)\n" +
                            "      ELSE ''     END AS CMBK_ISIM\n" +
                            ", TBLBANKHR.GIREN_TUTAR\n"+
                            ", TBLBANKHR.CIKAN_TUTAR\n"+
                            ", TBLBANKHR.KDV_ORANI\n"+
                            ", TBLBANKHR.KDV_TUTAR\n"+
                            ", TBLBANKHR.KDVSIZ_TUTAR\n"+
                            ", TBLBANKHR.KDV_MATRAH\n"+
                            ", TBLBANKHR.PLASIYER_KODU\n"+
                            ", TBLBANKHR.BANKA_ACIKLAMA  AS KAYIT_ACIKLAMA\n"+
                            ", TBLBANKHR.VALOR_TARIHI\n"+
                            ", TBLBANKHR.MIKTAR\n"+
                            ", TBLBANKHR.REC_NO AS KAYIT_NO\n"+
                            ", TBLBANKASB.BANKA_HESAP_KODU AS BANKA_HESAPKODU\n"+
                            ", TBLBANKASB.BANKA_HESAP_ISIM AS BANKA_HESAPISIM\n"+
                            ", TBLBANKHR.CARI_BANKA_NO\n"+
                            "FROM TBLBANKASB \n" +
                            ", TBLBANKHR \n" +
                            ", TBLBANKISLEM \n" +
                            "WHERE TBLBANKISLEM.ISLEM_BELGE_TIPI = TBLBANKHR.BELGE_TIPI\n" +
                            "AND TBLBANKASB.REC_NO = TBLBANKHR.BANKA_HESAP_KODU_RECID\n" +
                            "AND BELGE_NO = ${BELGE_NO.SQLText()}\n" +
                            "AND MODUL_KOD IN ('BN', 'bn') AND SUBE_KODU = ${appInfo.appSube_Kodu} AND BELGE_TIPI IN (21,22)\n"
                    belgeQuery.Open()
                    if (belgeQuery.Found()) {
                        // belge kaydı olmalarına göre ekran ayarları
                        BtFieldsToPanel(PnlBilgi, belgeQuery)
                        //kalemListesi genişlik ayarı
                        var lp = this@BankaAcilisHR.findViewById<ListView>(R.id.lvBankaAcilisHR).layoutParams as LinearLayout.LayoutParams
                        // The line list takes the screen width minus 4dp.
                        lp.width = screenWidth - DpToPx(4F)
                        this@BankaAcilisHR.findViewById<ListView>(R.id.lvBankaAcilisHR).layoutParams = lp
                        // paneller 2. sayfa açılmaları, gizleme vb. ayarları
                        this@BankaAcilisHR.findViewById<BtPanel>(R.id.PnlKalem).btOpenable = true
                        this@BankaAcilisHR.findViewById<BtPanel>(R.id.PnlKalemListe).btOpenable = true
                        this@BankaAcilisHR.findViewById<BtPanel>(R.id.PnlToplam).btOpenable = true
                        // The panels are made openable before Open is called on them. The header
                        // panel is then collapsed, and the lines are reloaded for this document.
                        this@BankaAcilisHR.findViewById<BtPanel>(R.id.PnlKalem).Open()
                        this@BankaAcilisHR.findViewById<BtPanel>(R.id.PnlKalemListe).Open()
                        this@BankaAcilisHR.findViewById<BtPanel>(R.id.PnlToplam).Open()
                        this@BankaAcilisHR.findViewById<BtPanel>(R.id.PnlBilgi).Close()
                        // belge kalemleri
                        KalemListeYenile()
                    } else {
                        // ilk giriş ekran ayarları
                        this@BankaAcilisHR.findViewById<BtPanel>(R.id.PnlBilgi).BtClearValues()
                        // After clearing the header, the proposed number is put back, and the date
                        // is reset with type 0 as at startup.
                        BELGE_NO.SetText(defBelgeNo)
                        TARIH.setDateWithType(0)
                        this@BankaAcilisHR.findViewById<BtPanel>(R.id.PnlKalem).Close()
                        this@BankaAcilisHR.findViewById<BtPanel>(R.id.PnlKalemListe).Close()
                        this@BankaAcilisHR.findViewById<BtPanel>(R.id.PnlToplam).Close()
                        // Openability is removed after closing, so the line panels stay shut until
                        // BtnBelgeyeGirisClicked accepts the header.
                        this@BankaAcilisHR.findViewById<BtPanel>(R.id.PnlKalem).btOpenable = false
                        this@BankaAcilisHR.findViewById<BtPanel>(R.id.PnlKalemListe).btOpenable = false
                        this@BankaAcilisHR.findViewById<BtPanel>(R.id.PnlToplam).btOpenable = false
                        // Reset so that the next PnlKalem open or close click runs the header
                        // check again.
                        ustBilgiKontrol = false
                        //kalemListesi ekran ayarları
                        var lp = this@BankaAcilisHR.findViewById<ListView>(R.id.lvBankaAcilisHR).layoutParams as LinearLayout.LayoutParams
                        // The list collapses to 1dp when there is no document to show.
                        lp.height = DpToPx(1F)
                        this@BankaAcilisHR.findViewById<ListView>(R.id.lvBankaAcilisHR).layoutParams = lp
                    }
                } catch (e: java.lang.Exception) {
                    // Any exception from the query or view setup is shown as a long toast, using
                    // toString when the message is null.
                    Toast.makeText(this@BankaAcilisHR, e.message ?: e.toString(), Toast.LENGTH_LONG).show()
                } finally {
                    // The query is closed on both outcomes and after an exception.
                    belgeQuery.Close()
                }
            }

        }

        // After a document is chosen from the lookup, the same exit handler runs to load it.
        BtnBELGE_NORehber.setBitekBtEventListener(object : BitekBtEventListener {
            override fun BtAfterGuide() {
                BELGE_NO.btEditEventListener?.BtExit()
            }
        })

        BANKA_HESAPKODU.btEditEventListener = BankaHesapKoduExitListener(this)

        // Each combo change re-applies the amount field rules through BELGE_TIPIChange.
        BELGE_TIPI.setBtComboBoxEventListener(object : BtComboBoxEventListener{
            override fun BtAfterChange() {
                BELGE_TIPIChange()
            }
        })

        // Runs only when EVRAK_NO is empty. It reads the TBLOTONUM row named after the user, adds
        // 1 to SON_NUM and pads it to four digits behind the user ID. For example, user 12 with
        // SON_NUM "7" gives "120008" and sets defEvrakNo to "0008".
        EVRAK_NO.btEditEventListener = object : BtEditEventListener {
            override fun BtExit() {
                if (findViewById<BtEdit>(R.id.EVRAK_NO).IsNull()) {
                    val query2 = BtQuery()
                    query2.sql.text = "SELECT * FROM TBLOTONUM WHERE TABLE_FIELD_NAME = 'TBLBANKHR_EVRAK_NOMOB"+appInfo.appUserID+"'"
                    query2.Open()
                    if (query2.Found()) {
                        if (query2.FieldByName("SON_NUM").AsString().length > 0) {
                            this@BankaAcilisHR.findViewById<BtEdit>(R.id.EVRAK_NO).SetText(appInfo.appUserID.toString() + BasinaEkle((query2.FieldByName("SON_NUM").AsString().toInt() + 1).toString(), 4, '0'))
                            defEvrakNo = BasinaEkle((query2.FieldByName("SON_NUM").AsString().toInt() + 1).toString(), 4, '0')
                        } else{
                            this@BankaAcilisHR.findViewById<BtEdit>(R.id.EVRAK_NO).SetText(appInfo.appUserID.toString() + "0001")
                            defEvrakNo = "0001"
                        }
                    }else{
                        this@BankaAcilisHR.findViewById<BtEdit>(R.id.EVRAK_NO).SetText(appInfo.appUserID.toString() + "0001")
                        defEvrakNo = "0001"
                    }
                }
            }

        }

        this@BankaAcilisHR.findViewById<BtEdit>(R.id.CMBK_KODU).btEditEventListener = EmptyBtEditListener()

        PLASIYER_KODU.btEditEventListener = PlasiyerKoduEventListener(this)

        // While the header has not been accepted, opening or closing PnlKalem runs the same check
        // as the entry button.
        PnlKalem.setBtPanelEventListener(object : BtPanelEventListener {
            override fun BtAfterOpenCloseClicked() {
                if (!ustBilgiKontrol) BtnBelgeyeGirisClicked(BtnBelgeyeGiris)
            }
        })

        // The save listener gets this form and only the series text, not the full numbered
        // BELGE_NO.
        BtnKayit.setBitekBtEventListener(BelgeEventListener(this, belgeNoText))

        // Deletion is enabled exactly while KAYIT_NO holds a value, that is, while a stored line
        // is loaded.
        KAYIT_NO.btEditEventListener = object : BtEditEventListener {
            override fun BtAfterChange() {
                BtnKayit.kayitSil = KAYIT_NO.NotIsNull()
            }
        }

        // A long press loads the TBLBANKHR row at that list position, matched by REC_NO and
        // BELGE_NO, into both the header and line panels, then locks the type combo. PnlKalem is
        // cleared first, so it stays empty if no row is found.
        lvBankaAcilisHR.setOnItemLongClickListener(object : AdapterView.OnItemLongClickListener {
            override fun onItemLongClick(parent: AdapterView<*>?, view: View?, position: Int, rowId: Long): Boolean {
                val query2 = BtQuery()
                query2.sql.text = "SELECT TBLBANKASB.BANKA_HESAP_KODU, TBLBANKASB.BANKA_HESAP_ISIM, TBLBANKHR.REC_NO AS KAYIT_NO, TBLBANKHR.* FROM TBLBANKHR, TBLBANKASB WHERE TBLBANKASB.REC_NO = TBLBANKHR.BANKA_HESAP_KODU_RECID AND TBLBANKHR.BELGE_NO = "+BELGE_NO.SQLText()+" AND TBLBANKHR.REC_NO = "+kalemVeriler[position].recNo
                query2.Open()
                PnlKalem.BtClearValues()
                if (query2.Found()) {
                    BtFieldsToPanel(PnlBilgi,query2)
                    BtFieldsToPanel(PnlKalem,query2)
                    BELGE_TIPI.isEnabled = false
                }
                query2.Close()

                findViewById<BtEdit>(R.id.PLASIYER_KODU).btEditEventListener?.BtExit()
                // Returning false tells Android the long click was not consumed.
                return false
            }
        })
        // default ayarlamalar
        findViewById<BtEdit>(R.id.TARIH).setDateWithType(0)
        // Applies the amount field rules for the preselected type. Deletion starts disabled.
        BELGE_TIPIChange()
        findViewById<BitekBt>(R.id.BtnKayit).kayitSil = false //kayit silinebilirlik ayarı

    }

    //Kalemler'i (lvBankaAcilisHR) Yeniler
    fun KalemListeYenile () {
        // Reloads every line of the current BELGE_NO in module BN, mapping each row's BELGE_TIPI
        // through GetIslem for its label and direction.
        kalemVeriler.clear()
        var query = BtQuery()
        query.sql.text = "SELECT TBLBANKASB.BANKA_HESAP_KODU, TBLBANKASB.BANKA_HESAP_ISIM, TBLBANKHR.*, CASE TBLBANKISLEM.ISLEM_MODUL_KODU\n" +
                "     WHEN 'C' THEN (SELECT CARI_ADI FROM TBLCARISB WHERE CARI_KODU = CMBK_KODU)\n" +
                "     WHEN 'B' THEN (SELECT BANKA_HESAP_ISIM FROM TBLBANKASB WHERE BANKA_HESAP_KODU = CMBK_KODU)\n" +
                "     WHEN 'M' THEN (SELECT HESAP_ADI FROM TBLMUHSB WHERE HESAP_KODU = CMBK_KODU)\n" +
                "     WHEN 'K' THEN (SELECT KASA_TANIMI FROM TBLKASASB WHERE KASA_KODU = CMBK_KODU)\n" +
                "     WHEN 'F' THEN (SELECT HESAP_ADI FROM TBLMUHSB WHERE HESAP_KODU = CMBK_KODU)\n" +
                "     WHEN 'S' THEN (SELECT STOK_ADI FROM TBLSTOKSB WHERE STOK_KODU = CMBK_KODU)\n" +
                "     WHEN 'E' THEN (SELECT CARI_ADI FROM TBLCARISB WHERE CARI_KODU = CMBK_KODU)\n" +
                "     WHEN 'T' THEN (SELECT KASA_TANIMI FROM TBLKASASB WHERE KASA_KODU = CMBK_KODU)\n" +
                "     ELSE ''  END AS CMBK_ISIM\n" +
                "FROM TBLBANKHR, TBLBANKASB, TBLBANKISLEM WHERE TBLBANKASB.REC_NO = TBLBANKHR.BANKA_HESAP_KODU_RECID AND TBLBANKISLEM.ISLEM_BELGE_TIPI = TBLBANKHR.BELGE_TIPI AND TBLBANKHR.BELGE_NO = "+BELGE_NO.SQLText()+" AND MODUL_KOD IN ('bn', 'BN')"
        query.Open()
        if (query.Found()) {
            var recordCount = query.RecordCount()
            // Walks RecordCount rows, and Next moves the cursor at the end of each pass.
            for (i in 0..(recordCount-1)) {
                var item = BankaIslemHRKalem()
                var islem = GetIslem(query.FieldByName("BELGE_TIPI").AsInteger())
                item.gc = islem.rec_ISLEM_CALISMA_TIPI.toString()
                // Operations whose direction is 'C' read CIKAN_TUTAR, all others read GIREN_TUTAR.
                // For example, CIKAN_TUTAR 150 on a 'C' operation gives gcTutar "150.0".
                val tutar = query.FieldByName(if (item.gc == "C") "CIKAN_TUTAR" else "GIREN_TUTAR").AsFloat()
                item.gcTutar = tutar.toString()
                item.belgeTipi = islem.rec_ISLEM_ACIKLAMA+"["+islem.rec_ISLEM_BELGE_TIPI+"]"
                item.bankaHesapIsim = query.FieldByName("BANKA_HESAP_ISIM").AsString()
                item.bankaHesapKodu = query.FieldByName("BANKA_HESAP_KODU").AsString()
                item.recNo = query.FieldByName("REC_NO").AsString()
                item.cmbkIsim = query.FieldByName("CMBK_ISIM").AsString()
                kalemVeriler.add(item)
                query.Next()
            }
            // liste yüksekliğini kayıt sayısına göre ayarla
            var lp = findViewById<ListView>(R.id.lvBankaAcilisHR).layoutParams as LinearLayout.LayoutParams
            // Each row gets 70dp, so 3 lines make the list DpToPx(210) tall.
            lp.height = DpToPx(70F * query.RecordCount())
            findViewById<ListView>(R.id.lvBankaAcilisHR).layoutParams = lp
        }
        else {
            // kayıt yoksa liste yüksekliğini küçült
            var lp = findViewById<ListView>(R.id.lvBankaAcilisHR).layoutParams as LinearLayout.LayoutParams
            lp.height = DpToPx(1F)
            findViewById<ListView>(R.id.lvBankaAcilisHR).layoutParams = lp
        }

        // The adapter is built with appContext cast to Activity over the refilled list.
        kalemAdapter = BankaIslemHRKalemAdapter(appContext as Activity, kalemVeriler)
        findViewById<ListView>(R.id.lvBankaAcilisHR).adapter = kalemAdapter

        // The header panel stays editable only while the document has no lines, and one stored
        // line locks it.
        this@BankaAcilisHR.findViewById<BtPanel>(R.id.PnlBilgi).BtPnlEnable(if (query.RecordCount() > 0) false else true)
        query.Close()

        // Fiş btnlerini görünürleştir.
        BtnFisTamamla.visibility = Button.VISIBLE
        BtnFisIptal.visibility = Button.VISIBLE
        BtnFisYeni.visibility = Button.VISIBLE

        // toplam yenileme
        Toplamlar()
    }

    // BELGE_TİPİ combosundan işlemin açıklamasını çekme
    fun GetIslemAciklama(belgeTipi: Int = BELGE_TIPI.GetAsInteger()) : String {
        // The default argument reads the combo at call time.
        return GetIslem(belgeTipi).rec_ISLEM_ACIKLAMA
    }
    // BELGE_TİPİ combosundan işlemi çekme
    fun GetIslem(belgeTipi: Int = BELGE_TIPI.GetAsInteger()) : TBankaIslem {
        // If no operation has the given type, indexOfFirst returns -1 and the list access throws
        // IndexOutOfBoundsException.
        return bankaIslemList[bankaIslemList.indexOfFirst { bankaIslem -> bankaIslem.rec_ISLEM_BELGE_TIPI == belgeTipi }]
    }

    //kalemler panelindeki giren tutar - çıkan tutar ın aktifliklerini belge tipine göre ayarlama
    fun BELGE_TIPIChange() {
        // Clears the line panel, passing the combo's btTag, before the rules for the new type are
        // applied.
        PnlKalem.BtClearValues(BELGE_TIPI.btTag)

        var islem = GetIslem()
        // Direction 'G' enables and requires only GIREN_TUTAR, and 'C' only CIKAN_TUTAR. Any other
        // direction leaves both disabled and not required.
        GIREN_TUTAR.btEnable = (islem.rec_ISLEM_CALISMA_TIPI == 'G')
        GIREN_TUTAR.setBtCancellIsNull(GIREN_TUTAR.btEnable)

        CIKAN_TUTAR.btEnable = (islem.rec_ISLEM_CALISMA_TIPI == 'C')
        CIKAN_TUTAR.setBtCancellIsNull(CIKAN_TUTAR.btEnable)

        // The description is reset to the bank account name currently shown.
        BANKA_ACIKLAMA.SetText(BANKA_HESAPISIM.GetAsString())
        // param aktif ise tekrardan ayarla
        if(PLASIYER_KODU.btVisible){
            PLASIYER_KODU.SetText(appInfo.userSettings.rec_PLASIYER_KODU)
            PLASIYER_KODU.btEditEventListener?.BtExit()
        }
    }

    //belgeye giriş btninin tıklanması
    fun BtnBelgeyeGirisClicked(view: View) {
        // The bank account exit handler runs before PnlBilgi checks its fields, and nothing
        // changes if that check fails.
        BANKA_HESAPKODU.btEditEventListener?.BtExit()
        if (PnlBilgi.BtCheckUnBoundFields()){
            this@BankaAcilisHR.findViewById<BtPanel>(R.id.PnlKalem).btOpenable = true
            this@BankaAcilisHR.findViewById<BtPanel>(R.id.PnlKalemListe).btOpenable = true
            this@BankaAcilisHR.findViewById<BtPanel>(R.id.PnlToplam).btOpenable = true
            PnlKalem.Open()
            PnlKalemListe.Open()
            PnlToplam.Open()

            PnlBilgi.Close()
            //kalemListesi genişlik ayarı
            var lp = this@BankaAcilisHR.findViewById<ListView>(R.id.lvBankaAcilisHR).layoutParams as LinearLayout.LayoutParams
            // Same width rule as when a stored document loads, after which the type rules are
            // re-applied and the header is marked accepted.
            lp.width = screenWidth - DpToPx(4F)
            this@BankaAcilisHR.findViewById<ListView>(R.id.lvBankaAcilisHR).layoutParams = lp
            BELGE_TIPIChange()
            this.ustBilgiKontrol = true
        }
    }

    /**
     * Set true only by BtnBelgeyeGirisClicked and set false when an unknown BELGE_NO is entered.
     * The PnlKalem listener reads it.
     */
    var ustBilgiKontrol = false// üst bilgilerin girilip girilmediği? kaydedilip kaydedilmediği kontrolü için değişken

    //Fiş tamamlama onayı
    fun BtnFisTamamlaClicked(view: View) {
        // With no listed lines the click does nothing; otherwise the confirmation listener gets
        // this form.
        if (kalemVeriler.size > 0) {
            Sor(mesaj = "Belge Aktarım İçin Onaylansın Mı?", mListener = BankaAcilisFisTamamlaSorListener(this))
        }
    }

    //İptal butonu ve sorgu
    fun BtnFisIptalClicked(view: View) {
        // On confirmation, Delete is called on a query of the TBLBANKHR rows with this BELGE_NO,
        // and the form then finishes and starts again through a new intent.
        Sor("Onay", "Belge Bilgileri Silinecek, \n Emin misiniz?", mListener = object :BtMesEventListener{
            override fun BtMesEvetClick() {
                val belgeNoQuery = BtQuery()
                belgeNoQuery.sql.text = "SELECT * FROM TBLBANKHR WHERE BELGE_NO = "+BELGE_NO.SQLText()
                belgeNoQuery.Open()
                if (belgeNoQuery.Found()){
                    belgeNoQuery.Delete()
                }
                belgeNoQuery.Close()
                val intent = Intent(appContext, BankaAcilisHR::class.java)
                finish()
                startActivity(intent)
            }
        })
    }

    //yeni tuşu - şu anlık fişTamamla ile birebir aynı işlemi yapıyor dolasıyıla fişTamamla nın tıklanması tetikleniyor
    fun BtnFisYeniClicked(view: View) {
        BtnFisTamamlaClicked(BtnFisTamamla)
    }

    //belgenin toplamlarını toplam paneline yazıyor
    fun Toplamlar() {
        // Sums GIREN_TUTAR and CIKAN_TUTAR for this BELGE_NO, limited to the bank account record
        // ID that GetBankaRecID returns for the shown account code. The results go into PnlToplam
        // as BELGE_GIREN_TUTAR and BELGE_CIKAN_TUTAR.
        val toplamQ = BtQuery()
        toplamQ.sql.text = "SELECT SUM(GIREN_TUTAR) AS BELGE_GIREN_TUTAR, SUM(CIKAN_TUTAR) AS BELGE_CIKAN_TUTAR \n" +
                "FROM TBLBANKHR\n" +
                "WHERE BANKA_HESAP_KODU_RECID = "+GetBankaRecID(BANKA_HESAPKODU.GetAsString())+"\n AND BELGE_NO = "+BELGE_NO.SQLText()
        toplamQ.Open()
        if (toplamQ.Found()) {
            BtFieldsToPanel(PnlToplam, toplamQ)
        }
        toplamQ.Close()
    }

}
