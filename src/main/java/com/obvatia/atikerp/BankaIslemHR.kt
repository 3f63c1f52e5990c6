/*
 * Drives an Android screen for entering bank account transaction documents, where a header panel
 * (PnlBilgi) is filled first and item, item-list and totals panels open only after it. onCreate
 * reads the bank and accounting parameters, fills the transaction-type combo, builds the guide
 * SQL, proposes a document number from the numbering table and wires every field listener. Leaving
 * BELGE_NO either loads an existing document and calls KalemListeYenile, which rebuilds
 * kalemVeriler and then calls Toplamlar, or resets the form to a new document. BELGE_TIPIChange
 * and GetIslem read bankaIslemList, so that list must be filled before either runs.
 */
package com.obvatia.atikerp

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.view.View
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
import com.obvatia.atikerp.Libs.BankaIslemOku
import com.obvatia.atikerp.Libs.BankaParamOku
import com.obvatia.atikerp.Libs.DoBankaRehber
import com.obvatia.atikerp.Libs.DoCariRehber
import com.obvatia.atikerp.Libs.DoKasaRehber
import com.obvatia.atikerp.Libs.DoMuhRehber
import com.obvatia.atikerp.Libs.DoStokRehber
import com.obvatia.atikerp.Libs.GetBankaRecID
import com.obvatia.atikerp.Libs.MuhEntParamOku
import com.obvatia.atikerp.Libs.TBankaIslem
import com.obvatia.atikerp.Libs.TBankaParam
import com.obvatia.atikerp.Libs.TMuhEntParam
import com.obvatia.atikerp.Libs.genelPrm
import com.obvatia.atikerp.adapters.BankaIslemHRKalem
import com.obvatia.atikerp.adapters.BankaIslemHRKalemAdapter
import com.obvatia.bitekmobil.BasinaEkle
import com.obvatia.bitekmobil.BitekBtEventListener
import com.obvatia.bitekmobil.BtComboBoxEventListener
import com.obvatia.bitekmobil.BtEditEventListener
import com.obvatia.bitekmobil.BtFieldsToPanel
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
import com.obvatia.bitekmobil.KayitliVeriInt
import com.obvatia.bitekmobil.SQLQuery
import com.obvatia.bitekmobil.SaatKisitVarMi
import com.obvatia.bitekmobil.Sor
import com.obvatia.bitekmobil.VBSLib
import com.obvatia.bitekmobil.appContext
import com.obvatia.bitekmobil.appInfo
import com.obvatia.bitekmobil.inList
import com.obvatia.bitekmobil.saatKisit
import java.text.SimpleDateFormat
import java.util.Calendar

/**
 * Transaction-document form; ustBilgiKontrol records whether the header has been confirmed, and
 * defBelgeNo/defEvrakNo keep the proposed numbers so a failed lookup can restore them.
 */
