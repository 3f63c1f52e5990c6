/*
 * Runs a credit-card collection and payment screen: each item saved under one document number goes
 * to TBLBANKAKKHR with a bank movement and a cari or muhasebe movement. onCreate builds the
 * document number and wires the listeners. Leaving BELGE_NO either loads a stored document or
 * resets the form, and BtnBelgeyeGirisClicked shapes the item panel by bank account type. After
 * each save, KalemListeYenile rebuilds kalemVeriler and sets aktarKnt and belgeToplam, which the
 * completion, balance and receipt code read later. The completion buttons run fisTamamla before
 * printing, and the receipt and balance code wait on a service or a dialog, so they run on worker
 * threads.
 */
package com.obvatia.atikerp

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import com.obvatia.BitekTools.BitekBt
import com.obvatia.BitekTools.BtAltForm
import com.obvatia.BitekTools.BtComboBox
import com.obvatia.BitekTools.BtEdit
import com.obvatia.BitekTools.BtLabel
import com.obvatia.BitekTools.BtPanel
import com.obvatia.atikerp.Libs.BankaParamOku
import com.obvatia.atikerp.Libs.BankaHrIsle
import com.obvatia.atikerp.Libs.GetBankaHesapTipi
import com.obvatia.atikerp.Libs.GetBankaRecID
import com.obvatia.atikerp.Libs.MuhEntParamOku
import com.obvatia.atikerp.Libs.MuhHrIsle
import com.obvatia.atikerp.Libs.AktarimMuhFis
import com.obvatia.atikerp.Libs.DoCariRehber
import com.obvatia.atikerp.Libs.GetCariRecID
import com.obvatia.atikerp.Libs.CariHrIsle
import com.obvatia.atikerp.Libs.genelPrm
import com.obvatia.atikerp.Libs.BelgeleriAktar
import com.obvatia.atikerp.Libs.SayiyiYaziyaCevir
import com.obvatia.atikerp.Libs.TBankaHr
import com.obvatia.atikerp.Libs.TBankaParam
import com.obvatia.atikerp.Libs.TCariHR
import com.obvatia.atikerp.Libs.TMuhEntParam
import com.obvatia.atikerp.Libs.TMuhHr
import com.obvatia.atikerp.adapters.BanKrediKartKalem
import com.obvatia.atikerp.adapters.BanKrediKartKalemAdapter
import com.obvatia.bitekmobil.BitekBtEventListener
import com.obvatia.bitekmobil.BtComboBoxEventListener
import com.obvatia.bitekmobil.BtEditEventListener
import com.obvatia.bitekmobil.BtMesEventListener
import com.obvatia.bitekmobil.BtPanelEventListener
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.ExceptYakala
import com.obvatia.bitekmobil.VBSLib
import com.obvatia.bitekmobil.getAppInfo
import com.obvatia.bitekmobil.SaatKisitVarMi
import com.obvatia.bitekmobil.saatKisit
import com.obvatia.bitekmobil.BtMes
import com.obvatia.bitekmobil.KayitliVeriInt
import com.obvatia.bitekmobil.GetMenuNo
import com.obvatia.bitekmobil.GirisBilgi
import com.obvatia.bitekmobil.SQLQuery
import com.obvatia.bitekmobil.GetMonthFirstDiff
import com.obvatia.bitekmobil.DpToPx
import com.obvatia.bitekmobil.BtFieldsToPanel
import com.obvatia.bitekmobil.BtPanelToFields
import com.obvatia.bitekmobil.Sor
import com.obvatia.bitekmobil.BaglantiKontrol2
import com.obvatia.bitekmobil.VeriKaydetBool
import com.obvatia.bitekmobil.KayitliVeriBool
import com.obvatia.bitekmobil.KayitliVeriString
import com.obvatia.bitekmobil.YaziciDizayn
import com.obvatia.bitekmobil.getChildsForm
import com.obvatia.bitekmobil.getAppContext
import com.obvatia.bitekmobil.BasinaEkle
import com.obvatia.bitekmobil.GetString
import com.obvatia.bitekmobil.SonunaEkle
import com.obvatia.bitekmobil.BtFloatToStrOnd
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/**
 * Three panels are used throughout: PnlBilgi holds the header, PnlKalem the item being entered,
 * and PnlKalemListe wraps the lvBanKredi list of saved items. The header is locked once a document
 * has items or has been entered. The item panels open only after BtnBelgeyeGirisClicked has
 * accepted the header.
 */
class BanKrediKart  : BtAltForm(){
    /**
     * True when the first TBLBANKAKKHR row of the document, as read by KalemListeYenile, has
     * AKTAR_KONTROL "1". KalemListeYenile assigns it only when the document has rows, so for an
     * empty document it keeps its previous value. cariBakiyeDegistir and cariBakiyeHesapla pick
     * their formula by it.
     */
    var aktarKnt = false
    /**
     * Becomes true once BtnBelgeyeGirisClicked has accepted the header, and false when BELGE_NO
     * names no stored document. While it is false, opening PnlKalem through its listener first
     * runs BtnBelgeyeGirisClicked, so the header is checked and the GCKOD choices are built before
     * items are entered.
     */
    var ustBilgiKontrol = false
    private var kalemAdapter : BanKrediKartKalemAdapter? = null
    /**
     * KalemListeYenile rebuilds this from the database in query order. A list position maps
     * straight to an element here, which the long-click handler uses to find REC_NO. Element 0
     * chooses the account whose balance is printed.
     */
    private var kalemVeriler = ArrayList<BanKrediKartKalem>()
    /**
     * Filled once by BankaParamOku in onCreate, before any of its flags are read by the guide
     * queries, field visibility, saving or printing.
     */
    var bankaPrm : TBankaParam = TBankaParam()
    /**
     * Filled once by MuhEntParamOku in onCreate. Its rec_MUHASEBE_ENTEGRE_MI flag decides the
     * muhasebe guide, the muhasebe fiş transfer, and whether cancelling deletes TBLMUHHR rows.
     */
    var muhPrm : TMuhEntParam = TMuhEntParam()
    /**
     * Holds the full generated document number, the series plus five digits. Leaving BELGE_NO with
     * an unknown number puts this value back. Saving advances an existing series counter only
     * while BELGE_NO still equals it, so opening and editing an older document does not move the
     * counter.
     */
    var defBelgeNo = ""
    /**
     * Holds only the four-digit counter part of the generated EVRAK_NO, without the user ID in
     * front. For user ID 12 and SON_NUM 41, EVRAK_NO becomes "120042" and this holds "0042".
     * Saving writes it back as SON_NUM only when EVRAK_NO still equals the user ID plus this
     * value.
     */
    var defEvrakNo = ""
    /**
     * KK_CEKILEN_TUTAR of the first row of a transferred document, written to the log with the
     * balance in cariBakiyeHesapla.
     */
    var belgeToplam = "0.00"
    /**
     * cariBakiyeHesapla writes this from the local ZZ_MOBCARIBAKIYE figure only. The web-service
     * result that may replace the printed balance does not reach this field.
     */
    var carininBakiyesi = "0.00"

    /*VBS*/
    private var vbsLib : VBSLib = VBSLib()
    /**
     * Set from the VBS_UYGULAMASI program parameter. Only the value "E" makes onCreate set up and
     * open vbsLib.
     */
    private var vbsParam = ""


    /**
     * The order of steps matters. The bank and muhasebe parameters are read before the guide
     * queries and the plasiyer visibility that test them. The document number is generated before
     * BELGE_NO's listener can restore it. The listeners are attached before the plasiyer and
     * single-account steps at the end call their BtExit methods directly.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ban_kredi_kart)
        // Thread.setDefaultUncaughtExceptionHandler is process-wide, so uncaught exceptions on the
        // worker threads started later in this class also go to ExceptYakala.
        Thread.setDefaultUncaughtExceptionHandler(ExceptYakala(null,"Kredi Kartı Tahsil/Ödeme Kayıtları"))
        SaatKisitVarMi()

        // BtMes only shows the message. finish runs when the user confirms it, and the rest of
        // onCreate still runs in the meantime.
        if(saatKisit){
            BtMes("İşlem saatleri içinde değilsiniz.", null, null, object: BtMesEventListener{
                override fun BtMesTamamClick() {
                    finish()
                }
            })
        }

        setCl(findViewById(R.id.clBanKrediKart))

        // Every panel takes the design type stored under "EkranDizaynType" before any field is
        // filled.
        for (pnl in getPnlList()) {
            pnl.btDizaynType = KayitliVeriInt("EkranDizaynType")
        }

        DoCariRehber(findViewById(R.id.BtnCARI_KODURehber))

        setBtnPopUp(findViewById(R.id.BtnPopUp))

        setTitle("Kredi Kartı Tahsil/Ödeme Kayıtları")
        setMenuNo(GetMenuNo("Kredi Kartı Tahsil/Ödeme Kayıtları"))

        findViewById<BtLabel>(R.id.lblBilgi).setText(GirisBilgi())

        // Program parameters are keyed by PARAM and the numeric application ID. With no matching
        // row, vbsParam stays empty and VBS stays off.
        val sqlProgParam = SQLQuery("SELECT VALUE_STR FROM ATBLPROGPRMS WHERE PARAM = 'VBS_UYGULAMASI' AND PROGRAM_KODU = " + getAppInfo().getAppID().toInt())
        if (sqlProgParam.Found()) {
            vbsParam = sqlProgParam.FieldByName("VALUE_STR").AsString()
            if (vbsParam == "E") {
                // The form, layout, form name and module are all set before init and Open, and the
                // module name is built from getFormAdi, so setFormAdi must come first.
                vbsLib.setForm(getAppContext() as BtAltForm)
                vbsLib.setFormLayout(findViewById(R.id.clBanKrediKart))
                vbsLib.setFormAdi("TFrmBanKrediKart")
                vbsLib.setModul("VBS_" + vbsLib.getFormAdi())
                vbsLib.init()
                vbsLib.Open()
            }
        }

        // Banka Parametreleri Okunur
        BankaParamOku(bankaPrm)

        // Muhasebe Parametreleri Okunur
        MuhEntParamOku(muhPrm)

        // Lists every stored document joined to its bank account. ISIM comes from TBLCARISB when
        // KK_KAYIT_TIPI is "C" and from TBLMUHSB when it is "M". ISLEM_YERI 1 with G reads
        // "Tahsil", 2 with C reads "Ödeme", and every other pairing reads "İade". KK_CEKILEN_TUTAR
        // goes to GIREN_TUTAR for G and to CIKAN_TUTAR for C.
        findViewById<BitekBt>(R.id.BtnBELGE_NORehber).setBtSQL(
            "SELECT BELGE_NO, EVRAK_NO, POSTARIH, CARI_KODU AS KOD\n" +
                    ",CASE KK_KAYIT_TIPI\n" +
                    "WHEN 'C' THEN (SELECT CARI_ADI FROM TBLCARISB WHERE TBLCARISB.CARI_KODU = TBLBANKAKKHR.CARI_KODU)\n" +
                    "WHEN 'M' THEN (SELECT HESAP_ADI FROM TBLMUHSB WHERE TBLMUHSB.HESAP_KODU = TBLBANKAKKHR.CARI_KODU) END AS ISIM\n" +
                    ",KAYIT_ACIKLAMA\n" +
                    ",BANKA_HESAP_KODU\n" +
                    ",BANKA_HESAP_ISIM\n" +
                    ",CASE WHEN ISLEM_YERI = 1 AND GCKOD = 'G' THEN 'Tahsil'\n" +
                    "WHEN ISLEM_YERI = 2 AND GCKOD = 'C' THEN 'Ödeme'\n" +
                    "ELSE 'İade' END ISLEM_TIPI_ACIKLAMA\n" +
                    ",CASE WHEN GCKOD = 'G' THEN KK_CEKILEN_TUTAR ELSE 0 END AS GIREN_TUTAR\n" +
                    ",CASE WHEN GCKOD = 'C' THEN KK_CEKILEN_TUTAR ELSE 0 END AS CIKAN_TUTAR\n" +
                    ",TBLBANKAKKHR.AKTAR_KONTROL AS BELGE_DURUM\n" +
                    "FROM TBLBANKAKKHR, TBLBANKASB\n" +
                    "WHERE TBLBANKAKKHR.KK_BANKA_KODU = TBLBANKASB.BANKA_HESAP_KODU"
        )
        // BELGE_DURUM is AKTAR_KONTROL, which fisTamamla sets to 1 and each save resets to 0. The
        // "<1" condition therefore picks out documents not marked for transfer since their last
        // change.
        findViewById<BitekBt>(R.id.BtnBELGE_NORehber).redKosulField = "BELGE_DURUM"
        findViewById<BitekBt>(R.id.BtnBELGE_NORehber).redKosulDeger = "<1"

        // The base query is completed in steps: the optional group and passive-card filters are
        // appended below, and ORDER BY is appended last. Any new filter must be added before that
        // last step. The branch code is matched as a substring of ACIK_SUBELER.
        findViewById<BitekBt>(R.id.BtnKK_BANKA_KODURehber).setBtSQL(
            "SELECT BANKA_HESAP_KODU, BANKA_HESAP_ISIM  FROM TBLBANKASB \n" +
                    "WHERE 1=1 \n" +
                    "AND IFNULL(HESAP_DURUM,0)=0 \n" +
                    "AND BANKA_HESAP_TIPI IN (8, 9, 11) \n" +
                    "AND ACIK_SUBELER LIKE '%" + getAppInfo().getAppSube_Kodu() + "%' \n"
        )

        // A user sees an account when its ACIK_GRUPLAR is empty or contains the user's group code
        // in parentheses, for example "(03)" for group 03.
        if (bankaPrm.rec_KULGRUP_BANKA_GIZLE) {
            findViewById<BitekBt>(R.id.BtnKK_BANKA_KODURehber).setBtSQL(findViewById<BitekBt>(R.id.BtnKK_BANKA_KODURehber).getBtSQL() +
                    "AND ((IFNULL(ACIK_GRUPLAR,'') ='' ) OR (ACIK_GRUPLAR LIKE '%(" +  getAppInfo().getUserSettings().getRec_GRUP_KODU() + ")%'))\n")
        }

        if (bankaPrm.rec_PASIF_KILIT_OLAN_KARTGIZLE){
            findViewById<BitekBt>(R.id.BtnKK_BANKA_KODURehber).setBtSQL(findViewById<BitekBt>(R.id.BtnKK_BANKA_KODURehber).getBtSQL() +
                    "AND IFNULL(PASIF_KART,0)=0\n")
        }

        findViewById<BitekBt>(R.id.BtnKK_BANKA_KODURehber).setBtSQL(findViewById<BitekBt>(R.id.BtnKK_BANKA_KODURehber).getBtSQL() +
                "ORDER BY BANKA_HESAP_KODU")

        // The plasiyer fields stay visible only when the general parameter is 'E' and the bank
        // parameter asks for a plasiyer. The same pair of conditions guards the plasiyer setup
        // below and in BtBeforeNewRec.
        if (genelPrm.rec_PLASIYER_UYGULAMASI != 'E' || !bankaPrm.rec_PLASIYER_SORULSUN_MU) {
            findViewById<BtEdit>(R.id.PLASIYER_KODU).setBtVisible(false)
            findViewById<BtEdit>(R.id.PLASIYER_ADI).setBtVisible(false)
        }

        val format = SimpleDateFormat("yy")
        val calendar: Calendar = Calendar.getInstance()
        // The series joins four parts: the two-digit year, the first character GetMonthFirstDiff
        // gives for the month, "KKMOB", and the user ID padded on the left to three digits. Each
        // user therefore numbers documents in a separate series per month; user ID 7 ends the
        // series in "KKMOB007".
        val belgeSeri: String = format.format(calendar.time) + GetMonthFirstDiff(calendar.get(Calendar.MONTH))[0] + "KKMOB" +
                BasinaEkle(getAppInfo().getAppUserID().toString(), 3, '0')

        val sqlQueryNum = BtQuery()
        sqlQueryNum.getSQL().setText(
            "SELECT MAS_SONNO FROM TBLNUMMAS WHERE MAS_MODUL = 'KK' AND MAS_SERI = '" + belgeSeri + "'"
        )
        sqlQueryNum.Open()

        // MAS_SONNO holds the last full number including the series, so the counter is read from
        // after the series and incremented. A stored series plus "00041" gives series plus
        // "00042". A counter that is not numeric makes parseInt throw.
        if (sqlQueryNum.Found()) {
            if (sqlQueryNum.FieldByName("MAS_SONNO").AsString().length > 0) {
                findViewById<BtEdit>(R.id.BELGE_NO).SetText(belgeSeri + BasinaEkle((
                        Integer.parseInt(GetString(sqlQueryNum.FieldByName("MAS_SONNO").AsString(), belgeSeri.length, 5)) + 1).toString(),
                    5,
                    '0'))
            } else {
                // With no stored counter for this series, numbering starts at "00001".
                findViewById<BtEdit>(R.id.BELGE_NO).SetText(belgeSeri + "00001")
            }
        } else {
            // There is no TBLNUMMAS row for this series yet; the first save inserts it.
            findViewById<BtEdit>(R.id.BELGE_NO).SetText(belgeSeri + "00001")
        }
        // Captured after generation and before any listener runs, and it is never reassigned, so
        // it holds the generated number rather than a loaded one.
        defBelgeNo = findViewById<BtEdit>(R.id.BELGE_NO).GetAsString()
        sqlQueryNum.Close()

        // Leaving BELGE_NO opens the matching document. If none exists, the form is reset to a new
        // document with the generated number and the item panels are collapsed and locked. Errors
        // are reported to the user, and the query is always closed.
        findViewById<BtEdit>(R.id.BELGE_NO).setBtEditEventListener(object : BtEditEventListener {
            override fun BtExit() {
                var sqlQueryB = BtQuery()

                try {
                    // The bank columns are renamed KK_BANKA_KODU and BANKA_HESAPISIM, the ids of
                    // the header edits, while the guide query above keeps the table names. The
                    // loaded fields are copied into PnlBilgi below.
                    sqlQueryB.getSQL().setText(
                        "SELECT BELGE_NO, EVRAK_NO, POSTARIH, CARI_KODU AS KOD\n" +
                                ",CASE KK_KAYIT_TIPI\n" +
                                "WHEN 'C' THEN (SELECT CARI_ADI FROM TBLCARISB WHERE TBLCARISB.CARI_KODU = TBLBANKAKKHR.CARI_KODU)\n" +
                                "WHEN 'M' THEN (SELECT HESAP_ADI FROM TBLMUHSB WHERE TBLMUHSB.HESAP_KODU = TBLBANKAKKHR.CARI_KODU) END AS ISIM\n" +
                                ",KAYIT_ACIKLAMA\n" +
                                ",BANKA_HESAP_KODU AS KK_BANKA_KODU\n" +
                                ",BANKA_HESAP_ISIM AS BANKA_HESAPISIM\n" +
                                ",CASE WHEN ISLEM_YERI = 1 AND GCKOD = 'G' THEN 'Tahsil'\n" +
                                "WHEN ISLEM_YERI = 2 AND GCKOD = 'C' THEN 'Ödeme'\n" +
                                "ELSE 'İade' END ISLEM_TIPI_ACIKLAMA\n" +
                                ",CASE WHEN GCKOD = 'G' THEN KK_CEKILEN_TUTAR ELSE 0 END AS GIREN_TUTAR\n" +
                                ",CASE WHEN GCKOD = 'C' THEN KK_CEKILEN_TUTAR ELSE 0 END AS CIKAN_TUTAR\n" +
                                ",TBLBANKAKKHR.AKTAR_KONTROL AS BELGE_DURUM\n" +
                                "FROM TBLBANKAKKHR, TBLBANKASB\n" +
                                "WHERE TBLBANKAKKHR.KK_BANKA_KODU = TBLBANKASB.BANKA_HESAP_KODU\n" +
                                " AND BELGE_NO = " + findViewById<BtEdit>(R.id.BELGE_NO).SQLText()
                    ) // Belge Numarası ile eşleşen kayıtların döner.
                    sqlQueryB.Open()

                    if (!sqlQueryB.Found()) {
                        // Clearing also wipes BELGE_NO, so the generated number is written back
                        // and the date reset. The list is then collapsed to 1 dp, and the item
                        // panels stay locked until the header is entered again.
                        findViewById<BtPanel>(R.id.PnlBilgi).BtClearValues()
                        findViewById<BtEdit>(R.id.BELGE_NO).SetText(defBelgeNo)
                        findViewById<BtEdit>(R.id.POSTARIH).setDateWithType(0)

                        findViewById<BtPanel>(R.id.PnlKalem).Close()
                        findViewById<BtPanel>(R.id.PnlKalemListe).Close()

                        findViewById<BtPanel>(R.id.PnlKalem).btOpenable = false
                        findViewById<BtPanel>(R.id.PnlKalemListe).btOpenable = false

                        ustBilgiKontrol = false

                        val params : LinearLayout.LayoutParams = findViewById<ListView>(R.id.lvBanKredi).layoutParams as LinearLayout.LayoutParams
                        params.height = DpToPx(1f)
                        findViewById<ListView>(R.id.lvBanKredi).layoutParams = params
                    } else {
                        BtFieldsToPanel(findViewById(R.id.PnlBilgi), sqlQueryB) // Query Panele aktarılır.
                        // For a stored document, entering it right away rebuilds the item panel
                        // and the list from the loaded header.
                        BtnBelgeyeGirisClicked(findViewById(R.id.BtnBelgeyeGiris)) // Metod çalıştırılır ilgili alanlarda doldurulur.
                    }
                } catch (e: Exception) {
                    BtMes(".::Hata::.", "Belge yüklenemedi.\n" + e.message)
                } finally {
                    sqlQueryB.Close()
                }
            }
        })

        findViewById<BitekBt>(R.id.BtnBELGE_NORehber).setBitekBtEventListener(object :
            BitekBtEventListener {
            override fun BtAfterGuide() {
                // Choosing a document from the guide runs the same load as typing its number and
                // leaving the field.
                findViewById<BtEdit>(R.id.BELGE_NO).getBtEditEventListener()?.BtExit()
            }
        })

        // For bank account types 8 and 11, BELGETIPI becomes 25 for G and 26 otherwise, and
        // TCMB_BANKA_KODU shows only for G when the TCMB parameter is on. For any other type,
        // BELGETIPI becomes 27 for C and 28 otherwise. PnlKalem is opened at the end.
        findViewById<BtEdit>(R.id.KK_BANKA_KODU).setBtEditEventListener(object : BtEditEventListener {
            override fun BtExit() {
                val belgeTipi = arrayListOf<Int>(8, 11)
                var hsp = GetBankaHesapTipi(findViewById<BtEdit>(R.id.KK_BANKA_KODU).GetAsString())
                if (hsp in belgeTipi) {
                    findViewById<BtEdit>(R.id.TCMB_BANKA_KODU).setBtVisible(
                        findViewById<BtComboBox>(R.id.GCKOD).BtDataText() == "G" &&
                                bankaPrm.rec_KKART_TAHSILAT_TCMB_ISTENSIN
                    )

                    // lblTCMBHesap and KK_HESAP_KODU are touched only when the kambiyo parameter
                    // is on; otherwise they keep their layout visibility.
                    if (bankaPrm.rec_OTO_KAMBIYO_OLUSTUR) {
                        findViewById<BtLabel>(R.id.lblTCMBHesap).setBtVisible(
                            findViewById<BtComboBox>(R.id.GCKOD).BtDataText() == "G" &&
                                    bankaPrm.rec_KKART_TAHSILAT_TCMB_ISTENSIN
                        )
                        findViewById<BtEdit>(R.id.KK_HESAP_KODU).setBtVisible(
                            findViewById<BtComboBox>(R.id.GCKOD).BtDataText() == "G" &&
                                    bankaPrm.rec_KKART_TAHSILAT_TCMB_ISTENSIN
                        )
                    }

                    if (findViewById<BtComboBox>(R.id.GCKOD).BtDataText() == "G") {
                        findViewById<BtComboBox>(R.id.BELGETIPI).SetSelection("25")
                    } else {
                        findViewById<BtComboBox>(R.id.BELGETIPI).SetSelection("26")
                    }
                } else {
                    findViewById<BtComboBox>(R.id.BELGETIPI).SetSelection(
                        if (findViewById<BtComboBox>(R.id.GCKOD).BtDataText() == "C") "27" else "28"
                    )
                }
                findViewById<BtPanel>(R.id.PnlKalem).Open(true)
            }
        })

        findViewById<BtPanel>(R.id.PnlKalem).setBtPanelEventListener(object : BtPanelEventListener {
            override fun BtAfterOpenCloseClicked() {
                if (!ustBilgiKontrol) { // Üst bilgi girilmediyse belgeye giriş yapılır
                    BtnBelgeyeGirisClicked(findViewById(R.id.BtnBelgeyeGiris))
                }
            }
        })

        // Repeats the BELGETIPI choice of the bank code exit when the direction changes, so the
        // document type follows GCKOD. Unlike that exit, it leaves lblTCMBHesap and KK_HESAP_KODU
        // alone.
        findViewById<BtComboBox>(R.id.GCKOD).setBtComboBoxEventListener(object : BtComboBoxEventListener {
            override fun BtAfterChange() {
                val belgeTipi = arrayListOf<Int>(8, 11)
                var hsp = GetBankaHesapTipi(findViewById<BtEdit>(R.id.KK_BANKA_KODU).GetAsString())

                if (hsp in belgeTipi) {
                    findViewById<BtEdit>(R.id.TCMB_BANKA_KODU).setBtVisible(
                        findViewById<BtComboBox>(R.id.GCKOD).BtDataText() == "G" &&
                                bankaPrm.rec_KKART_TAHSILAT_TCMB_ISTENSIN
                    )

                    if (findViewById<BtComboBox>(R.id.GCKOD).BtDataText() == "G") {
                        findViewById<BtComboBox>(R.id.BELGETIPI).SetSelection("25")
                    } else {
                        findViewById<BtComboBox>(R.id.BELGETIPI).SetSelection("26")
                    }
                } else {
                    findViewById<BtComboBox>(R.id.BELGETIPI).SetSelection(
                        if (findViewById<BtComboBox>(R.id.GCKOD).BtDataText() == "C") "27" else "28"
                    )
                }
                findViewById<BtPanel>(R.id.PnlKalem).Open(true)
            }
        })

        // Only "C" and "M" are handled. "C" changes the labels alone, so the cari guide SQL stays
        // whatever DoCariRehber or an earlier "M" choice set. "M" points the guide at muhasebe
        // accounts of type M with no module link when muhasebe is integrated, and empties it
        // otherwise.
        findViewById<BtComboBox>(R.id.KK_KAYIT_TIPI).setBtComboBoxEventListener(object : BtComboBoxEventListener {
            override fun BtAfterChange() {
                when (findViewById<BtComboBox>(R.id.KK_KAYIT_TIPI).BtDataText()) {
                    "C" -> {
                        findViewById<BtLabel>(R.id.CARI_KODU_L).setText("Cari Kod")
                        findViewById<BtLabel>(R.id.CARI_ADI_L).setText("Cari İsim")
                    }
                    "M" -> {
                        findViewById<BtLabel>(R.id.CARI_KODU_L).setText("Muhasebe Kod")
                        findViewById<BtLabel>(R.id.CARI_ADI_L).setText("Muhasebe İsim")

                        if (muhPrm.rec_MUHASEBE_ENTEGRE_MI) {
                            findViewById<BitekBt>(R.id.BtnCARI_KODURehber).setBtSQL(
                                    "SELECT HESAP_KODU, HESAP_ADI FROM TBLMUHSB WHERE IFNULL(HESAP_ADI, '') <> '' AND " +
                                        "HESAP_TURU = 'M' AND IFNULL(MODUL_BAGLANTI, 0) = 0 ORDER BY HESAP_KODU")
                            findViewById<BitekBt>(R.id.BtnCARI_KODURehber).setBtMasterFields("HESAP_KODU;HESAP_ADI")
                        } else {
                            findViewById<BitekBt>(R.id.BtnCARI_KODURehber).setBtSQL("")
                        }
                    }
                }
            }
        })

        findViewById<BitekBt>(R.id.BtnCARI_KODURehber).setBitekBtEventListener(object : BitekBtEventListener {
            override fun BtAfterGuide() {
                // After a cari or account is chosen, input moves straight to the amount.
                findViewById<BtEdit>(R.id.KK_CEKILEN_TUTAR).requestFocus()
            }
        })

        // Numbers EVRAK_NO only when the field is empty, using a per-user counter row in
        // TBLOTONUM; a number the user typed is left as it is. The counter row is not changed
        // here, only when an item is saved.
        findViewById<BtEdit>(R.id.EVRAK_NO).setBtEditEventListener(object : BtEditEventListener {
            override fun BtExit() {
                if (findViewById<BtEdit>(R.id.EVRAK_NO).IsNull()) {
                    val sqlNumQuery = BtQuery()
                    sqlNumQuery.getSQL().setText("SELECT * FROM TBLOTONUM WHERE TABLE_FIELD_NAME = 'TBLBANKAKKHR_EVRAK_NOMOB" + getAppInfo().getAppUserID() + "'")
                    sqlNumQuery.Open()

                    if (sqlNumQuery.Found()) {
                        if (sqlNumQuery.FieldByName("SON_NUM").AsString().length > 0) {
                            // The user ID comes first, then the counter plus one, padded to four
                            // digits. A missing row or an empty SON_NUM starts at "0001".
                            findViewById<BtEdit>(R.id.EVRAK_NO).SetText(getAppInfo().getAppUserID().toString() + BasinaEkle((
                                    (Integer.parseInt(sqlNumQuery.FieldByName("SON_NUM").AsString())) + 1).toString(), 4, '0'))

                            defEvrakNo = BasinaEkle((
                                    (Integer.parseInt(sqlNumQuery.FieldByName("SON_NUM").AsString())) + 1).toString(), 4, '0')
                        } else {
                            findViewById<BtEdit>(R.id.EVRAK_NO).SetText(getAppInfo().getAppUserID().toString() + "0001")
                            defEvrakNo = "0001"
                        }
                    } else {
                        findViewById<BtEdit>(R.id.EVRAK_NO).SetText(getAppInfo().getAppUserID().toString() + "0001")
                        defEvrakNo = "0001"
                    }
                }
            }
        })

        findViewById<BtEdit>(R.id.CARI_KODU).setBtEditEventListener(CariKoduExitListener(this))

        findViewById<BtEdit>(R.id.PLASIYER_KODU).setBtEditEventListener(PlasiyerKoduExitListener(this))

        findViewById<BtEdit>(R.id.KK_CEKILEN_TUTAR).setBtEditEventListener(object : BtEditEventListener {
            override fun BtExit() {
                // Both amount edits share one handler, which copies whichever edit was left into
                // the other for account types 8 and 11.
                KK_CEKILEN_TUTARExit(findViewById<BtEdit>(R.id.KK_CEKILEN_TUTAR))
            }
        })

        findViewById<BtEdit>(R.id.KK_HAREKET_TUTAR).setBtEditEventListener(object : BtEditEventListener {
            override fun BtExit() {
                KK_CEKILEN_TUTARExit(findViewById<BtEdit>(R.id.KK_HAREKET_TUTAR))
            }
        })

        findViewById<BitekBt>(R.id.BtnKayit).setBitekBtEventListener(object :
            BitekBtEventListener {
            // Saving runs in this order: both panels are checked, the EVRAK_NO and BELGE_NO
            // counters are stored, and the item row is written. AKTAR_KONTROL is then reset and
            // the bank and cari or muhasebe movements are posted. The clearing of PnlKalem, the
            // list refresh and the focus at the end run whether or not the check passed.
            override fun BtBeforePost() {
                if (findViewById<BtPanel>(R.id.PnlBilgi).BtCheckUnBoundFields() &&
                    findViewById<BtPanel>(R.id.PnlKalem).BtCheckUnBoundFields()) {
                    // Evrak numaratörü güncellenir
                    if (findViewById<BtEdit>(R.id.EVRAK_NO).GetAsString().equals(
                            getAppInfo().getAppUserID().toString() + defEvrakNo)) {
                        val sqlQuery = BtQuery()
                        sqlQuery.getSQL().setText("SELECT * FROM TBLOTONUM WHERE TABLE_FIELD_NAME = 'TBLBANKAKKHR_EVRAK_NOMOB" + getAppInfo().getAppUserID() + "'")
                        sqlQuery.Open()
                        if (sqlQuery.Found()) {
                            sqlQuery.Edit()
                            sqlQuery.FieldByName("SON_NUM").setAsString(defEvrakNo)
                            sqlQuery.Post()
                        } else {
                            sqlQuery.Insert()
                            sqlQuery.FieldByName("TABLE_FIELD_NAME").setAsString("TBLBANKAKKHR_EVRAK_NOMOB" + getAppInfo().getAppUserID())
                            sqlQuery.FieldByName("SON_NUM").setAsString(defEvrakNo)
                            sqlQuery.Post()
                            // A missing counter row is created with the number just used, so the
                            // next generated number follows it.
                            BtMes(".::Bilgi::.", "Numaratöre uygun \nYeni Seri Açıldı")
                        }
                        sqlQuery.Close()
                    }
                    // Belge numaratörü güncellenir
                    val sqlQueryForBelgeNo = BtQuery()
                    sqlQueryForBelgeNo.getSQL().setText(
                        "SELECT * FROM TBLNUMMAS WHERE (MAS_MODUL = 'KK' OR MAS_MODUL = 'kk') AND MAS_SERI = '" + belgeSeri + "'"
                    )
                    sqlQueryForBelgeNo.Open()

                    // An existing series row is advanced only for the generated number, while a
                    // missing row is created from whatever BELGE_NO holds. The full number is
                    // stored, and the generator in onCreate reads it back from after the series.
                    if (sqlQueryForBelgeNo.Found()) {
                        if (findViewById<BtEdit>(R.id.BELGE_NO).GetAsString() == defBelgeNo) {
                            sqlQueryForBelgeNo.Edit()
                            sqlQueryForBelgeNo.FieldByName("MAS_SONNO").setAsString(findViewById<BtEdit>(R.id.BELGE_NO).BtDataText())
                            sqlQueryForBelgeNo.Post()
                        }
                    } else {
                        sqlQueryForBelgeNo.Insert()
                        sqlQueryForBelgeNo.FieldByName("MAS_MODUL").setAsString("KK")
                        sqlQueryForBelgeNo.FieldByName("MAS_SERI").setAsString(belgeSeri)
                        sqlQueryForBelgeNo.FieldByName("MAS_SONNO").setAsString(findViewById<BtEdit>(R.id.BELGE_NO).BtDataText())
                        sqlQueryForBelgeNo.Post()
                        BtMes(".::Bilgi::.","Belge Numaratörü İçin\n Yeni Seri Açıldı")
                    }
                    sqlQueryForBelgeNo.Close()

                    val query = BtQuery()
                    query.getSQL().setText(
                        "SELECT * FROM TBLBANKAKKHR WHERE SUBE_KODU = " + getAppInfo().getAppSube_Kodu() +
                                " AND BELGE_NO = " + findViewById<BtEdit>(R.id.BELGE_NO).SQLText()
                    ) // Belge numarasına ait kayıt döner, kayıt no varsa düzenlenir yoksa eklenir.

                    // BANKAHR_NO is filled by the long-click load, which renames REC_NO to it. A
                    // positive value narrows the query to that row and edits it; zero or empty
                    // inserts a new row.
                    if (findViewById<BtEdit>(R.id.BANKAHR_NO).GetAsInteger() > 0) {
                        query.getSQL().Add(" AND REC_NO = " + findViewById<BtEdit>(R.id.BANKAHR_NO).SQLText())
                    }

                    query.Open()
                    if (findViewById<BtEdit>(R.id.BANKAHR_NO).GetAsInteger() > 0) {
                        query.Edit()
                    } else {
                        query.Insert()
                    }

                    // Both panels are copied into the row, so every item also carries the header
                    // fields.
                    BtPanelToFields(findViewById(R.id.PnlBilgi), query) // Doldurulan Veriler Panelden Aktarılır.

                    BtPanelToFields(findViewById(R.id.PnlKalem), query) // Doldurulan Veriler Panelden Aktarılır.

                    // The taksit count comes from the edit when it is visible and from
                    // KK_TAKSIT_SAYISI2 otherwise. toInt throws NumberFormatException when the
                    // combo's data text is not a whole number.
                    query.FieldByName("KK_TAKSIT_SAYISI").setAsInteger(
                        if (findViewById<BtEdit>(R.id.KK_TAKSIT_SAYISI).getBtVisible()) findViewById<BtEdit>(R.id.KK_TAKSIT_SAYISI).GetAsInteger()
                        else findViewById<BtComboBox>(R.id.KK_TAKSIT_SAYISI2).BtDataText().toInt()
                    )

                    // When KK_KAYIT_TIPI is hidden, the row is recorded as "C".
                    query.FieldByName("TAKIP_EVRAK_YERI").setAsString(
                        if (findViewById<BtComboBox>(R.id.KK_KAYIT_TIPI).btVisible) findViewById<BtComboBox>(R.id.KK_KAYIT_TIPI).BtDataText() else "C"
                    )

                    query.FieldByName("MUHFISNUM").setAsString(findViewById<BtEdit>(R.id.BELGE_NO).GetAsString())

                    // The commission terms are copied from the TBLBANKAKOMSB row of this bank
                    // whose period covers today, with the date written as MM.dd.yyyy text. With no
                    // row, or with empty values, the days are stored as "0" and the rates as 0.0.
                    if (findViewById<BtComboBox>(R.id.ISLEM_YERI).BtDataText() == "1") { // POS KK
                        val simpleDateFormat = SimpleDateFormat("MM.dd.yyyy")
                        val c = Calendar.getInstance()
                        val bankaRecId = GetBankaRecID(findViewById<BtEdit>(R.id.KK_BANKA_KODU).GetAsString())

                        val sqlQueryPos = SQLQuery("SELECT IFNULL(PESIN_BLOKE_GUN, '') AS PESIN_BLOKE_GUN, " +
                                "IFNULL(PESIN_KOM_ORANI, 0) AS PESIN_KOM_ORANI, " +
                                "IFNULL(TAKSIT_BLOKE_GUN, '') AS TAKSIT_BLOKE_GUN, " +
                                "IFNULL(TAKSIT_SONRAKI_GUN, '') AS TAKSIT_SONRAKI_GUN, " +
                                "IFNULL(TAKSIT_KOM_ORANI, 0) AS TAKSIT_KOM_ORANI " +
                                "FROM TBLBANKAKOMSB " +
                                "WHERE BANKA_HESAP_KODU_RECID = " + bankaRecId + " " +
                                "AND ('" + simpleDateFormat.format(c.time) + "' BETWEEN KOM_BAS_TARIH AND KOM_BIT_TARIH)")

                        var pesinBlokeGun: String = "0"
                        var pesinKomOran: Double = 0.0
                        var taksitBlokeGun: String = "0"
                        var taksitSonrakiGun: String = "0"
                        var taksitKomOran: Double = 0.0

                        if (sqlQueryPos.Found()) {
                            pesinBlokeGun = if (sqlQueryPos.FieldByName("PESIN_BLOKE_GUN").AsString().length > 0) sqlQueryPos.FieldByName("PESIN_BLOKE_GUN").AsString()
                            else "0"

                            pesinKomOran = if (sqlQueryPos.FieldByName("PESIN_KOM_ORANI").AsFloat().toDouble() != 0.0) sqlQueryPos.FieldByName("PESIN_KOM_ORANI").AsFloat().toDouble()
                            else 0.0

                            taksitBlokeGun = if (sqlQueryPos.FieldByName("TAKSIT_BLOKE_GUN").AsString().length > 0) sqlQueryPos.FieldByName("TAKSIT_BLOKE_GUN").AsString()
                            else "0"

                            taksitSonrakiGun = if (sqlQueryPos.FieldByName("TAKSIT_SONRAKI_GUN").AsString().length > 0) sqlQueryPos.FieldByName("TAKSIT_SONRAKI_GUN").AsString()
                            else "0"

                            taksitKomOran = if (sqlQueryPos.FieldByName("TAKSIT_KOM_ORANI").AsFloat().toDouble() != 0.0) sqlQueryPos.FieldByName("TAKSIT_KOM_ORANI").AsFloat().toDouble()
                            else 0.0
                        }

                        sqlQueryPos.Close()

                        query.FieldByName("PESIN_BLOKE_GUN").setAsString(pesinBlokeGun)
                        query.FieldByName("PESIN_KOM_ORANI").setAsFloat(pesinKomOran)
                        query.FieldByName("TAKSIT_BLOKE_GUN").setAsString(taksitBlokeGun)
                        query.FieldByName("TAKSIT_SONRAKI_GUN").setAsString(taksitSonrakiGun)
                        query.FieldByName("TAKSIT_KOM_ORANI").setAsFloat(taksitKomOran)
                    }

                    query.FieldByName("MOBIL_FLAG").setAsInteger(1)
                    // Every save leaves the row unmarked for transfer; fisTamamla later sets the
                    // mark to 1.
                    query.FieldByName("AKTAR_KONTROL").setAsFloat(0.0)
                    query.Post()
                    // getMode is read after Post: 0 reports an edit and any other value an
                    // addition.
                    ToastMessage("Kayıt ".plus(if (query.getMode() == 0) "Düzenlendi" else "Eklendi"))

                    // Clears AKTAR_KONTROL on the row this query is positioned on after Open,
                    // which is also the row KalemListeYenile reads into aktarKnt. A changed
                    // document is therefore no longer treated as transferred on the next refresh.
                    val sqlQueryFis = BtQuery() // Belgenin aktarım kontrolü sıfırlanır.
                    sqlQueryFis.getSQL().setText(
                        "SELECT * FROM TBLBANKAKKHR WHERE SUBE_KODU = " + getAppInfo().getAppSube_Kodu() +
                                " AND BELGE_NO = " + findViewById<BtEdit>(R.id.BELGE_NO).SQLText()
                    )
                    sqlQueryFis.Open()

                    if (sqlQueryFis.Found()) {
                        sqlQueryFis.Edit()
                        sqlQueryFis.FieldByName("AKTAR_KONTROL").setAsFloat(0.0)
                        sqlQueryFis.Post()
                    }
                    sqlQueryFis.Close()

                    var s = TBankaHr() // Banka Hareketi Kaydı Yapılır.
                    s.bankaBelgeTipi = findViewById<BtComboBox>(R.id.BELGETIPI).BtDataText()
                    s.belgeNo = findViewById<BtEdit>(R.id.BELGE_NO).GetAsString()
                    s.bankaHesapKodu = findViewById<BtEdit>(R.id.KK_BANKA_KODU).GetAsString()
                    s.tarih = findViewById<BtEdit>(R.id.POSTARIH).GetAsString()
                    s.evrakNo = findViewById<BtEdit>(R.id.EVRAK_NO).GetAsString()
                    // G books the amount as 'A' and anything else as 'B'. The cari and muhasebe
                    // movements below use the same mapping.
                    s.borcAlacak = if (findViewById<BtComboBox>(R.id.GCKOD).BtDataText() == "G") 'A' else 'B'
                    s.gcKod = findViewById<BtComboBox>(R.id.GCKOD).BtDataText()
                    s.tutar = findViewById<BtEdit>(R.id.KK_CEKILEN_TUTAR).GetAsFloat()
                    s.subeKodu = getAppInfo().getAppSube_Kodu()
                    s.KAYIT_ACIKLAMA = findViewById<BtEdit>(R.id.KAYIT_ACIKLAMA).GetAsString()

                    // Descriptions are cut to 49 characters: a 60-character text keeps its first
                    // 49, and a text of exactly 49 is unchanged.
                    if (s.KAYIT_ACIKLAMA.length >= 49) {
                        s.KAYIT_ACIKLAMA = s.KAYIT_ACIKLAMA.substring(0, 49)
                    }

                    s.bankaYEVMIYE_ACIKLAMA = "Kredi Kartı " + findViewById<BtComboBox>(R.id.GCKOD).getText() + " " + findViewById<BtEdit>(R.id.CARI_ADI).GetAsString()

                    if (s.bankaYEVMIYE_ACIKLAMA.length >= 49) {
                        s.bankaYEVMIYE_ACIKLAMA = s.bankaYEVMIYE_ACIKLAMA.substring(0, 49)
                    }

                    if (findViewById<BtEdit>(R.id.PLASIYER_KODU).getBtVisible()) {
                        s.PLASIYERKODU = findViewById<BtEdit>(R.id.PLASIYER_KODU).GetAsString()
                    }

                    s.modul_Kod = "kk"
                    // The movement points at the item row through its identity, so it can only be
                    // filled after query.Post has written the row.
                    s.MODUL_RECNO = query.getBtTableIdentity()
                    s.MODUL_TBL = "TBLBANKAKKHR"
                    s.cmbk_Kodu = findViewById<BtEdit>(R.id.CARI_KODU).GetAsString()
                    s.cmbk_Isim = findViewById<BtEdit>(R.id.CARI_ADI).GetAsString()

                    BankaHrIsle(s) // Hareketi işle

                    // ISLEM_YERI 1 always posts to cari. ISLEM_YERI 2 posts to cari for "C". Every
                    // other combination, including "M", posts to muhasebe under the account held
                    // in CARI_KODU.
                    if (findViewById<BtComboBox>(R.id.ISLEM_YERI).BtDataText() == "1" ||
                        (findViewById<BtComboBox>(R.id.ISLEM_YERI).BtDataText() == "2" &&
                                findViewById<BtComboBox>(R.id.KK_KAYIT_TIPI).BtDataText() == "C")) { // Cari Hareket Kaydı Yapılır.
                        val cs = TCariHR()
                        cs.cari_Kod = findViewById<BtEdit>(R.id.CARI_KODU).GetAsString()
                        cs.belge_No = findViewById<BtEdit>(R.id.BELGE_NO).GetAsString()
                        // The movement's document type is "bn" plus the BELGETIPI value, for
                        // example "bn25".
                        cs.belge_Tipi = "bn" + findViewById<BtComboBox>(R.id.BELGETIPI).BtDataText()
                        cs.takip_Tarihi = findViewById<BtEdit>(R.id.POSTARIH).GetAsString()
                        cs.evrak_No = findViewById<BtEdit>(R.id.EVRAK_NO).GetAsString()
                        if (findViewById<BtEdit>(R.id.PLASIYER_KODU).getBtVisible()) {
                            cs.PLASIYERKODU = findViewById<BtEdit>(R.id.PLASIYER_KODU).GetAsString()
                        }
                        cs.modul_Kod = "kk"
                        cs.borcAlacak = if (findViewById<BtComboBox>(R.id.GCKOD).BtDataText() == "G") 'A' else 'B'
                        cs.tutar = findViewById<BtEdit>(R.id.KK_CEKILEN_TUTAR).GetAsFloat()
                        cs.MODUL_RECNO = query.getBtTableIdentity()
                        cs.MODUL_TBL = "TBLBANKAKKHR"
                        cs.kayit_Aciklama = findViewById<BtEdit>(R.id.KAYIT_ACIKLAMA).GetAsString()
                        cs.CARIHR_RECNO = GetCariRecID(findViewById<BtEdit>(R.id.CARI_KODU).GetAsString())
                        // The bank movement's description names the cari, while this one names the
                        // bank account.
                        cs.cariYevmiye_Aciklama = "Kredi Kartı " + findViewById<BtComboBox>(R.id.GCKOD).getText() + " " + findViewById<BtEdit>(R.id.BANKA_HESAPISIM).GetAsString()
                        cs.kayitSubeKodu = getAppInfo().getAppSube_Kodu()

                        CariHrIsle(cs)

                    } else { // Muhasebe Hareket Kaydı Yapılır.
                        val ms = TMuhHr()
                        ms.belgeTipi = "bn" + findViewById<BtComboBox>(R.id.BELGETIPI).BtDataText()
                        ms.belgeNo = findViewById<BtEdit>(R.id.BELGE_NO).GetAsString()
                        ms.hesapKodu = findViewById<BtEdit>(R.id.CARI_KODU).GetAsString()
                        ms.tarih = findViewById<BtEdit>(R.id.POSTARIH).GetAsString()
                        ms.evrakNo = findViewById<BtEdit>(R.id.EVRAK_NO).GetAsString()
                        ms.borcAlacak = if (findViewById<BtComboBox>(R.id.GCKOD).BtDataText() == "G") 'A' else 'B'
                        ms.tutar = findViewById<BtEdit>(R.id.KK_CEKILEN_TUTAR).GetAsFloat()
                        ms.subeKodu = getAppInfo().getAppSube_Kodu()
                        ms.BELGE_TARIH = findViewById<BtEdit>(R.id.POSTARIH).GetAsString()
                        ms.kayit_Aciklama = findViewById<BtEdit>(R.id.KAYIT_ACIKLAMA).GetAsString()
                        ms.YEVMIYEACIKLAMA = "Kredi Kartı " + findViewById<BtComboBox>(R.id.GCKOD).getText() + " " + findViewById<BtEdit>(R.id.BANKA_HESAPISIM).GetAsString()
                        if (findViewById<BtEdit>(R.id.PLASIYER_KODU).getBtVisible()) {
                            ms.PLASIYERKODU = findViewById<BtEdit>(R.id.PLASIYER_KODU).GetAsString()
                        }
                        ms.modul_Kod = "kk"
                        ms.MODUL_RECNO = query.getBtTableIdentity()
                        ms.MODUL_TBL = "TBLBANKAKKHR"
                        ms.mhHrKod = findViewById<BtEdit>(R.id.CARI_KODU).GetAsString()
                        ms.mhHrIsim = findViewById<BtEdit>(R.id.CARI_ADI).GetAsString()

                        MuhHrIsle(ms)
                    }
                }
                // These run on every save attempt. The refresh also recomputes aktarKnt and which
                // completion buttons show.
                findViewById<BtPanel>(R.id.PnlKalem).BtClearValues()
                KalemListeYenile() // Kalem Listesi Yenilenir.
                findViewById<BtEdit>(R.id.EVRAK_NO).Focus()
            }

            // Resets the item panel for a new entry. GCKOD is enabled and the fields are cleared.
            // The plasiyer default is applied, and locked when the user has one. The GCKOD change
            // handler then runs to reset BELGETIPI and open PnlKalem.
            override fun BtBeforeNewRec() {
                findViewById<BtComboBox>(R.id.GCKOD).setEnabled(true)
                findViewById<BtPanel>(R.id.PnlKalem).BtClearValues() // Panelin Değerlerini Temizler.

                if (genelPrm.rec_PLASIYER_UYGULAMASI == 'E' && bankaPrm.rec_PLASIYER_SORULSUN_MU) {
                    findViewById<BtEdit>(R.id.PLASIYER_KODU).setBtCancellIsNull(true)
                    findViewById<BitekBt>(R.id.BtnPLASIYER_KODURehber).setBtSQL("SELECT PLASIYER_KODU, PLASIYER_ADI FROM TBLPLASIYERSB " +
                            "WHERE 1=1  AND (IFNULL(ACIK_SUBELER, '') = '' OR ACIK_SUBELER LIKE '%(" + getAppInfo().getAppSube_Kodu() + ")%') ") // Rehber Veri Seti Değiştirilir.
                    if (getAppInfo().getUserSettings().getRec_PLASIYER_KODU().length > 0) {
                        findViewById<BtEdit>(R.id.PLASIYER_KODU).SetText(getAppInfo().getUserSettings().getRec_PLASIYER_KODU())
                        findViewById<BtEdit>(R.id.PLASIYER_KODU).setBtEnable(false)
                        findViewById<BitekBt>(R.id.BtnPLASIYER_KODURehber).setBtEnabled(false)
                    }
                    findViewById<BtEdit>(R.id.PLASIYER_KODU).getBtEditEventListener()?.BtExit()
                }
                findViewById<BtComboBox>(R.id.GCKOD).getBtComboBoxEventListener()?.BtAfterChange()
            }

            override fun BtBeforeDelete() {}
        })

        // Loads the saved row at the tapped position back into both panels by its REC_NO. REC_NO
        // is renamed BANKAHR_NO, so the next save edits that row instead of inserting. The cari
        // and plasiyer exits then refresh their names. Returning false leaves the long click
        // unconsumed.
        findViewById<ListView>(R.id.lvBanKredi).setOnItemLongClickListener { parent, view, position, id ->
            val query = BtQuery()
            query.getSQL().setText(
                "SELECT TBLBANKASB.BANKA_HESAP_KODU AS KK_BANKA_KODU, TBLBANKASB.BANKA_HESAP_ISIM AS BANKA_HESAPISIM, TBLBANKAKKHR.REC_NO AS BANKAHR_NO, " +
                        "TBLBANKAKKHR.* " +
                        "FROM TBLBANKAKKHR, TBLBANKASB " +
                        "WHERE TBLBANKASB.BANKA_HESAP_KODU = TBLBANKAKKHR.KK_BANKA_KODU " +
                        "AND TBLBANKAKKHR.BELGE_NO = " + findViewById<BtEdit>(R.id.BELGE_NO).SQLText() + " " +
                        "AND TBLBANKAKKHR.REC_NO = " + kalemVeriler.get(position).recNo
            )
            query.Open()

            findViewById<BtPanel>(R.id.PnlKalem).BtClearValues()

            if (query.Found()) {
                BtFieldsToPanel(findViewById(R.id.PnlBilgi), query) // Query Panele aktarılır.
                BtFieldsToPanel(findViewById(R.id.PnlKalem), query) // Query Panele aktarılır.
                findViewById<BtEdit>(R.id.BELGE_TIPI).setEnabled(false)
            }
            query.Close()

            findViewById<BtEdit>(R.id.CARI_KODU).getBtEditEventListener()?.BtExit()
            findViewById<BtEdit>(R.id.PLASIYER_KODU).getBtEditEventListener()?.BtExit()

            return@setOnItemLongClickListener false
        }

        findViewById<BtPanel>(R.id.PnlKalemListe).setBtPanelEventListener(object : BtPanelEventListener{
            override fun BtOpenChange() {
                if (findViewById<BtPanel>(R.id.PnlKalemListe).btOpened) {
                    var params : LinearLayout.LayoutParams = findViewById<ListView>(R.id.lvBanKredi).layoutParams as LinearLayout.LayoutParams
                    // The list gets 70 dp per item, so three items give 210 dp; a closed panel
                    // shrinks it to 1 dp.
                    params.height = DpToPx(kalemVeriler.size * 70f)
                    findViewById<ListView>(R.id.lvBanKredi).layoutParams = params
                } else {
                    var params : LinearLayout.LayoutParams = findViewById<ListView>(R.id.lvBanKredi).layoutParams as LinearLayout.LayoutParams
                    params.height = DpToPx(1f)
                    findViewById<ListView>(R.id.lvBanKredi).layoutParams = params
                }
            }
        })

        // The default date is set after all the listeners are attached.
        findViewById<BtEdit>(R.id.POSTARIH).setDateWithType(0)

        if (genelPrm.rec_PLASIYER_UYGULAMASI == 'E' && bankaPrm.rec_PLASIYER_SORULSUN_MU) {
            findViewById<BtEdit>(R.id.PLASIYER_KODU).setBtCancellIsNull(true)
            findViewById<BitekBt>(R.id.BtnPLASIYER_KODURehber).setBtSQL("SELECT PLASIYER_KODU, PLASIYER_ADI FROM TBLPLASIYERSB "+
                    "WHERE 1=1  AND (IFNULL(ACIK_SUBELER, '') = '' OR ACIK_SUBELER LIKE '%(" + getAppInfo().getAppSube_Kodu() + ")%') ") // Rehber Veri Seti Değiştirilir.

            // With a default plasiyer, the edit is locked for every user, and users who are not
            // super users also lose the guide button.
            if (getAppInfo().getUserSettings().getRec_PLASIYER_KODU().length > 0) {
                findViewById<BtEdit>(R.id.PLASIYER_KODU).SetText(getAppInfo().getUserSettings().getRec_PLASIYER_KODU())
                findViewById<BtEdit>(R.id.PLASIYER_KODU).setBtEnable(false)
                if (!getAppInfo().getUserSettings().getUSUPER_USER()) {
                    findViewById<BtEdit>(R.id.PLASIYER_KODU).setBtEnable(false)
                    findViewById<BitekBt>(R.id.BtnPLASIYER_KODURehber).setBtEnabled(false)
                }
            }
            findViewById<BtEdit>(R.id.PLASIYER_KODU).getBtEditEventListener()?.BtExit()
        }

        // When exactly one account matches the branch, active-account and type conditions, it is
        // filled in, locked and its exit run, so the user does not pick a bank. This query applies
        // neither the group filter nor the passive-card filter of the guide.
        val sqlQueryHesap = BtQuery()
        sqlQueryHesap.getSQL().setText("SELECT BANKA_HESAP_KODU, BANKA_HESAP_ISIM  FROM TBLBANKASB " +
                "WHERE IFNULL(HESAP_DURUM,0)=0 " +
                "AND BANKA_HESAP_TIPI IN (8, 9, 11) " +
                "AND ACIK_SUBELER LIKE '%" + getAppInfo().getAppSube_Kodu() + "%' " +
                "ORDER BY BANKA_HESAP_KODU")
        sqlQueryHesap.Open()
        if (sqlQueryHesap.Found()) {
            if (sqlQueryHesap.RecordCount() == 1) {
                findViewById<BtEdit>(R.id.KK_BANKA_KODU).SetText(sqlQueryHesap.FieldByName("BANKA_HESAP_KODU").AsString())
                findViewById<BtEdit>(R.id.BANKA_HESAPISIM).SetText(sqlQueryHesap.FieldByName("BANKA_HESAP_ISIM").AsString())

                findViewById<BtEdit>(R.id.KK_BANKA_KODU).setBtEnable(false)
                findViewById<BtEdit>(R.id.BANKA_HESAPISIM).setBtEnable(false)
                findViewById<BitekBt>(R.id.BtnKK_BANKA_KODURehber).setBtEnabled(false)

                findViewById<BtEdit>(R.id.KK_BANKA_KODU).getBtEditEventListener()?.BtExit()
            }
        }
    }

    /**
     * The stored flag is cleared first, so the selection is used only once. Leaving BELGE_NO
     * already enters a found document; BtnBelgeyeGirisClicked is then called again before both
     * item panels are opened and the list is unlocked.
     */
    override fun onResume() {
        super.onResume()

        if (KayitliVeriBool("LokalBelgeSecim")) {
            VeriKaydetBool(false, "LokalBelgeSecim")

            findViewById<BtEdit>(R.id.BELGE_NO).setText(KayitliVeriString("LokalBelgeSecimBelgeNo"))
            findViewById<BtEdit>(R.id.BELGE_NO).getBtEditEventListener()?.BtExit()
            BtnBelgeyeGirisClicked(findViewById(R.id.BtnBelgeyeGiris))
            findViewById<BtPanel>(R.id.PnlBilgi).btOpened = false
            findViewById<BtPanel>(R.id.PnlKalem).btOpened = false
            findViewById<BtPanel>(R.id.PnlKalem).Open(true)
            findViewById<BtPanel>(R.id.PnlKalemListe).btOpenable = true
            findViewById<BtPanel>(R.id.PnlKalemListe).Open()

            ToastMessage("Seçtiğiniz Belge Açıldı..")
        }
    }