class BankaIslemHR : BtAltForm() {
    /**
     * Rows shown in lvBankaIslemHR; KalemListeYenile refills it from the database, and the
     * long-click handler indexes it by list position.
     */
    internal var kalemVeriler = ArrayList<BankaIslemHRKalem>()
    private var kalemAdapter: BankaIslemHRKalemAdapter? = null
    /**
     * Set true by BtnBelgeyeGirisClicked after header validation, and false when a looked-up
     * document number is not found; the PnlKalem panel listener checks it.
     */
    var ustBilgiKontrol: Boolean = false
    //PARAMETRELER
    var bankaPrm = TBankaParam()
    var muhPrm = TMuhEntParam()
    /**
     * Transaction types from BankaIslemOku; GetIslem searches it by ISLEM_BELGE_TIPI, and the
     * combo is built from it in the same order.
     */
    var bankaIslemList = ArrayList<TBankaIslem>()
    var defBelgeNo = ""
    var defEvrakNo = ""
    //VBS
    private var vbsLib: VBSLib = VBSLib()
    private var vbsParam: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_banka_islem_hr)

        // Replaces the process-wide default handler, so an uncaught exception on any thread is
        // passed to ExceptYakala tagged with this form's name.
        Thread.setDefaultUncaughtExceptionHandler(ExceptYakala(formAdi = "Banka İşlemleri"))

        // saatKisit is read right after SaatKisitVarMi. onCreate does not stop when the message is
        // shown, so setup still runs and the form closes only when OK is tapped.
        SaatKisitVarMi()
        if (saatKisit) {
            BtMes("İşlem saatleri içinde değilsiniz.",
                mListener = object: BtMesEventListener {
                    override fun BtMesTamamClick() {
                        finish()
                    }
                })
        }

        cl = findViewById(R.id.clBankaIslemHR) as ConstraintLayout

        // The four panels are registered in screen order so the loop below can give each the saved
        // design type.
        pnlList.add(findViewById(R.id.PnlBilgi))
        pnlList.add(findViewById(R.id.PnlKalem))
        pnlList.add(findViewById(R.id.PnlKalemListe))
        pnlList.add(findViewById(R.id.PnlToplam))

        pnlList.forEach {
            it.btDizaynType = KayitliVeriInt("EkranDizaynType")
        }

        // Items cannot be entered until the header is confirmed; BtnBelgeyeGirisClicked or a
        // successful document lookup makes this panel openable again.
        findViewById<BtPanel>(R.id.PnlKalem).btOpenable = false

        btnPopUp = findViewById(R.id.BtnPopUp) as BitekBt

        title = "Banka İşlemleri"
        menuNo = GetMenuNo("Banka İşlemleri")

        var lblBilgi = findViewById(R.id.lblBilgi) as BtLabel
        lblBilgi.text = GirisBilgi()

        //Formun VBS Kullanıp Kullanmadığı Kontrol Ediliyor
        var qryFormVBSParam = SQLQuery("SELECT VALUE_STR FROM ATBLPROGPRMS WHERE PARAM = 'VBS_UYGULAMASI'  AND PROGRAM_KODU = " +
                appInfo.appID.toInt())
        // The scripting layer starts only when the program parameter for this app ID exists and
        // equals "E"; any other value, or no row, leaves vbsLib unopened.
        if (qryFormVBSParam.Found()) {
            vbsParam = qryFormVBSParam.FieldByName("VALUE_STR").AsString()
            if(vbsParam == "E") {
                // init is called after form, layout, form name and module name are set, because
                // the module name is derived from formAdi ("VBS_TFrmBankaIslemHR").
                vbsLib.form = appContext as BtAltForm
                vbsLib.formLayout = findViewById<ConstraintLayout>(R.id.clBankaIslemHR)
                vbsLib.formAdi = "TFrmBankaIslemHR"
                vbsLib.modul = "VBS_" + vbsLib.formAdi
                vbsLib.init()
                vbsLib.Open()
            }
        }

        //Parametreler Okunuyor
        BankaParamOku(bankaPrm)
        MuhEntParamOku(muhPrm)

        // The finish, cancel and new-document buttons stay hidden until KalemListeYenile has
        // loaded a document's items and shows them again.
        findViewById<Button>(R.id.BtnFisTamamla).visibility = View.GONE
        findViewById<Button>(R.id.BtnFisIptal).visibility = View.GONE
        findViewById<Button>(R.id.BtnFisYeni).visibility = View.GONE

        //Banka İşlemleri Okunup ComboYa Ekleniyor
        bankaIslemList = BankaIslemOku()


        // Only types whose module code is C, M, B, K or F go into the combo. The display text and
        // the extra item are inserted together, so both lists stay index-aligned; a type described
        // "X" with code 3 shows as "X[3]" and carries "3" as its data value.
        bankaIslemList.forEach {
            if(it.rec_ISLEM_MODUL_KODU.inList('C', 'M', 'B', 'K', 'F')) {
                findViewById<BtComboBox>(R.id.BELGE_TIPI).InsertItem(it.rec_ISLEM_ACIKLAMA.toString() +
                        "[" + it.rec_ISLEM_BELGE_TIPI.toString() + "]")
                findViewById<BtComboBox>(R.id.BELGE_TIPI).InsertExITem(it.rec_ISLEM_BELGE_TIPI.toString())
            }

        }
        // Selects the first transaction type read, whether or not its module code passed the
        // filter above.
        findViewById<BtComboBox>(R.id.BELGE_TIPI).BtComboData(bankaIslemList[0].rec_ISLEM_BELGE_TIPI.toString())

        // Guide for existing documents of module BN in this branch, joining the transaction type
        // and bank account. CMBK_ISIM looks up the counter-account name in the table chosen by the
        // module code. For 'I' it goes through TBLBANKAKKHR via MODUL_RECNO and picks a
        // current-account or ledger name by KK_KAYIT_TIPI.
        findViewById<BitekBt>(R.id.BtnBELGE_NORehber).btSQL = "SELECT BELGE_NO,EVRAK_NO, TARIH, CMBK_KODU\n" +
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
                "AND SUBE_KODU = ${appInfo.appSube_Kodu}  \n" +
                "AND NOT BELGE_TIPI IN (21,22) \n" +
                "AND TBLBANKISLEM.ISLEM_BELGE_TIPI = TBLBANKHR.BELGE_TIPI \n" +
                "AND TBLBANKASB.REC_NO = TBLBANKHR.BANKA_HESAP_KODU_RECID"
        // AKTAR_KONTROL is aliased BELGE_DURUM in the SQL above so these guide settings can refer
        // to it by that name.
        findViewById<BitekBt>(R.id.BtnBELGE_NORehber).redKosulField = "BELGE_DURUM"
        findViewById<BitekBt>(R.id.BtnBELGE_NORehber).redKosulDeger = "<1"

        // Base account guide: accounts whose HESAP_DURUM is null or 0 and whose account type is in
        // the listed set. The optional filters below are appended after WHERE 1=1.
        findViewById<BitekBt>(R.id.BtnBANKA_HESAPKODURehber).btSQL = ("SELECT BANKA_HESAP_KODU, BANKA_HESAP_ISIM  FROM TBLBANKASB \n" +
                "WHERE 1=1 \n" +
                "AND IFNULL(HESAP_DURUM,0)=0 \n" +
                "AND BANKA_HESAP_TIPI IN (1,2,8,9,10,12) \n")
        // With group hiding on, an account is offered if ACIK_GRUPLAR is empty or contains the
        // user's group code in parentheses; group "5" matches a value holding "(5)".
        if (bankaPrm.rec_KULGRUP_BANKA_GIZLE)
            findViewById<BitekBt>(R.id.BtnBANKA_HESAPKODURehber).btSQL +=
                    "AND ((IFNULL(ACIK_GRUPLAR,'') ='' ) OR (ACIK_GRUPLAR LIKE '%(" + appInfo.userSettings.rec_GRUP_KODU + ")%'))\n"

        if (bankaPrm.rec_PASIF_KILIT_OLAN_KARTGIZLE)
            findViewById<BitekBt>(R.id.BtnBANKA_HESAPKODURehber).btSQL +=
                    "AND IFNULL(PASIF_KART,0)=0\n"
        // ORDER BY is appended last so that the optional AND conditions added above stay inside
        // the WHERE clause.
        findViewById<BitekBt>(R.id.BtnBANKA_HESAPKODURehber).btSQL +=
                "ORDER BY BANKA_HESAP_KODU"


        // When VAT is off, all three VAT fields are hidden. When it is on, BELGE_TIPIChange still
        // enables them only for module code 'F'.
        if (!bankaPrm.rec_KDV_UYGULAMASI) {
            findViewById<BtEdit>(R.id.KDV_ORANI).btVisible = false
            findViewById<BtEdit>(R.id.KDV_TUTAR).btVisible = false
            findViewById<BtEdit>(R.id.KDV_MATRAH).btVisible = false
        }

        if (!bankaPrm.rec_MIKTAR_SORULSUN)
            findViewById<BtEdit>(R.id.MIKTAR).btVisible = false

        if (!genelPrm.rec_KONTROL_RAPOR_KODU_SORULSUN)
            findViewById<BtComboBox>(R.id.KONTROL_KODU).btVisible = false
        else {
            // Control codes are joined as "|A|B|"; the slice passed to setExItems leaves out the
            // final character, so the combo receives "|A|B".
            findViewById<BtComboBox>(R.id.KONTROL_KODU).btCancellIsNull = true
            var qry = BtQuery()
            qry.sql.text = "SELECT KONTROL_KODU FROM TBLKONTROLRAPOR"
            qry.Open()
            if (qry.Found()) {
                var kontrolrapor = "|"
                for (i in 0 until qry.RecordCount()) {
                    kontrolrapor += qry.FieldByName("KONTROL_KODU").AsString() + "|"
                    qry.Next()
                }
                findViewById<BtComboBox>(R.id.KONTROL_KODU).setExItems(kontrolrapor.GetString(0, kontrolrapor.length-1))
            }
            qry.Close()
        }
        // The salesperson fields are used only when the general setting is 'E' and the bank
        // parameter also asks for it. The user's default code is filled in and the field's exit
        // handler is run to check it and fetch its name.
        if (genelPrm.rec_PLASIYER_UYGULAMASI == 'E' && bankaPrm.rec_PLASIYER_SORULSUN_MU) {
            findViewById<BtEdit>(R.id.PLASIYER_KODU).btCancellIsNull = true
            findViewById<BitekBt>(R.id.BtnPLASIYER_KODURehber).btSQL =
                         "SELECT PLASIYER_KODU, PLASIYER_ADI FROM TBLPLASIYERSB WHERE 1=1 " +
                         " AND (IFNULL(ACIK_SUBELER, '') = '' OR ACIK_SUBELER LIKE '%(" +
                         appInfo.appSube_Kodu + ")%') "

            findViewById<BtEdit>(R.id.PLASIYER_KODU).SetText(appInfo.userSettings.rec_PLASIYER_KODU)
            findViewById<BtEdit>(R.id.PLASIYER_KODU).btEditEventListener?.BtExit()
        }
        else {
            findViewById<BtEdit>(R.id.PLASIYER_KODU).btVisible = false
            findViewById<BtEdit>(R.id.PLASIYER_ADI).btVisible = false
        }

        if (!bankaPrm.rec_VALOR_SORULSUN)
            findViewById<BtEdit>(R.id.VALOR_TARIHI).btVisible = false
        if (!bankaPrm.rec_CARI_HAVEFT_CARIBANKA_SOR) {
            findViewById<BtEdit>(R.id.CARI_BANKA_NO).btVisible = false
            findViewById<BtEdit>(R.id.CARI_BANKA_ACIKLAMA).btVisible = false
        }
        // Series prefix: two-digit year, the first character GetMonthFirstDiff gives for the
        // zero-based Calendar month, "BNMOB", and the user ID padded to three digits. User 7 gets
        // a prefix ending in "BNMOB007".
        val sdf = SimpleDateFormat("yy")
        val c = Calendar.getInstance()
        val belgeSeriKod = sdf.format(c.time) + GetMonthFirstDiff(c.get(Calendar.MONTH))[0] + "BNMOB" +
                BasinaEkle(appInfo.appUserID.toString(),3,'0')
        var qry = BtQuery()
        // Reads the last number used for this series. The next number is the counter part after
        // the prefix plus one, padded to four digits: a stored number ending "0041" proposes the
        // prefix plus "0042". With no row or an empty value, the proposal is the prefix plus
        // "0001".
        qry.sql.text = "SELECT MAS_SONNO FROM TBLNUMMAS WHERE MAS_MODUL = 'BN' AND MAS_SERI = '" +
                belgeSeriKod + "'"
        qry.Open()
        if (qry.Found()) {
            if (qry.FieldByName("MAS_SONNO").AsString().length > 0) {
                findViewById<BtEdit>(R.id.BELGE_NO).SetText(belgeSeriKod +
                        BasinaEkle((qry.FieldByName("MAS_SONNO").AsString().GetString(
                                belgeSeriKod.length,4).toInt()+1).toString(), 4, '0'))
            }
            else
                findViewById<BtEdit>(R.id.BELGE_NO).SetText(belgeSeriKod + "0001")
        }
        else
            findViewById<BtEdit>(R.id.BELGE_NO).SetText(belgeSeriKod + "0001")


        // Kept so the exit handler below can put the proposed number back when the typed number
        // matches no document.
        defBelgeNo = findViewById<BtEdit>(R.id.BELGE_NO).GetAsString()
        qry.Close()


        // Leaving BELGE_NO looks the number up within module BN, this branch and the allowed
        // types. A match loads the header, widens the list, opens the item panels, closes the
        // header and reloads the items. No match resets the header to a new document and locks the
        // item panels again.
        findViewById<BtEdit>(R.id.BELGE_NO).btEditEventListener = object: BtEditEventListener {
            override fun BtExit() {
                var qryBelgeAc = BtQuery()
                try {
                    qryBelgeAc.sql.text = "SELECT \n" +
                            "TBLBANKHR.BELGE_NO\n" +
                            ", TBLBANKHR.TARIH\n" +
                            ", TBLBANKHR.BELGE_TIPI\n" +
                            ", TBLBANKHR.EVRAK_NO\n" +
                            ", (SELECT PLASIYER_ADI FROM TBLPLASIYERSB WHERE TBLPLASIYERSB.PLASIYER_KODU = TBLBANKHR.PLASIYER_KODU)\n" +
                            ", TBLBANKHR.CMBK_KODU\n" +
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
                            ", TBLBANKHR.GIREN_TUTAR\n" +
                            ", TBLBANKHR.CIKAN_TUTAR\n" +
                            ", TBLBANKHR.KDV_ORANI\n" +
                            ", TBLBANKHR.KDV_TUTAR\n" +
                            ", TBLBANKHR.KDVSIZ_TUTAR\n" +
                            ", TBLBANKHR.KDV_MATRAH\n" +
                            ", TBLBANKHR.PLASIYER_KODU\n" +
                            ", TBLBANKHR.BANKA_ACIKLAMA  AS KAYIT_ACIKLAMA\n" +
                            ", TBLBANKHR.VALOR_TARIHI\n" +
                            ", TBLBANKHR.MIKTAR\n" +
                            ", TBLBANKHR.REC_NO AS KAYIT_NO\n" +
                            ", TBLBANKASB.BANKA_HESAP_KODU AS BANKA_HESAPKODU\n" +
                            ", TBLBANKASB.BANKA_HESAP_ISIM AS BANKA_HESAPISIM\n" +
                            ", TBLBANKHR.CARI_BANKA_NO\n" +
                            "FROM TBLBANKASB \n" +
                            ", TBLBANKHR \n" +
                            ", TBLBANKISLEM \n" +
                            "WHERE TBLBANKISLEM.ISLEM_BELGE_TIPI = TBLBANKHR.BELGE_TIPI\n" +
                            "AND TBLBANKASB.REC_NO = TBLBANKHR.BANKA_HESAP_KODU_RECID\n" +
                            "AND BELGE_NO = ${findViewById<BtEdit>(R.id.BELGE_NO).SQLText()}\n" +
                            "AND MODUL_KOD IN ('BN', 'bn') AND SUBE_KODU = ${appInfo.appSube_Kodu} AND BELGE_TIPI NOT IN (21,22)\n"

                    qryBelgeAc.Open()
                    if (qryBelgeAc.Found()) {
                        BtFieldsToPanel(findViewById<BtPanel>(R.id.PnlBilgi), qryBelgeAc)
                        // The list width is set to the screen width minus 4dp before its height is
                        // set by KalemListeYenile.
                        val lvParams = findViewById<ListView>(R.id.lvBankaIslemHR).layoutParams as LinearLayout.LayoutParams
                        lvParams.width = screenWidth - DpToPx(4f)
                        findViewById<ListView>(R.id.lvBankaIslemHR).layoutParams = lvParams
                        findViewById<BtPanel>(R.id.PnlKalem).btOpenable = true
                        findViewById<BtPanel>(R.id.PnlKalemListe).btOpenable = true
                        findViewById<BtPanel>(R.id.PnlToplam).btOpenable = true
                        findViewById<BtPanel>(R.id.PnlKalem).Open()
                        findViewById<BtPanel>(R.id.PnlKalemListe).Open()
                        findViewById<BtPanel>(R.id.PnlToplam).Open()
                        findViewById<BtPanel>(R.id.PnlBilgi).Close()

                        KalemListeYenile()
                    }
                    else {
                        // The header is cleared first and then refilled with the remembered
                        // number, the account name as description and the default date, so a new
                        // document never keeps values from the last lookup.
                        findViewById<BtPanel>(R.id.PnlBilgi).BtClearValues()
                        findViewById<BtEdit>(R.id.BELGE_NO).SetText(defBelgeNo)
                        findViewById<BtEdit>(R.id.BANKA_ACIKLAMA).SetText(findViewById<BtEdit>(R.id.BANKA_HESAPISIM).GetAsString())
                        findViewById<BtEdit>(R.id.TARIH).setDateWithType(0)
                        findViewById<BtPanel>(R.id.PnlKalem).Close()
                        findViewById<BtPanel>(R.id.PnlKalemListe).Close()
                        findViewById<BtPanel>(R.id.PnlToplam).Close()
                        findViewById<BtPanel>(R.id.PnlKalem).btOpenable = false
                        findViewById<BtPanel>(R.id.PnlKalemListe).btOpenable = false
                        findViewById<BtPanel>(R.id.PnlToplam).btOpenable = false
                        // Clearing the flag makes the next open click on PnlKalem run header
                        // validation again.
                        ustBilgiKontrol = false
                        val lvParams = findViewById<ListView>(R.id.lvBankaIslemHR).layoutParams as LinearLayout.LayoutParams
                        lvParams.height = DpToPx(1f)
                        findViewById<ListView>(R.id.lvBankaIslemHR).layoutParams = lvParams
                    }


                } catch (e: Exception) {
                    // Any failure while loading is only shown as a message; finally closes the
                    // query on both paths.
                    BtMes(e.message ?: e.toString())
                } finally {
                    qryBelgeAc.Close()
                }
            }

        }
        // After a document is picked from the guide, the BELGE_NO exit logic runs so the picked
        // document is loaded the same way as a typed number.
        findViewById<BitekBt>(R.id.BtnBELGE_NORehber).bitekBtEventListener = object : BitekBtEventListener {
            override fun BtAfterGuide() {
                findViewById<BtEdit>(R.id.BELGE_NO).btEditEventListener?.BtExit()
            }
        }
        findViewById<BtEdit>(R.id.BANKA_HESAPKODU).btEditEventListener = BankaHesapKoduListener(this)
        // Every change of transaction type re-applies labels, guides and field rules for the items
        // through BELGE_TIPIChange.
        findViewById<BtComboBox>(R.id.BELGE_TIPI).setBtComboBoxEventListener(object : BtComboBoxEventListener {
            override fun BtAfterChange() {
                BELGE_TIPIChange()
            }

        })

        // Only an empty EVRAK_NO is filled: the user ID followed by the last number stored under
        // the per-user key plus one, padded to four digits. User 12 with SON_NUM 9 gets "120010",
        // and defEvrakNo becomes "0010".
        findViewById<BtEdit>(R.id.EVRAK_NO).btEditEventListener = object: BtEditEventListener {
            override fun BtExit() {
                if (findViewById<BtEdit>(R.id.EVRAK_NO).IsNull()) {
                    var qry = BtQuery()
                    qry.sql.text = "SELECT * FROM TBLOTONUM WHERE TABLE_FIELD_NAME = 'TBLBANKHR_EVRAK_NOMOB${appInfo.appUserID}'"
                    qry.Open()
                    if (qry.Found()) {
                        if (qry.FieldByName("SON_NUM").AsString().length > 0) {
                            findViewById<BtEdit>(R.id.EVRAK_NO).SetText(appInfo.appUserID.toString() +
                                    BasinaEkle((qry.FieldByName("SON_NUM").AsString().toInt() + 1).toString(),4,'0'))
                            defEvrakNo = BasinaEkle((qry.FieldByName("SON_NUM").AsString().toInt() + 1).toString(),4,'0')
                        }
                        else {
                            findViewById<BtEdit>(R.id.EVRAK_NO).SetText(appInfo.appUserID.toString() + "0001")
                            defEvrakNo = "0001"
                        }
                    }
                    else {
                        findViewById<BtEdit>(R.id.EVRAK_NO).SetText(appInfo.appUserID.toString() + "0001")
                        defEvrakNo = "0001"
                    }
                    qry.Close()
                }
            }
        }
        findViewById<BtEdit>(R.id.CMBK_KODU).btEditEventListener = CmbkKoduExitListener(this)
        // The salesperson code is first checked against its guide, then looked up directly. An
        // unknown code shows a message, takes focus back and clears both code and name; an empty
        // code is accepted without a lookup.
        findViewById<BtEdit>(R.id.PLASIYER_KODU).btEditEventListener = object: BtEditEventListener {
            override fun BtExit() {
                findViewById<BtEdit>(R.id.PLASIYER_KODU).CheckInRehber(true, "PLASIYER_ADI")
                if (!findViewById<BtEdit>(R.id.PLASIYER_KODU).IsNull()) {
                    var qry = BtQuery()
                    qry.sql.text = "SELECT PLASIYER_KODU, PLASIYER_ADI FROM TBLPLASIYERSB WHERE PLASIYER_KODU = " +
                            findViewById<BtEdit>(R.id.PLASIYER_KODU).SQLText()
                    qry.Open()
                    if (qry.Found()) {
                        findViewById<BtEdit>(R.id.PLASIYER_ADI).SetText(qry.FieldByName("PLASIYER_ADI").AsString())
                    } else {

                        BtMes("Geçerli Bir Plasiyer Kodu Giriniz.")
                            findViewById<BtEdit>(R.id.PLASIYER_KODU).RequestFocus()
                        findViewById<BtEdit>(R.id.PLASIYER_KODU).SetText("")
                        findViewById<BtEdit>(R.id.PLASIYER_ADI).SetText("")
                    }
                    qry.Close()
                }
            }

        }
        // Opening or closing the item panel before the header is confirmed runs the same
        // validation as the header's entry button, so items cannot be entered against an unchecked
        // header.
        findViewById<BtPanel>(R.id.PnlKalem).setBtPanelEventListener(object: BtPanelEventListener {
            override fun BtAfterOpenCloseClicked() {
                if(ustBilgiKontrol == false)
                    BtnBelgeyeGirisClicked(findViewById<BitekBt>(R.id.BtnBelgeyeGiris))
            }
        })
        // Opened, the list is 70dp per row (three rows give DpToPx(210)); closed, it collapses to
        // 1dp.
        findViewById<BtPanel>(R.id.PnlKalemListe).setBtPanelEventListener(object: BtPanelEventListener {
            override fun BtOpenChange() {
                if (findViewById<BtPanel>(R.id.PnlKalemListe).btOpened) {
                    val lvParams = findViewById<ListView>(R.id.lvBankaIslemHR).layoutParams as LinearLayout.LayoutParams
                    lvParams.height = DpToPx(70.0f * kalemVeriler.size)
                    findViewById<ListView>(R.id.lvBankaIslemHR).layoutParams = lvParams
                }
                else {
                    val lvParams = findViewById<ListView>(R.id.lvBankaIslemHR).layoutParams as LinearLayout.LayoutParams
                    lvParams.height = DpToPx(1f)
                    findViewById<ListView>(R.id.lvBankaIslemHR).layoutParams = lvParams
                }
            }
        })
        // The save button listener receives the series prefix built above.
        findViewById<BitekBt>(R.id.BtnKayit).bitekBtEventListener = BankaIslemHRBtListener(this, belgeSeriKod)
        findViewById<BtEdit>(R.id.KAYIT_NO).btEditEventListener = object: BtEditEventListener {
            override fun BtAfterChange() {
                // A loaded row has a KAYIT_NO, so the save button switches to its delete mode
                // exactly when that field holds a value.
                findViewById<BitekBt>(R.id.BtnKayit).kayitSil = findViewById<BtEdit>(R.id.KAYIT_NO).NotIsNull()
            }
        }
        // Long-pressing an item reloads that row by document number and REC_NO into both the
        // header and item panels, and locks the type combo so the row keeps its type. The exit
        // handlers then refill the counter-account and salesperson names. Returning false leaves
        // the long press unconsumed.
        findViewById<ListView>(R.id.lvBankaIslemHR).setOnItemLongClickListener(object: AdapterView.OnItemLongClickListener {
            override fun onItemLongClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long): Boolean {

                var qry3 = BtQuery()
                qry3.sql.text = "SELECT TBLBANKASB.BANKA_HESAP_KODU, TBLBANKASB.BANKA_HESAP_ISIM, TBLBANKHR.REC_NO AS KAYIT_NO, TBLBANKHR.* FROM TBLBANKHR, TBLBANKASB WHERE TBLBANKASB.REC_NO = TBLBANKHR.BANKA_HESAP_KODU_RECID AND TBLBANKHR.BELGE_NO = " + findViewById<BtEdit>(R.id.BELGE_NO).SQLText() +
                        " AND TBLBANKHR.REC_NO = ${kalemVeriler[position].recNo}"

                qry3.Open()
                findViewById<BtPanel>(R.id.PnlKalem).BtClearValues()
                if (qry3.Found()) {
                    BtFieldsToPanel(findViewById<BtPanel>(R.id.PnlBilgi), qry3)
                    BtFieldsToPanel(findViewById<BtPanel>(R.id.PnlKalem), qry3)
                    findViewById<BtComboBox>(R.id.BELGE_TIPI).isEnabled = false
                }
                qry3.Close()


                findViewById<BtEdit>(R.id.CMBK_KODU).btEditEventListener?.BtExit()

                findViewById<BtEdit>(R.id.PLASIYER_KODU).btEditEventListener?.BtExit()

                return false
            }

        })

        // Date setup and BELGE_TIPIChange come last, after the combo holds its first value and
        // every listener is in place; kayitSil starts false because nothing is loaded yet.
        findViewById<BtEdit>(R.id.TARIH).setDateWithType(0)

        BELGE_TIPIChange()
        findViewById<BitekBt>(R.id.BtnKayit).kayitSil = false
    }


    /**
     * Rebuilds kalemVeriler from every row of the current document number in module BN, then
     * replaces the adapter. The header panel is disabled once rows exist and enabled otherwise.
     * The footer buttons are shown, and Toplamlar runs at the end so totals match the rows.
     */
    fun KalemListeYenile() {
            kalemVeriler.clear()
            var qry3 = BtQuery()
            qry3.sql.text = "SELECT TBLBANKASB.BANKA_HESAP_KODU, TBLBANKASB.BANKA_HESAP_ISIM, TBLBANKHR.*, CASE TBLBANKISLEM.ISLEM_MODUL_KODU\n" +
                    "     WHEN 'C' THEN (SELECT CARI_ADI FROM TBLCARISB WHERE CARI_KODU = CMBK_KODU)\n" +
                    "     WHEN 'B' THEN (SELECT BANKA_HESAP_ISIM FROM TBLBANKASB WHERE BANKA_HESAP_KODU = CMBK_KODU)\n" +
                    "     WHEN 'M' THEN (SELECT HESAP_ADI FROM TBLMUHSB WHERE HESAP_KODU = CMBK_KODU)\n" +
                    "     WHEN 'K' THEN (SELECT KASA_TANIMI FROM TBLKASASB WHERE KASA_KODU = CMBK_KODU)\n" +
                    "     WHEN 'F' THEN (SELECT HESAP_ADI FROM TBLMUHSB WHERE HESAP_KODU = CMBK_KODU)\n" +
                    "     WHEN 'S' THEN (SELECT STOK_ADI FROM TBLSTOKSB WHERE STOK_KODU = CMBK_KODU)\n" +
                    "     WHEN 'E' THEN (SELECT CARI_ADI FROM TBLCARISB WHERE CARI_KODU = CMBK_KODU)\n" +
                    "     WHEN 'T' THEN (SELECT KASA_TANIMI FROM TBLKASASB WHERE KASA_KODU = CMBK_KODU)\n" +
                    "     ELSE \'\'  END AS CMBK_ISIM\n" +
                    "FROM TBLBANKHR, TBLBANKASB, TBLBANKISLEM WHERE TBLBANKASB.REC_NO = TBLBANKHR.BANKA_HESAP_KODU_RECID AND TBLBANKISLEM.ISLEM_BELGE_TIPI = TBLBANKHR.BELGE_TIPI AND" +
                    " TBLBANKHR.BELGE_NO = " + findViewById<BtEdit>(R.id.BELGE_NO).SQLText() + " AND MODUL_KOD IN ('bn', 'BN')"

            qry3.Open()
            if (qry3.Found()) {
                for (i in 0 until qry3.RecordCount()) {
                    var kalem = BankaIslemHRKalem()
                    // Each row's type decides its direction: when the type's working type is "C"
                    // the row shows CIKAN_TUTAR, otherwise GIREN_TUTAR. A "C" row with 150 out
                    // shows "150.0".
                    val ISLEM = GetIslem(qry3.FieldByName("BELGE_TIPI").AsInteger())
                    kalem.gc = ISLEM.rec_ISLEM_CALISMA_TIPI.toString()
                    kalem.gcTutar = if(kalem.gc == "C") qry3.FieldByName("CIKAN_TUTAR").AsFloat().toString() else qry3.FieldByName("GIREN_TUTAR").AsFloat().toString()
                    // Uses the same "description[type]" label as the combo entries.
                    kalem.belgeTipi = ISLEM.rec_ISLEM_ACIKLAMA.toString() + "[" + ISLEM.rec_ISLEM_BELGE_TIPI.toString() + "]"
                    kalem.bankaHesapIsim = qry3.FieldByName("BANKA_HESAP_ISIM").AsString()
                    kalem.bankaHesapKodu = qry3.FieldByName("BANKA_HESAP_KODU").AsString()
                    kalem.recNo = qry3.FieldByName("REC_NO").AsString()
                    kalem.cmbkIsim = qry3.FieldByName("CMBK_ISIM").AsString()
                    kalem.cmbkKodu = qry3.FieldByName("CMBK_KODU").AsString()
                    kalemVeriler.add(kalem)
                    qry3.Next()
                }
                val lvParams = findViewById<ListView>(R.id.lvBankaIslemHR).layoutParams as LinearLayout.LayoutParams
                // Height is 70dp per row so the list shows all items inside the scrolling form;
                // with no rows it collapses to 1dp.
                lvParams.height = DpToPx(70.0f * qry3.RecordCount())
                findViewById<ListView>(R.id.lvBankaIslemHR).layoutParams = lvParams
            }
            else {
                val lvParams = findViewById<ListView>(R.id.lvBankaIslemHR).layoutParams as LinearLayout.LayoutParams
                lvParams.height = DpToPx(1f)
                findViewById<ListView>(R.id.lvBankaIslemHR).layoutParams = lvParams
            }
            kalemAdapter = BankaIslemHRKalemAdapter(appContext as Activity, kalemVeriler)
            findViewById<ListView>(R.id.lvBankaIslemHR).adapter = kalemAdapter
            findViewById<BtPanel>(R.id.PnlBilgi).BtPnlEnable(if (qry3.RecordCount() > 0) false else true)
            qry3.Close()
            findViewById<Button>(R.id.BtnFisTamamla).visibility = View.VISIBLE
            findViewById<Button>(R.id.BtnFisIptal).visibility = View.VISIBLE
            findViewById<Button>(R.id.BtnFisYeni).visibility = View.VISIBLE

        Toplamlar()
    }

    /**
     * Sums incoming and outgoing amounts for the document number on the account whose record ID
     * GetBankaRecID returns for the entered account code. The aliases are the field names handed
     * to BtFieldsToPanel for the totals panel.
     */
    fun Toplamlar() {
        var qryTplm = BtQuery()
        qryTplm.sql.text = "SELECT SUM(GIREN_TUTAR) AS BELGE_GIREN_TUTAR, SUM(CIKAN_TUTAR) AS BELGE_CIKAN_TUTAR \n" +
                "FROM TBLBANKHR\n" +
                "WHERE BANKA_HESAP_KODU_RECID = " + GetBankaRecID(findViewById<BtEdit>(R.id.BANKA_HESAPKODU).GetAsString()) +
                "\n AND BELGE_NO = " + findViewById<BtEdit>(R.id.BELGE_NO).SQLText()
        qryTplm.Open()
        if (qryTplm.Found())
            BtFieldsToPanel(findViewById<BtPanel>(R.id.PnlToplam), qryTplm)
        qryTplm.Close()
    }

    fun GetIslemAciklama(belgeTipi: Int = findViewById<BtComboBox>(R.id.BELGE_TIPI).GetAsInteger()) : String {
        return GetIslem(belgeTipi).rec_ISLEM_ACIKLAMA.toString()
    }

    /**
     * Returns the first transaction type whose ISLEM_BELGE_TIPI matches; by default the code comes
     * from the combo's current value.
     */
    fun GetIslem(belgeTipi: Int = findViewById<BtComboBox>(R.id.BELGE_TIPI).GetAsInteger()) : TBankaIslem {
        return bankaIslemList[bankaIslemList.indexOfFirst { it.rec_ISLEM_BELGE_TIPI == belgeTipi }]
    }
    /**
     * Re-applies item-entry rules for the selected type. The item panel is cleared with the
     * combo's btTag passed to BtClearValues. The module code picks the counter-account labels and
     * guide, the working type enables the incoming or outgoing amount, and module 'F' enables the
     * VAT fields.
     */
    fun BELGE_TIPIChange() {
        findViewById<BtPanel>(R.id.PnlKalem).BtClearValues(findViewById<BtComboBox>(R.id.BELGE_TIPI).btTag)

        var mulhaGec = false
        val ISLEM = GetIslem()
        // Module codes with no branch here leave the labels and guide as they were.
        when (ISLEM.rec_ISLEM_MODUL_KODU) {
            'C' -> {
                findViewById<BtLabel>(R.id.CMBK_KODU_L).text = "Cari Kod"
                findViewById<BtLabel>(R.id.CMBK_ISIM_L).text = "Cari İsim"

                DoCariRehber(findViewById<BitekBt>(R.id.BtnCMBK_KODURehber), true)
            }

            'B' -> {
                findViewById<BtLabel>(R.id.CMBK_KODU_L).text = "Banka Kod"
                findViewById<BtLabel>(R.id.CMBK_ISIM_L).text = "Banka İsim"

                DoBankaRehber(findViewById<BitekBt>(R.id.BtnCMBK_KODURehber), true)
            }
            'M', 'F' -> {
                findViewById<BtLabel>(R.id.CMBK_KODU_L).text = "Muh. Kod"
                findViewById<BtLabel>(R.id.CMBK_ISIM_L).text = "Muh. İsim"
                DoMuhRehber(findViewById<BitekBt>(R.id.BtnCMBK_KODURehber), true)
            }
            'K' -> {
                findViewById<BtLabel>(R.id.CMBK_KODU_L).text = "Kasa Kod"
                findViewById<BtLabel>(R.id.CMBK_ISIM_L).text = "Kasa İsim"

                DoKasaRehber(findViewById<BitekBt>(R.id.BtnCMBK_KODURehber), true)
            }
            'S' -> {
                findViewById<BtLabel>(R.id.CMBK_KODU_L).text = "Stok Kod"
                findViewById<BtLabel>(R.id.CMBK_ISIM_L).text = "Stok İsim"

                DoStokRehber(findViewById<BitekBt>(R.id.BtnCMBK_KODURehber), true)
            }
            'T' -> {
                findViewById<BtLabel>(R.id.CMBK_KODU_L).text = "Şube Kasa Kod"
                findViewById<BtLabel>(R.id.CMBK_ISIM_L).text = "Şube Kasa İsim"

                // Cash boxes of other branches belonging to the same business, excluding the
                // current branch; btMasterFields names the guide columns that are carried back.
                findViewById<BitekBt>(R.id.BtnCMBK_KODURehber).btSQL = "SELECT KASA_KODU, KASA_TANIMI, SUBE_KODU FROM TBLKASASB WHERE 1=1 AND SUBE_KODU <> " + appInfo.appSube_Kodu +
                        " AND SUBE_KODU IN (SELECT SUBE_KODU FROM TBLSUBELER WHERE ISLETME_NO = 1) " +
                        "/*AND IFNULL(PASIF_KART,0)=0*/"


                findViewById<BitekBt>(R.id.BtnCMBK_KODURehber).btMasterFields = "KASA_KODU;KASA_TANIMI"
            }
        }
        // Exactly one amount field is enabled for types 'G' and 'C', and neither for other working
        // types. btCancellIsNull follows the enabled state, so that setting applies only to the
        // active amount.
        findViewById<BtEdit>(R.id.GIREN_TUTAR).btEnable = ISLEM.rec_ISLEM_CALISMA_TIPI == 'G'
        findViewById<BtEdit>(R.id.GIREN_TUTAR).btCancellIsNull = findViewById<BtEdit>(R.id.GIREN_TUTAR).btEnable

        findViewById<BtEdit>(R.id.CIKAN_TUTAR).btEnable = ISLEM.rec_ISLEM_CALISMA_TIPI == 'C'
        findViewById<BtEdit>(R.id.CIKAN_TUTAR).btCancellIsNull = findViewById<BtEdit>(R.id.CIKAN_TUTAR).btEnable

        findViewById<BtEdit>(R.id.KDV_ORANI).btEnable = ISLEM.rec_ISLEM_MODUL_KODU == 'F'
        findViewById<BtEdit>(R.id.KDV_TUTAR).btEnable = findViewById<BtEdit>(R.id.KDV_ORANI).btEnable
        findViewById<BtEdit>(R.id.KDV_MATRAH).btEnable = findViewById<BtEdit>(R.id.KDV_ORANI).btEnable

        findViewById<BtEdit>(R.id.MIKTAR).btCancellIsNull = (ISLEM.rec_ISLEM_MODUL_KODU == 'S' || mulhaGec)
        // The description is reset to the account name on every type change, as in the
        // document-reset path.
        findViewById<BtEdit>(R.id.BANKA_ACIKLAMA).SetText(findViewById<BtEdit>(R.id.BANKA_HESAPISIM).GetAsString())

        // The default salesperson is re-applied only when the field is in use, and its exit
        // handler re-checks it.
        if (findViewById<BtEdit>(R.id.PLASIYER_KODU).btVisible) {
            findViewById<BtEdit>(R.id.PLASIYER_KODU).SetText(appInfo.userSettings.rec_PLASIYER_KODU)
            findViewById<BtEdit>(R.id.PLASIYER_KODU).btEditEventListener?.BtExit()
        }


    }
    /**
     * Runs the account-code exit handler first so account data is current, then opens the item
     * panels only if BtCheckUnBoundFields accepts the header. BELGE_TIPIChange runs again and the
     * header is marked confirmed.
     */
    fun BtnBelgeyeGirisClicked(view: View) {
        findViewById<BtEdit>(R.id.BANKA_HESAPKODU).btEditEventListener?.BtExit()

        if (findViewById<BtPanel>(R.id.PnlBilgi).BtCheckUnBoundFields()) {
            findViewById<BtPanel>(R.id.PnlKalem).btOpenable = true
            findViewById<BtPanel>(R.id.PnlKalemListe).btOpenable = true
            findViewById<BtPanel>(R.id.PnlToplam).btOpenable = true
            findViewById<BtPanel>(R.id.PnlKalem).Open()
            findViewById<BtPanel>(R.id.PnlKalemListe).Open()
            findViewById<BtPanel>(R.id.PnlToplam).Open()
            findViewById<BtPanel>(R.id.PnlBilgi).Close()

            val lvParams = findViewById<ListView>(R.id.lvBankaIslemHR).layoutParams as LinearLayout.LayoutParams
            lvParams.width = screenWidth - DpToPx(4f)
            findViewById<ListView>(R.id.lvBankaIslemHR).layoutParams = lvParams
            BELGE_TIPIChange()
            ustBilgiKontrol = true
        }
    }

    /**
     * Completion is offered only when the document has at least one item; an empty document does
     * nothing.
     */
    fun BtnFisTamamlaClicked(view: View) {
        if (kalemVeriler.size > 0)
            Sor(mesaj = "Belge Aktarım İçin Onaylansın Mı?", mListener = BtnFisTamamlaSorListener(this))
    }

    /**
     * After confirmation, rows for this document number are looked up in the bank, current-account
     * and cash movement tables, and in ledger entries when accounting integration is on. The last
     * three are limited to MODUL_KOD 'bn', and Delete is called on each query that found rows. The
     * form then restarts empty.
     */
    fun BtnFisIptalClicked(view: View) {
        Sor("Onay", "Belge Bilgileri Silinecek, \n Emin misiniz?",
                mListener = object : BtMesEventListener {
                    override fun BtMesEvetClick() {
                        var qry5 = BtQuery()
                        qry5.sql.text = "SELECT * FROM TBLBANKHR WHERE BELGE_NO = " + findViewById<BtEdit>(R.id.BELGE_NO).SQLText()
                        qry5.Open()
                        if (qry5.Found()) {
                            qry5.Delete()
                        }
                        qry5.Close()

                        var qry6 = BtQuery()
                        qry6.sql.text = "SELECT * FROM TBLCARIHR WHERE BELGE_NO = " + findViewById<BtEdit>(R.id.BELGE_NO).SQLText() + " AND MODUL_KOD = 'bn'"
                        qry6.Open()
                        if (qry6.Found()) {
                            qry6.Delete()
                        }
                        qry6.Close()

                        if (muhPrm.rec_MUHASEBE_ENTEGRE_MI) {
                            var qry7 = BtQuery()
                            qry7.sql.text = "SELECT * FROM TBLMUHHR WHERE BELGENO = " + findViewById<BtEdit>(R.id.BELGE_NO).SQLText() + " AND MODUL_KOD = 'bn'"
                            qry7.Open()
                            if (qry7.Found()) {
                                qry7.Delete()
                            }
                            qry7.Close()
                        }

                        var qry8 = BtQuery()
                        qry8.sql.text = "SELECT * FROM TBLKASAHR WHERE BELGE_NO = " + findViewById<BtEdit>(R.id.BELGE_NO).SQLText() + " AND MODUL_KOD = 'bn'"
                        qry8.Open()
                        if (qry8.Found()) {
                            qry8.Delete()
                        }
                        qry8.Close()


                        // The intent is built before finish, and startActivity opens a fresh
                        // instance, so the new form proposes a new document number.
                        val intent = Intent(appContext, BankaIslemHR::class.java)
                        finish()
                        startActivity(intent)

                    }
                })
    }

    /**
     * A new document is started through the same completion prompt, so it does nothing while the
     * item list is empty.
     */
    fun BtnFisYeniClicked(view: View) {
        BtnFisTamamlaClicked(findViewById<Button>(R.id.BtnFisTamamla))
    }
}