    /**
     * True only when TBLMOBPARAM has a MOB_POS row for YAZDIR_TAMAMLA whose VALUE_TEXT is 'E'; any
     * other setting, or no row, gives false. It decides which completion buttons KalemListeYenile
     * shows and whether completion asks about printing.
     */
    internal fun yazdirTamamlama() : Boolean {
        var sqlQuery = BtQuery()
        sqlQuery.getSQL().setText("SELECT IFNULL(VALUE_TEXT,'H') AS VALUE_TEXT FROM TBLMOBPARAM WHERE MODUL = 'MOB_POS' AND VALUE_STR = 'YAZDIR_TAMAMLA' AND VALUE_TEXT = 'E'")
        sqlQuery.Open()
        if (sqlQuery.Found()) {
            val sonuc = sqlQuery.FieldByName("VALUE_TEXT").AsString() == "E"
            sqlQuery.Close()
            return sonuc
        } else {
            sqlQuery.Close()
            return false
        }
    }

    /**
     * For account types 8 and 11, the two amounts are kept equal by copying the edit just left
     * into the other one. For other types they are independent.
     */
    fun KK_CEKILEN_TUTARExit(view: View) {
        val belgeTipi = arrayListOf<Int>(8, 11)
        var hsp = GetBankaHesapTipi(findViewById<BtEdit>(R.id.KK_BANKA_KODU).GetAsString())
        if (hsp in belgeTipi) {
            if (view == findViewById<BtEdit>(R.id.KK_CEKILEN_TUTAR)) {
                findViewById<BtEdit>(R.id.KK_HAREKET_TUTAR).SetText(findViewById<BtEdit>(R.id.KK_CEKILEN_TUTAR).GetAsString())
            } else if (view == findViewById<BtEdit>(R.id.KK_HAREKET_TUTAR)) {
                findViewById<BtEdit>(R.id.KK_CEKILEN_TUTAR).SetText(findViewById<BtEdit>(R.id.KK_HAREKET_TUTAR).GetAsString())
            }
        }
    }

    /**
     * Reloads the document's rows into kalemVeriler, then sizes the list, shows the buttons for a
     * document with items, and reads aktarKnt and belgeToplam. Each item's operation text follows
     * the ISLEM_YERI combo now on screen, not the row. With "1", G reads "Tahsil" and others
     * "İade"; otherwise G reads "İade" and others "Ödeme".
     */
    fun KalemListeYenile() {
        kalemVeriler.clear() // Listedeki dataları temizler

        val query = BtQuery()
        query.getSQL().setText(
            "SELECT REC_NO, KK_BANKA_KODU, (SELECT BANKA_HESAP_ISIM FROM TBLBANKASB WHERE KK_BANKA_KODU = BANKA_HESAP_KODU) AS KK_BANKA_HESAP_ISIM, GCKOD, " +
                    "KK_KAYIT_TIPI, KK_CEKILEN_TUTAR, KK_HAREKET_TUTAR, KK_TAKSIT_SAYISI, IFNULL(KK_KART_TIPI, '') AS KK_KART_TIPI, IFNULL(FIRMA_KART_NO, '') AS FIRMA_KART_NO\n" +
                    ",CARI_KODU\n" +
                    ", CASE KK_KAYIT_TIPI \n" +
                    "   WHEN 'C' THEN (SELECT CARI_ADI FROM TBLCARISB WHERE TBLCARISB.CARI_KODU = TBLBANKAKKHR.CARI_KODU)\n" +
                    "   WHEN 'M' THEN (SELECT HESAP_ADI FROM TBLMUHSB WHERE HESAP_KODU = CARI_KODU)\n" +
                    "   END AS CARI_ADI\n" +
                    "FROM TBLBANKAKKHR " +
                    "WHERE BELGE_NO = " + findViewById<BtEdit>(R.id.BELGE_NO).SQLText()
        )
        query.Open()

        if (query.Found()) {
            query.First()
            for (i in 0..query.RecordCount() - 1) {
                val kalem = BanKrediKartKalem() // Gelen Veriler Listeye Aktarılır.
                kalem.recNo = query.FieldByName("REC_NO").AsString()
                kalem.bankaHesapKodu = query.FieldByName("KK_BANKA_KODU").AsString()
                kalem.bankaHesapIsim = query.FieldByName("KK_BANKA_HESAP_ISIM").AsString()
                kalem.gc = query.FieldByName("GCKOD").AsString()
                kalem.islem = (if (findViewById<BtComboBox>(R.id.ISLEM_YERI).BtDataText() == "1")  // Pos Kredi Kartı
                    if (kalem.gc == "G") "Tahsil" else "İade"
                else if (kalem.gc == "G") "İade" else "Ödeme")
                kalem.kayitTipi = query.FieldByName("KK_KAYIT_TIPI").AsString()
                kalem.cekilenTutar = query.FieldByName("KK_CEKILEN_TUTAR").AsFloat().toString()
                kalem.hareketTutar = query.FieldByName("KK_HAREKET_TUTAR").AsFloat().toString()
                kalem.taksit = query.FieldByName("KK_TAKSIT_SAYISI").AsInteger().toString()

                var str = ""
                if (findViewById<BtComboBox>(R.id.ISLEM_YERI).BtDataText() == "2") { // Firma Kredi Kartları
                    // FIRMA_KART_NO keeps card numbers as data values and holder names as display
                    // items at the same index, so the stored number is turned into its holder's
                    // name. An unknown number shows as empty.
                    val index = findViewById<BtComboBox>(R.id.FIRMA_KART_NO).ExItems().indexOfFirst { it == query.FieldByName("FIRMA_KART_NO").AsString() }
                    str = if (index != -1) findViewById<BtComboBox>(R.id.FIRMA_KART_NO).Items().get(index) else ""
                }
                kalem.firmaKK = str

                var kt = ""
                if (findViewById<BtComboBox>(R.id.ISLEM_YERI).BtDataText() == "1") { // Pos Kredi Kartı
                    // KK_KART_TIPI is stored 1-based against the combo's items, so a stored 1
                    // shows item 0. A stored 0 gives index -1 and throws.
                    kt = findViewById<BtComboBox>(R.id.KK_KART_TIPI).Items().get(query.FieldByName("KK_KART_TIPI").AsInteger() - 1)
                }
                kalem.kartTuru = kt

                kalem.cariKodu = query.FieldByName("CARI_KODU").AsString()
                kalem.cariAdi = query.FieldByName("CARI_ADI").AsString()
                kalemVeriler.add(kalem)
                query.Next()
            }
        }

        val params : LinearLayout.LayoutParams = findViewById<ListView>(R.id.lvBanKredi).layoutParams as LinearLayout.LayoutParams
        // The height follows the row count at 70 dp each, or 1 dp when there are no rows.
        params.height =  DpToPx(if (query.Found()) query.RecordCount() * 70f else 1f)
        findViewById<ListView>(R.id.lvBanKredi).layoutParams = params

        kalemAdapter = BanKrediKartKalemAdapter((getAppContext()) as Activity, kalemVeriler)
        findViewById<ListView>(R.id.lvBanKredi).setAdapter(kalemAdapter) // Liste Temizlenerek, Yeniden Doldurulur.

        // With items, the header is locked and cancel is offered. yazdirTamamlama then decides
        // between the combined print-and-complete button and separate complete and print buttons.
        // Without items, the header is unlocked and BtnFisTamamla is hidden, while the other
        // buttons keep their visibility.
        if (query.RecordCount() > 0) {
            findViewById<BtPanel>(R.id.PnlBilgi).BtPnlEnable(false) // Üst bilgi paneli kilitlenir.
            findViewById<Button>(R.id.BtnFisIptal).setVisibility(View.VISIBLE) // Fiş İptal Butonu

            if (yazdirTamamlama()) {
                findViewById<Button>(R.id.BtnFisYazdirTamamla).setVisibility(View.VISIBLE)
            } else {
                findViewById<Button>(R.id.BtnFisTamamla).setVisibility(View.VISIBLE)
                findViewById<Button>(R.id.BtnBankaYazdir).setVisibility(View.VISIBLE)
            }
        } else {
            findViewById<BtPanel>(R.id.PnlBilgi).BtPnlEnable(true) // Üst bilgi paneli açılır.
            findViewById<Button>(R.id.BtnFisTamamla).setVisibility(View.GONE)
        }

        query.Close()

        val query1 = BtQuery()
        // Reads the transfer mark of the first row found. Here the document number is quoted with
        // single quotes doubled, not passed through SQLText.
        query1.getSQL().setText("SELECT IFNULL(AKTAR_KONTROL,0) AS AKTAR_KONTROL FROM TBLBANKAKKHR WHERE BELGE_NO = '" + findViewById<BtEdit>(R.id.BELGE_NO).BtDataText().replace("'", "''") + "'")
        query1.Open()

        if (query1.Found()) {
            aktarKnt = query1.FieldByName("AKTAR_KONTROL").AsString() == "1"
        }
        query1.Close()
        // belgeToplam is the amount of the first row only, and it is refreshed only for a
        // transferred document.
        if (aktarKnt) {
            val query2 = BtQuery()
            query2.getSQL().setText("SELECT KK_CEKILEN_TUTAR  FROM TBLBANKAKKHR WHERE BELGE_NO = '" + findViewById<BtEdit>(R.id.BELGE_NO).BtDataText().replace("'", "''") + "'")
            query2.Open()
            if(query2.Found()){
                belgeToplam = query2.FieldByName("KK_CEKILEN_TUTAR").AsString()
            }
            query2.Close()
        }
    }

    /**
     * Runs the bank code exit first, unless the call comes from that edit, so BELGETIPI matches
     * the account. If the header passes its checks, GCKOD and the item fields are rebuilt for the
     * account type. Type 9 offers İade (G) and Ödeme (C) with a card list; types 8 and 11 offer
     * Tahsil (G) and İade (C); other types leave GCKOD empty. The panels are then opened, the list
     * refreshed and the header locked.
     */
    fun BtnBelgeyeGirisClicked(view: View) {
        if (view != findViewById<BtEdit>(R.id.KK_BANKA_KODU)) { // Banka kodu exit tetiklenmesin
            findViewById<BtEdit>(R.id.KK_BANKA_KODU).getBtEditEventListener()?.BtExit()
        }

        if (findViewById<BtPanel>(R.id.PnlBilgi).BtCheckUnBoundFields()) {
            findViewById<BtComboBox>(R.id.GCKOD).ClearItems() // Combo öğeleri temizlenir
            findViewById<BtComboBox>(R.id.GCKOD).ClearExItems()

            when (GetBankaHesapTipi(findViewById<BtEdit>(R.id.KK_BANKA_KODU).GetAsString())) {
                9 -> { // Firma Kredi Kartı
                    findViewById<BtComboBox>(R.id.GCKOD).InsertItem("İade", "G")
                    findViewById<BtComboBox>(R.id.GCKOD).InsertItem("Ödeme", "C")

                    findViewById<BtComboBox>(R.id.KK_KAYIT_TIPI).btVisible = true

                    findViewById<BtComboBox>(R.id.FIRMA_KART_NO).btVisible = true
                    findViewById<BtComboBox>(R.id.FIRMA_KART_NO).btCancellIsNull = true

                    findViewById<BtEdit>(R.id.KK_TAKSIT_SAYISI).setBtVisible(true)
                    findViewById<BtEdit>(R.id.KK_TAKSIT_SAYISI).setBtCancellIsNull(true)

                    findViewById<BtEdit>(R.id.TCMB_BANKA_KODU).setBtVisible(false)
                    findViewById<BtComboBox>(R.id.KK_KART_TIPI).btVisible = false
                    findViewById<BtEdit>(R.id.KK_SAHIBI).setBtVisible(false)
                    findViewById<BtEdit>(R.id.KK_SAHIBI).setBtCancellIsNull(false)
                    findViewById<BtComboBox>(R.id.KK_TAKSIT_SAYISI2).btVisible = false
                    findViewById<BtComboBox>(R.id.KK_TAKSIT_SAYISI2).btCancellIsNull = false
                    findViewById<BtEdit>(R.id.KK_HAREKET_TUTAR).setBtVisible(false)
                    findViewById<BtEdit>(R.id.KK_ISKONTO_TUTAR).setBtVisible(false)
                    findViewById<BtEdit>(R.id.KK_KOM_TUTAR).setBtVisible(false)

                    findViewById<BtComboBox>(R.id.FIRMA_KART_NO).ClearItems()
                    findViewById<BtComboBox>(R.id.FIRMA_KART_NO).ClearExItems()
                    // The empty first item makes selection 0 mean "no card".
                    findViewById<BtComboBox>(R.id.FIRMA_KART_NO).InsertItem("", "") // Boş Kayıt Atılır

                    val query = SQLQuery("SELECT * FROM TBLBANKAFIRMAKK " +
                            "WHERE BANKA_HESAP_KODU = " + findViewById<BtEdit>(R.id.KK_BANKA_KODU).SQLText() + " " +
                            "ORDER BY KART_SAHIBI") // Banka koduna ait tüm kredi kartları bulunur
                    if (query.Found()) {
                        query.First()
                        for (i in 1 .. query.RecordCount()) {
                            // Holder names are shown and card numbers kept as the values;
                            // KalemListeYenile relies on this pairing.
                            findViewById<BtComboBox>(R.id.FIRMA_KART_NO).InsertItem(query.FieldByName("KART_SAHIBI").AsString(), query.FieldByName("KART_NO").AsString())
                            query.Next()
                        }
                    }

                    findViewById<BtComboBox>(R.id.FIRMA_KART_NO).SetSelection(0)

                    findViewById<BtComboBox>(R.id.ISLEM_YERI).SetSelection("2") // Firma Kredi Kartı
                }
                8, 11 -> { // Pos Bankası Kredi Kartı
                    findViewById<BtComboBox>(R.id.GCKOD).InsertItem("Tahsil", "G")
                    findViewById<BtComboBox>(R.id.GCKOD).InsertItem("İade", "C")

                    findViewById<BtComboBox>(R.id.KK_KART_TIPI).btVisible = true
                    findViewById<BtEdit>(R.id.KK_SAHIBI).setBtVisible(true)
                    findViewById<BtEdit>(R.id.KK_SAHIBI).setBtCancellIsNull(true)
                    findViewById<BtComboBox>(R.id.KK_TAKSIT_SAYISI2).btVisible = true
                    findViewById<BtComboBox>(R.id.KK_TAKSIT_SAYISI2).btCancellIsNull = true
                    findViewById<BtComboBox>(R.id.KK_KAYIT_TIPI).btVisible = false

                    findViewById<BtComboBox>(R.id.FIRMA_KART_NO).btVisible = false
                    findViewById<BtComboBox>(R.id.FIRMA_KART_NO).btCancellIsNull = false

                    findViewById<BtEdit>(R.id.KK_TAKSIT_SAYISI).setBtVisible(false)
                    findViewById<BtEdit>(R.id.KK_TAKSIT_SAYISI).setBtCancellIsNull(false)
                    findViewById<BtEdit>(R.id.TCMB_BANKA_KODU).setBtVisible(bankaPrm.rec_KKART_TAHSILAT_TCMB_ISTENSIN)

                    findViewById<BtEdit>(R.id.KK_HAREKET_TUTAR).setBtVisible(bankaPrm.rec_KKART_ISKONTO_AKTIF)
                    findViewById<BtEdit>(R.id.KK_ISKONTO_TUTAR).setBtVisible(false)
                    findViewById<BtEdit>(R.id.KK_KOM_TUTAR).setBtVisible(false)

                    findViewById<BtComboBox>(R.id.ISLEM_YERI).SetSelection("1") // Pos Kredi Kartı
                }
            }

            // Index 0 is the first item inserted above: "İade" for type 9 and "Tahsil" for types 8
            // and 11.
            findViewById<BtComboBox>(R.id.GCKOD).SetSelection(0)

            findViewById<BtPanel>(R.id.PnlKalem).btOpenable = true
            findViewById<BtPanel>(R.id.PnlKalemListe).btOpenable = true

            findViewById<BtPanel>(R.id.PnlKalem).Open(true)
            findViewById<BtPanel>(R.id.PnlKalemListe).Open()

            findViewById<BtPanel>(R.id.PnlBilgi).Close()
            var params: LinearLayout.LayoutParams = findViewById<ListView>(R.id.lvBanKredi).layoutParams as LinearLayout.LayoutParams
            // The list spans the screen width less 4 dp.
            params.width = getScreenWidth() - DpToPx(4f)
            findViewById<ListView>(R.id.lvBanKredi).layoutParams = params

            ustBilgiKontrol = true
            // The refresh unlocks the header when the document has no rows, so the lock is applied
            // after it.
            KalemListeYenile()

            findViewById<BtPanel>(R.id.PnlBilgi).BtPnlEnable(false) // Panel kilitlenir
        }
    }

    /**
     * After the list check and a confirmation, fisTamamla marks the rows and an integrated
     * muhasebe fiş is transferred under a progress indicator. Then either the POS slip is
     * previewed and printing offered, or the balance is refreshed in the background and the
     * payment detail offered when discounts are active.
     */
    fun BtnFisTamamlaClicked(view: View) {
        val listviewCount = findViewById<ListView>(R.id.lvBanKredi).getCount()

        // The count comes from the adapter, so it reflects kalemVeriler as of the last refresh.
        if(listviewCount <= 0){
            ToastMessage("LÜTFEN İŞLEM GİRİNİZ!")
            return
        }

        Sor(null, "Belge Aktarılsın Mi?", null, object : BtMesEventListener {
            override fun BtMesEvetClick() {
                fisTamamla()

                // The muhasebe fiş is transferred only when muhasebe is integrated. ProgressStop
                // is called from the delayed print prompt and from fisTamamla's transfer watcher.
                if(muhPrm.rec_MUHASEBE_ENTEGRE_MI){
                    ProgressStart("Muhasebe Fişi Aktarım Aşamasında")

                    AktarimMuhFis(bankaPrm.rec_MUHASEBE_ISLEME_KART_DEF, "kk", findViewById<BtEdit>(R.id.BELGE_NO).getText().toString(), "", 1)
                }

                if(bankaPrm.rec_POSATLA){
                    posFisYazdirma()
                    // Without Bluetooth on and a paired device, only a notice is shown; the
                    // preview dialog from posFisYazdirma still appears.
                    if (!isPrinterConnected()) {
                        BtMes("Bilgi", ".::Dikkat::.\nEğer Ödeme İşlemini Bitirdiyseniz Fiş Yazdırabilirsiniz")
                    } else {
                        if(yazdirTamamlama()){
                            // The print prompt is posted 50 ms later; the receipt dialog shows once its balance is read.
                            // Declining both questions restarts the form through sinifYenile.
                            val newHandler = Handler()
                            newHandler.postDelayed(@SuppressLint("SetTextI18n")
                            object : Runnable {
                                override fun run() {
                                    ProgressStop()
                                    Sor("Onay","Seçtiğiniz Fişi Yazdırmak istiyor musunuz?",null,
                                        object : BtMesEventListener {
                                            override fun BtMesEvetClick() {
                                                yazdir()
                                            }

                                            override fun BtMesHayirClick() {
                                                Sor("Belge Yazdırılıyor...","Belgenizi yazdırmak istediğinizden \nEmin misiniz?",null,
                                                    object : BtMesEventListener {
                                                        override fun BtMesEvetClick() {
                                                            yazdir()
                                                        }

                                                        override fun BtMesHayirClick() {
                                                            sinifYenile()
                                                        }
                                                    })
                                            }
                                        })
                                }
                            },50)


                        }
                    }
                } else {
                    // The return value is not used here; the call refreshes carininBakiyesi, on a worker
                    // thread since it waits for the service.
                    Thread { cariBakiyeHesapla() }.start()

                    if(!bankaPrm.rec_POSATLA){
                        if(bankaPrm.rec_KKART_ISKONTO_AKTIF){
                            Sor(".::Uyarı::.", "Ödeme Detayını Yazdırmak \nİster Misiniz?",null, object :BtMesEventListener{
                                override fun BtMesEvetClick() {
                                    yazdirOdeme()
                                }
                            })
                        }
                    }
                }
            }
        })
    }


    /**
     * Deletes the document rows in TBLBANKAKKHR and its kk movements in the cari, muhasebe (only
     * when integrated) and bank tables. It then restarts the form for a new document.
     */
    fun BtnFisIptalClicked(view: View) {
        // Each deletion uses its own query and runs only when that query finds rows.
        Sor("Onay", "Belge Bilgileri Silinecek, \n Emin misiniz?",null, object : BtMesEventListener {
            override fun BtMesEvetClick() {
                var sqlQueryKK = BtQuery()
                sqlQueryKK.getSQL().setText(
                    "SELECT * FROM TBLBANKAKKHR WHERE BELGE_NO = " + findViewById<BtEdit>(R.id.BELGE_NO).SQLText()
                )
                sqlQueryKK.Open()

                if (sqlQueryKK.Found()) {
                    sqlQueryKK.Delete()
                }
                sqlQueryKK.Close()

                var sqlQueryCari = BtQuery()
                sqlQueryCari.getSQL().setText(
                    "SELECT * FROM TBLCARIHR WHERE BELGE_NO = " +
                        findViewById<BtEdit>(R.id.BELGE_NO).SQLText() + " AND MODUL_KOD = 'kk'"
                )
                sqlQueryCari.Open()

                if (sqlQueryCari.Found()) {
                    sqlQueryCari.Delete()
                }
                sqlQueryCari.Close()

                if (muhPrm.rec_MUHASEBE_ENTEGRE_MI) {
                    var sqlQueryMuh = BtQuery()
                    sqlQueryMuh.getSQL().setText(
                        "SELECT * FROM TBLMUHHR WHERE BELGENO = " + findViewById<BtEdit>(R.id.BELGE_NO).SQLText() + " AND MODUL_KOD = 'kk'"
                    )
                    sqlQueryMuh.Open()

                    if (sqlQueryMuh.Found()) {
                        sqlQueryMuh.Delete()
                    }
                    sqlQueryMuh.Close()
                }

                var sqlQueryBnk = BtQuery()
                sqlQueryBnk.getSQL().setText(
                    "SELECT * FROM TBLBANKHR WHERE BELGE_NO = " + findViewById<BtEdit>(R.id.BELGE_NO).SQLText() + " AND MODUL_KOD = 'kk'"
                )
                sqlQueryBnk.Open()

                if (sqlQueryBnk.Found()) {
                    sqlQueryBnk.Delete()
                }
                sqlQueryBnk.Close()

                // The screen restarts as a new activity, so onCreate generates a fresh document
                // number.
                var intent = Intent(getAppContext(), BanKrediKart::class.java)

                finish()
                startActivity(intent)
            }
        })
    }

    /**
     * Follows the same completion flow as BtnFisTamamlaClicked. KalemListeYenile shows this button
     * instead of that one when yazdirTamamlama is true.
     */
    fun BtnFisYazdirTamamlaClicked(view: View) {
        val listviewCount = findViewById<ListView>(R.id.lvBanKredi).getCount()

        if(listviewCount <= 0){
            ToastMessage("LÜTFEN İŞLEM GİRİNİZ!")
            return
        }

        Sor(null, "Belge Aktarılsın Mi?", null, object : BtMesEventListener {
            override fun BtMesEvetClick() {
                fisTamamla()

                if (muhPrm.rec_MUHASEBE_ENTEGRE_MI) {
                    ProgressStart("Muhasebe Fişi Aktarım Aşamasında")

                    AktarimMuhFis(bankaPrm.rec_MUHASEBE_ISLEME_KART_DEF, "kk", findViewById<BtEdit>(R.id.BELGE_NO).getText().toString(), "", 1)
                }

                if(bankaPrm.rec_POSATLA){
                    posFisYazdirma()
                    if(!isPrinterConnected()){
                        BtMes("Bilgi", ".::Dikkat::.\nEğer Ödeme İşlemini Bitirdiyseniz Fiş Yazdırabilirsiniz")
                    } else {
                        if(yazdirTamamlama()){
                            val newHandler = Handler()
                            newHandler.postDelayed(@SuppressLint("SetTextI18n")
                            object : Runnable {
                                override fun run() {
                                    ProgressStop()
                                    Sor("Onay","Seçtiğiniz Fişi Yazdırmak istiyor musunuz?",null,
                                        object : BtMesEventListener {
                                            override fun BtMesEvetClick() {
                                                yazdir()
                                            }

                                            override fun BtMesHayirClick() {
                                                var s : String = ""
                                                s += "Belgenizi yazdırmak istediğinizden \nEmin misiniz?"
                                                Sor("Belge Yazdırılıyor...",s, null,
                                                    object : BtMesEventListener {
                                                        override fun BtMesEvetClick() {
                                                            yazdir()
                                                        }

                                                        override fun BtMesHayirClick() {
                                                            sinifYenile()
                                                        }
                                                    })
                                            }
                                        })
                                }
                            },50)
                        }
                    }
                } else {
                    Thread { cariBakiyeHesapla() }.start()

                    if(!bankaPrm.rec_POSATLA){
                        if(bankaPrm.rec_KKART_ISKONTO_AKTIF){
                            Sor(".::Uyarı::.", "Ödeme Detayını Yazdırmak \nİster Misiniz?",null, object :BtMesEventListener{
                                override fun BtMesEvetClick() {
                                    yazdirOdeme()
                                }
                            })
                        }
                    }
                }
            }
        })
    }

    /**
     * Prints without completing: no rows are marked and nothing is transferred. With POSATLA, the
     * print question is asked as soon as a printer is paired, without checking yazdirTamamlama.
     */
    fun BtnBankaYazdirClicked(view: View) {
        val listviewCount = findViewById<ListView>(R.id.lvBanKredi).getCount()

        if(listviewCount <= 0){
            ToastMessage("LÜTFEN İŞLEM GİRİNİZ!")
            return
        }

        Sor(null, "Belge Yazdırılsın Mi?", null, object : BtMesEventListener {
            override fun BtMesEvetClick() {
                if (bankaPrm.rec_POSATLA) {
                    posFisYazdirma()
                    if (!isPrinterConnected()) {
                        BtMes("Bilgi", ".::Dikkat::.\nEğer Ödeme İşlemini Bitirdiyseniz Fiş Yazdırabilirsiniz")
                    } else {
                        val newHandler = Handler()
                        newHandler.postDelayed(@SuppressLint("SetTextI18n")
                        object : Runnable {
                            override fun run() {
                                ProgressStop()
                                Sor("Onay","Seçtiğiniz Fişi Yazdırmak istiyor musunuz?",null,
                                    object : BtMesEventListener {
                                        override fun BtMesEvetClick() {
                                            yazdir()
                                        }

                                        override fun BtMesHayirClick() {
                                            Sor("Belge Yazdırılıyor...","Belgenizi yazdırmak istediğinizden \nEmin misiniz?",null,
                                                object : BtMesEventListener {
                                                    override fun BtMesEvetClick() {
                                                        yazdir()
                                                    }

                                                    override fun BtMesHayirClick() {
                                                        sinifYenile()
                                                    }
                                                })
                                        }
                                    })
                            }
                        },50)
                    }
                } else {
                    Thread { cariBakiyeHesapla() }.start()

                    if (!bankaPrm.rec_POSATLA) {
                        if (bankaPrm.rec_KKART_ISKONTO_AKTIF) {
                            Sor(".::Uyarı::.", "Ödeme Detayını Yazdırmak \nİster Misiniz?",null, object :BtMesEventListener{
                                override fun BtMesEvetClick() {
                                    yazdirOdeme()
                                }
                            })
                        }
                    }
                }
            }
        })
    }

    /**
     * The risk and balance updates use kalemVeriler and aktarKnt from the last KalemListeYenile,
     * so they run before the rows get AKTAR_KONTROL 1.
     */
    fun fisTamamla() {
        if(!(findViewById<ListView>(R.id.lvBanKredi).getCount() > 0)) {
            ToastMessage("LÜTFEN İŞLEM GİRİNİZ!")
            return
        }

        cariRiskLimitDegistir()
        cariBakiyeDegistir()

        var query = BtQuery()
        query.getSQL().setText("SELECT * FROM TBLBANKAKKHR WHERE BELGE_NO = " + findViewById<BtEdit>(R.id.BELGE_NO).SQLText())
        query.Open()

        // Post updates the current row only, so each line is marked in turn.
        for (i in 0 until query.RecordCount()) {
            query.Write(i); query.Edit()
            query.FieldByName("AKTAR_KONTROL").setAsFloat(1.0)
            query.Post()
        }
        query.Close()

        // The slip's bank rows go with it; the bank sender multiplies by MIKTAR, so 0 becomes 1.
        query = BtQuery()
        query.getSQL().setText("SELECT * FROM TBLBANKHR WHERE BELGE_NO = " + findViewById<BtEdit>(R.id.BELGE_NO).SQLText() + " AND MODUL_KOD = 'kk'")
        query.Open()
        for (i in 0 until query.RecordCount()) {
            query.Write(i); query.Edit()
            query.FieldByName("AKTAR_KONTROL").setAsFloat(1.0)
            if (query.FieldByName("MIKTAR").AsFloat() == 0.0) query.FieldByName("MIKTAR").setAsFloat(1.0)
            query.Post()
        }
        query.Close()

        // With online transfer off, the marked rows wait for a later transfer. With it on, a
        // failed connection check also leaves them marked.
        if (!getAppInfo().getUserSettings().getOnlineAktarimVarmi()) {
            runOnUiThread {
                ToastMessage("Belge aktarım için hazır.")
            }
        } else {
            if (!BaglantiKontrol2()) {
                runOnUiThread {
                    ToastMessage("Offline Durumda Belgeler Aktarılamaz.\n Lütfen Daha Sonra Güncelleme Butonuna Basınız...")
                }
            } else {
                // The flag is cleared before BelgeleriAktar and then polled every 50 ms on a
                // background thread, which stops the progress once the transfer has set
                // AnlıkAktarım back to true.
                VeriKaydetBool(false, "AnlıkAktarım")

                BelgeleriAktar()
                Thread {
                    while (!KayitliVeriBool("AnlıkAktarım")) Thread.sleep(50)

                    runOnUiThread {
                        ProgressStop()
                    }
                }.start()
            }
        }
    }

    /**
     * Runs only when the branch has DETAYLI_CARI_RISK_TAKIBI set to 'E'. Each item moves its
     * cari's KALAN_LIMIT by its amount: a G item of 150.0 runs KALAN_LIMIT + 150.0, and any other
     * item subtracts. Every item is applied, whether or not the document was applied before.
     */
    fun cariRiskLimitDegistir(){
        var query = BtQuery()
        query.getSQL().setText(
            "SELECT VALUE_STR FROM ATBLPROGPRMS WHERE PARAM LIKE '%DETAYLI_CARI_RISK_TAKIBI%' AND VALUE_STR = 'E' AND SUBE_KODU = "+getAppInfo().getAppSube_Kodu()
        )
        query.Open()
        if(query.Found()){
            for (i in 0 until kalemVeriler.size){
                var query = BtQuery()
                val borcAlacak : String =if(kalemVeriler.get(i).gc == "G") " + " else " - "
                query.getSQL().setText("UPDATE ZZ_PRG_VIEWMOBCARIRISKLERI SET KALAN_LIMIT = KALAN_LIMIT $borcAlacak " + kalemVeriler.get(i).cekilenTutar +
                        " WHERE CARI_KODU = '" + kalemVeriler.get(i).cariKodu.replace("'", "''")+"'")
                query.Open()
            }
        }
    }


    /**
     * Applies each item to the local balance table. A "G" item lowers BAKIYE and any other item
     * raises it. If the document was already transferred, only the change since then is applied:
     * each item against its own amount, which is the one applied then, as a save clears AKTAR_KONTROL.
     */
    fun cariBakiyeDegistir(){
        for (i in 0 until kalemVeriler.size) {
            var query: BtQuery
            var str: String
            if (kalemVeriler.get(i).gc == "G") {
                str = " - "
            } else {
                str = " + "
            }
            // aktarKnt and the item amounts were loaded by KalemListeYenile before fisTamamla set
            // AKTAR_KONTROL to 1. They therefore describe the document as it was before this
            // completion.
            if(aktarKnt){ // Belge Aktarılmış  Eski Borç Çıkılacak
                query = BtQuery()
                query.getSQL().setText(
                    "UPDATE ZZ_MOBCARIBAKIYE " +
                            "SET BAKIYE = BAKIYE " + str + " (" + kalemVeriler.get(i).cekilenTutar + " - " + kalemVeriler.get(i).cekilenTutar + ") " +
                            "WHERE CARI_KODU = '" + kalemVeriler.get(i).cariKodu.replace("'", "''") + "'"
                )
                query.Open()
            } else { // Belge Aktarılmamış Borç  Çıkılacak
                // For a document not yet transferred, a G item of 250.0 runs BAKIYE - 250.0 and
                // any other item BAKIYE + 250.0.
                query = BtQuery()
                query.getSQL().setText(
                    "UPDATE ZZ_MOBCARIBAKIYE " +
                            "SET BAKIYE = BAKIYE " + str + " " + kalemVeriler.get(i).cekilenTutar + " " +
                            "WHERE CARI_KODU = '" + kalemVeriler.get(i).cariKodu.replace("'", "''") + "'"
                )
                query.Open()
            }
        }
    }

    /**
     * A call with an empty list returns before posFisDialog is cleared, so a later yazdir still
     * finds any earlier preview.
     */
    fun posFisYazdirma() {
        if(!(findViewById<ListView>(R.id.lvBanKredi).getCount() > 0)) {
            ToastMessage("LÜTFEN İŞLEM GİRİNİZ!")
            return
        }

        // Shows a receipt preview that cannot be cancelled with back or an outside tap. Closing
        // and printing are handled by the two listener classes.
        // The receipt text waits for the service's balance, so it is built on a worker thread and
        // the dialog is shown back on the UI thread; until then yazdir has no slip to print.
        posFisDialog = null
        Thread {
        // YaziciDizayn receives the receipt text together with the form's child views and panels.
        // Building the text blocks on cariBakiyeHesapla.
        var yaziciDizayn = YaziciDizayn(yaziciString(), getChildsForm(getCl()), getPnlList())
        runOnUiThread {
        val builder = AlertDialog.Builder((getAppContext()))
        val viewInflated = ((getAppContext()) as Activity).getLayoutInflater().inflate(R.layout.yazici_dizayn, null)
        val alertDialog = builder.create()
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        alertDialog.setView(viewInflated)
        alertDialog.getWindow()!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        alertDialog.setCancelable(false)

        // Removing the key listener makes the preview text read-only.
        viewInflated.findViewById<BtEdit>(R.id.edtYazici).setText(yaziciDizayn)
        viewInflated.findViewById<BtEdit>(R.id.edtYazici).setKeyListener(null)

        // Both listeners receive the dialog, and the print listener also receives the receipt
        // text.
        viewInflated.findViewById<Button>(R.id.BtnKapat).setOnClickListener(BanKrediKartPosFisKapatClickListener(this, alertDialog))
        viewInflated.findViewById<Button>(R.id.BtnYazdir).setOnClickListener(BanKrediKartPosFisYazdirClickListener(this, alertDialog, yaziciDizayn))
        viewInflated.findViewById<Button>(R.id.BtnPDF).setVisibility(View.GONE)
        viewInflated.findViewById<Button>(R.id.BtnPaylas).setVisibility(View.GONE)

        alertDialog.show()
        // The field is set only after show, so yazdir finds a dialog that is already on screen.
        posFisDialog = alertDialog

        viewInflated.findViewById<BtEdit>(R.id.edtYazici).setTextSize(10f)
        }
        }.start()
    }

    /**
     * The slip posFisYazdirma showed last; yazdir prints it through that dialog's print button.
     */
    private var posFisDialog: AlertDialog? = null

    fun yazdir() {
        // The slip may still be waiting for its balance; it is printed once it is shown.
        Thread {
        // A dialog left from an earlier preview also counts, until posFisYazdirma clears the
        // field. performClick runs the print listener with that dialog's receipt text.
        while (posFisDialog == null) Thread.sleep(50)
        runOnUiThread { posFisDialog?.findViewById<Button>(R.id.BtnYazdir)?.performClick() }
        }.start()
    }

    /**
     * The payment detail is the slip preview itself, with its own print button.
     */
    fun yazdirOdeme() = posFisYazdirma()

    /**
     * A printer can be reached when Bluetooth is on and a device is paired, as the print buttons
     * check before they list the devices.
     */
    fun isPrinterConnected(): Boolean {
        // The adapter is null on devices without Bluetooth. Only pairing is checked; no connection
        // is opened here.
        val adapter = BluetoothAdapter.getDefaultAdapter() ?: return false
        return adapter.isEnabled && adapter.getBondedDevices().size > 0
    }

    /**
     * Builds the receipt text: firm header, document details, one block per item with the shared
     * balance, and signature lines. It reads four branch parameters through one reused query and
     * calls cariBakiyeHesapla, which waits on a service, so it has to run off the UI thread.
     */
    fun yaziciString():String {
        val format = SimpleDateFormat("dd/MM/yyyy HH:mm:ss")
        val calendar: Calendar = Calendar.getInstance()
        val date: Date = calendar.getTime()
        val stringDate = format.format(date)

        var query = BtQuery()
        query.getSQL().setText("SELECT VALUE_STR FROM ATBLPROGPRMS WHERE PARAM = 'FIRMA_TICARI_UNVAN' AND SUBE_KODU = " + getAppInfo().getAppSube_Kodu())
        query.Open()
        val firmaAdi = query.FieldByName("VALUE_STR").AsString()

        query.getSQL().setText("SELECT VALUE_STR FROM ATBLPROGPRMS WHERE PARAM = 'FIRMA_WEB_SITESI' AND SUBE_KODU = " + getAppInfo().getAppSube_Kodu() + " ")
        query.Open()
        val firmaWeb = query.FieldByName("VALUE_STR").AsString()

        query.getSQL().setText("SELECT VALUE_STR FROM ATBLPROGPRMS WHERE PARAM = 'FIRMA_TELEFON' AND SUBE_KODU = " + getAppInfo().getAppSube_Kodu())
        query.Open()
        val firmaTelefon = query.FieldByName("VALUE_STR").AsString()

        query.getSQL().setText("SELECT VALUE_TEXT FROM ATBLPROGPRMS WHERE PARAM = 'FIRMA_ADRES' AND SUBE_KODU = " + getAppInfo().getAppSube_Kodu())
        query.Open()
        val firmaAdres = query.FieldByName("VALUE_TEXT").AsString()

        val bkyBilgi = cariBakiyeHesapla()
        var str = ""

        str += " ---------KREDİ KARTI TAHSILAT MAKBUZU--------\n"
        str += "  ".plus(SonunaEkle(firmaAdi, 42, ' ')).plus("\n")

        // Adres 42 karakterlik satırlara bölünür
        if (firmaAdres.length < 42) {
            // An address shorter than 42 characters is printed whole, without the two-space indent
            // of the longer lines.
            str += firmaAdres.substring(0, firmaAdres.length) + "\n"
        } else {
            str += "  " + firmaAdres.substring(0, 42) + "\n"
            if (firmaAdres.length > 42) {
                // A 100-character address prints characters 0–42 above, and then this loop runs
                // for i = 0 and 1, printing 42–84 and 84–100. An 84-character address runs the
                // loop once, for 42–84.
                for (i in 0..(firmaAdres.length - 1) / 42 - 1) {
                    str += "  " + firmaAdres.substring((i + 1) * 42, minOf((i + 2) * 42, firmaAdres.length)) + "\n"
                }
            }
        }
        // The web address is padded on the right to 21 characters, followed by "TEL: " and the
        // phone padded on the left to 16.
        str += "  ".plus(SonunaEkle(firmaWeb, 21, ' '))+ "TEL: "+ BasinaEkle(firmaTelefon, 16, ' ') + "\n"
        str += " -------------- BELGE BİLGİLERİ -------------- \n"
        str += "  Belge Numarası : " + findViewById<BtEdit>(R.id.BELGE_NO).getText() + "\n"
        str += "  Banka İsim     : " + findViewById<BtEdit>(R.id.BANKA_HESAPISIM).getText() + "\n"

        str += "  TARIH          : " +  stringDate+ "\n\n"
        str += " ------------- MÜŞTERİ BİLGİLERİ ------------- \n"

        for (i in 0 until kalemVeriler.size){
            str += "  Cari Kodu   :"+ BasinaEkle(kalemVeriler.get(i).cariKodu, 26, ' ') + "\n"
            str += "  Cari Adı    :"+ BasinaEkle(kalemVeriler.get(i).cariAdi, 26, ' ') + "\n"
            str += "  İşlem Adı   :"+ BasinaEkle(kalemVeriler.get(i).islem, 26, ' ') + "\n"
            // The amount is rounded to two places with a comma, so 1234.5 prints as "1234,50",
            // right-aligned in 23 characters.
            val tutar =  BigDecimal(kalemVeriler.get(i).cekilenTutar).setScale(2, RoundingMode.HALF_UP).toString().replace(".", ",")
            str += "  Tutar       :"+BasinaEkle(tutar, 23, ' ') + " TL" + "\n"
            str += "  ¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯\n"
            // Every item block repeats the same balance, the one for the first item's account.
            str += "  Müşteri Bakiye :" + BasinaEkle(bkyBilgi, 20, ' ') + " TL"
            // The amount in words is padded to 66 characters and split into two 33-character
            // lines; any text beyond 66 characters is not printed.
            val bkyHarf : String = SonunaEkle(SayiyiYaziyaCevir(bkyBilgi), 66, ' ')
            str += "\n  Yalnız:" + bkyHarf.substring(0, 33) + "\n" +
                    "          " + bkyHarf.substring(33, 66) + "\n"
            str += "  ¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯\n"
        }
        str += "  TESLIM EDEN                TESLIM ALAN  \n"
        // The plasiyer name and the user name are printed 28 spaces in, under "TESLIM ALAN".
        str += "                            ".plus(
            findViewById<BtEdit>(R.id.PLASIYER_ADI).BtDataText()
        ) + "\n\n"
        str += "                            "+ getAppInfo().getAppUserName() + "\n"              //Kullanıcı AdSoyad
        str += "     IMZA                       IMZA\n\n\n\n"

        return str
    }


    /**
     * The restart is posted to the UI thread, so callers on any thread can use it.
     */
    fun sinifYenile() {
        runOnUiThread {
            val intent = Intent(getAppContext(), BanKrediKart::class.java)
            finish()
            startActivity(intent)
        }
    }

    /**
     * Computes the balance printed on the receipt, using the first list item's account and the
     * slip's total for it. kalemVeriler must not be empty, so every caller checks the list count first.
     */
    fun cariBakiyeHesapla(): String {
        var query = BtQuery()
        var yaziciBky = ""
        // The local balance is read for the account of item 0.
        query.getSQL().setText("SELECT BAKIYE FROM ZZ_MOBCARIBAKIYE WHERE CARI_KODU = '"+kalemVeriler.get(0).cariKodu.replace("'", "''")+"'")
        query.Open()
        // the slip's total for that account: its items, "G" lowering the balance and the others raising it (as in cariBakiyeDegistir)
        val fisTutar = kalemVeriler.filter { it.cariKodu == kalemVeriler.get(0).cariKodu }.fold(BigDecimal.ZERO) { t, k -> if (k.gc == "G") t.add(k.cekilenTutar.toBigDecimal()) else t.subtract(k.cekilenTutar.toBigDecimal()) }

        if(query.Found()){
            // For a transferred document, the total applied at the last completion is added back
            // before the current total is taken off. No item has been saved since (a save clears
            // AKTAR_KONTROL), so the two are the same and BAKIYE prints as it is.
            if(aktarKnt){ //Belge Aktarıldı
                val str1 = "bakiye1" + query.FieldByName("BAKIYE").AsString() + " " + belgeToplam
                println(str1)
                val bakiye : BigDecimal = BigDecimal(query.FieldByName("BAKIYE").AsString())
                val cekilen : BigDecimal = fisTutar
                val toplam : BigDecimal = fisTutar
                println()
                // For example, BAKIYE 1000.00 with a slip total of 250.00 gives 1000.00 + 250.00 -
                // 250.00 = 1000.00.
                val str2 = bakiye.setScale(2, RoundingMode.HALF_UP).add(toplam.setScale(2, RoundingMode.HALF_UP)).subtract(cekilen.setScale(2, RoundingMode.HALF_UP)).toPlainString()
                yaziciBky = BtFloatToStrOnd(str2)
                carininBakiyesi = yaziciBky
            }else{
                val str1 = "bakiye12" + query.FieldByName("BAKIYE").AsString()
                println(str1)
                val bakiye : BigDecimal = BigDecimal(query.FieldByName("BAKIYE").AsString())
                // For a document not yet transferred, a G item of 250.00 against BAKIYE 1000.00
                // prints 750.00, and a single non-G item of 100.00 prints 1100.00.
                val str2 = bakiye.setScale(2, RoundingMode.HALF_UP).subtract(fisTutar.setScale(2, RoundingMode.HALF_UP)).toPlainString()
                yaziciBky = BtFloatToStrOnd(str2)
                carininBakiyesi = yaziciBky
            }
        }

        // If the web-service function returns a row, its BAKIYE minus the slip's total
        // replaces the local figure in the return value. carininBakiyesi keeps the local result.
        var sqlQueryDetails = BtQuery()
        // The query runs through the web service and Open returns before the answer arrives, so
        // getServiceCheck is polled every 50 ms, blocking the calling thread.
        sqlQueryDetails.setBtUseWebServis(true)
        sqlQueryDetails.getSQL().setText("SELECT * FROM dbo.PrgFn_MOBCARIFISYAZDIR(" + GetCariRecID(kalemVeriler.get(0).cariKodu) + ")")
        sqlQueryDetails.Open()

        while (!sqlQueryDetails.getServiceCheck()) Thread.sleep(50)

        if(sqlQueryDetails.Found()){
            // For example, a service BAKIYE of 1000.00 with a slip total of 250.00 returns 750.00.
            // Without a service row, the local result is returned, or an empty string when there
            // was no local row either.
            val bakiye : BigDecimal = BigDecimal(sqlQueryDetails.FieldByName("BAKIYE").AsString())
            val str2 = bakiye.setScale(2, RoundingMode.HALF_UP).subtract(fisTutar.setScale(2, RoundingMode.HALF_UP)).toPlainString()
            yaziciBky = BtFloatToStrOnd(str2)
        }

        return yaziciBky
    }
}
