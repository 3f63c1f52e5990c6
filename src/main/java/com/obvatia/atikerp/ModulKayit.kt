/*
 * Runs a mobile entry screen for module posting documents in three panels: PnlBilgi holds the
 * document header, PnlKalem holds one line, and PnlToplam shows the totals. onCreate reads the
 * module and accounting parameters, proposes a document number, and wires every listener.
 * BtnBelgeyeGiris then moves from the header to line entry. Each saved line goes to
 * TBLMODULKAYITHR, and type "C" lines also go to TBLCARIHR, while the number counters in TBLNUMMAS
 * and TBLOTONUM advance only when the proposed numbers were kept. KalemListeYenile rebuilds the
 * line list and totals after every change. The completion and cancel buttons act on the whole
 * document and then restart the screen.
 */
package com.obvatia.atikerp

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.LinearLayout
import com.obvatia.BitekTools.BtAltForm
import com.obvatia.atikerp.Libs.TCariHR
import com.obvatia.atikerp.Libs.TModKayitParam
import com.obvatia.atikerp.Libs.TMuhEntParam
import com.obvatia.atikerp.Libs.DoCariRehber
import com.obvatia.atikerp.Libs.DoBankaRehber
import com.obvatia.atikerp.Libs.DoKasaRehber
import com.obvatia.atikerp.Libs.DoMuhRehber
import com.obvatia.atikerp.Libs.DoStokRehber
import com.obvatia.atikerp.Libs.GetCariRecID
import com.obvatia.atikerp.Libs.CariHrIsle
import com.obvatia.atikerp.Libs.ModulParamOku
import com.obvatia.atikerp.Libs.MuhEntParamOku
import com.obvatia.atikerp.adapters.ModulKayitKalem
import com.obvatia.atikerp.adapters.ModulKayitKalemAdapter
import com.obvatia.bitekmobil.BitekBtEventListener
import com.obvatia.bitekmobil.BtCheckEventListener
import com.obvatia.bitekmobil.BtComboBoxEventListener
import com.obvatia.bitekmobil.BtEditEventListener
import com.obvatia.bitekmobil.BtMesEventListener
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.GirisBilgi
import com.obvatia.bitekmobil.BtMes
import com.obvatia.bitekmobil.Sor
import com.obvatia.bitekmobil.ExecuteSQL
import com.obvatia.bitekmobil.BtPanelToFields
import com.obvatia.bitekmobil.BtFieldsToPanel
import com.obvatia.bitekmobil.DpToPx
import com.obvatia.bitekmobil.GetMonthFirstDiff
import com.obvatia.bitekmobil.appInfo
import com.obvatia.bitekmobil.appContext
import com.obvatia.bitekmobil.BasinaEkle
import com.obvatia.bitekmobil.GetString
import com.obvatia.bitekmobil.AradakileriGetir
import kotlinx.android.synthetic.main.activity_modul_kayit.*

import java.math.RoundingMode
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar

/**
 * Holds the parameter records, the proposed numbers and the loaded lines, all shared by the
 * listeners set up in onCreate and by the button handlers below.
 */
class ModulKayit : BtAltForm() {


    /**
     * Filled by ModulParamOku in onCreate before any visibility, numbering or type list reads it.
     */
    var modKayitPrm = TModKayitParam()
    /**
     * Filled by MuhEntParamOku in onCreate; only rec_MUHASEBE_ENTEGRE_MI is read here, to show the
     * auxiliary account fields.
     */
    var muhPrm = TMuhEntParam()
    var KalemAdapter : ModulKayitKalemAdapter? = null
    /**
     * The document number proposed at startup. Saving compares BELGE_NO against it and writes the
     * counter only on a match, so a number typed by hand never moves the series.
     */
    var defBelgeNo: String = ""
    /**
     * Counter part of the proposed voucher number, without the user id prefix. It stays empty
     * until KAYIT_EVRAKNO is left blank and a number is proposed.
     */
    var defEvrakNo: String = ""

    /**
     * Rows of the currently loaded document. KalemListeYenile clears and refills this list, and an
     * empty list unlocks the header panel and blocks completion.
     */
    var KalemVeriler = ArrayList<ModulKayitKalem>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_modul_kayit)

        lblBilgi.text = GirisBilgi()
        title = "Modül Kayıtları"
        setCl(clModulKayit)
        ModulParamOku(modKayitPrm)
        MuhEntParamOku(muhPrm)
        ModulDoldur()

        // Each optional field is shown only when its parameter asks for it. Where a hidden combo
        // also has its items cleared, it offers no value to the panel.
        KAYIT_KDV_DAHILMI.btVisible = modKayitPrm.REC_KDV_UYGULAMASI
        if (!modKayitPrm.REC_KDV_UYGULAMASI) {
            KAYIT_KDV_DAHILMI.ClearExItems()
            KAYIT_KDV_DAHILMI.ClearItems()
        }
        KAYIT_KDV_ORANI.btVisible = modKayitPrm.REC_KDV_UYGULAMASI
        KAYIT_KDV_TUTARI.btVisible = modKayitPrm.REC_KDV_UYGULAMASI
        ChkKDVli.btVisible = modKayitPrm.REC_KDV_UYGULAMASI
        KAYIT_MIKTAR.btVisible = modKayitPrm.REC_MIKTAR_SORULSUN
        REFERANS_TIPI.btVisible = modKayitPrm.REC_REFERANS_SORULSUN
        REFERANS_KODU.btVisible = modKayitPrm.REC_REFERANS_SORULSUN
        VALOR_TARIHI.btVisible = modKayitPrm.REC_VALOR_SORULSUN
        PLASIYER_KODU.btVisible = modKayitPrm.REC_PLASIYER_SORULSUN_MU
        PLASIYER_ADI.btVisible = modKayitPrm.REC_PLASIYER_SORULSUN_MU
        KAYIT_BELGE_TURU.btVisible = modKayitPrm.REC_MODUL_BELGE_TURU_SOR
        if (!modKayitPrm.REC_MODUL_BELGE_TURU_SOR) {
            KAYIT_BELGE_TURU.ClearItems()
            KAYIT_ODEME_SEKLI.ClearItems()
        }
        KAYIT_BELGE_TURU_DIGER.btVisible = modKayitPrm.REC_MODUL_BELGE_TURU_SOR
        KAYIT_ODEME_SEKLI.btVisible = modKayitPrm.REC_MODUL_BELGE_TURU_SOR
        // Both conditions must hold: accounting integration is on and the module asks for the
        // auxiliary account.
        YARDIMCI_HESAP_KODU.btVisible = muhPrm.rec_MUHASEBE_ENTEGRE_MI && modKayitPrm.REC_STOK_YARDIMCI_MODUL_HESAP_SOR
        YARDIMCI_HESAP_ADI.btVisible = muhPrm.rec_MUHASEBE_ENTEGRE_MI && modKayitPrm.REC_STOK_YARDIMCI_MODUL_HESAP_SOR

        // Formats a two-digit year, the first part of the document series built below.
        val timeFormatter = SimpleDateFormat("yy")
        val cal = Calendar.getInstance()

        // Belge serisi: yıl + ay harfi + "MKMOB" + 3 haneli kullanıcı no
        var belgeSeri = timeFormatter.format(cal.time) + GetMonthFirstDiff(cal.get(Calendar.MONTH))[0] + "MKMOB"+BasinaEkle(appInfo.appUserID.toString(),3,'0')
        // MAS_SONNO holds the full last document number of this series, because the save step
        // writes BELGE_NO.BtDataText() into it.
        val query = BtQuery()
        query.SQL.text = "SELECT MAS_SONNO FROM TBLNUMMAS WHERE MAS_MODUL = 'MK' AND MAS_SERI = '" + belgeSeri + "'"
        query.Open()
        if (query.Found()) {
            if (query.FieldByName("MAS_SONNO").AsString().length > 0)
                // GetString is given the series length as start and 4 as count, which matches the
                // four-character counter after the series. That counter is parsed, incremented by
                // one and passed through BasinaEkle with width 4 and '0'. For example, a stored
                // series + "0041" gives series + "0042". A parseInt failure on non-numeric text is
                // not caught.
                BELGE_NO.SetText(belgeSeri + BasinaEkle((Integer.parseInt(GetString(query.FieldByName("MAS_SONNO").AsString(), belgeSeri.length, 4)) + 1).toString(), 4, '0'))
            else  BELGE_NO.SetText(belgeSeri+"0001")
        }
        else BELGE_NO.SetText(belgeSeri+"0001")

        // Stored after the proposal is set, so the save step can tell whether the user kept it.
        defBelgeNo = BELGE_NO.GetAsString()
        query.Close()

        TARIH.setDateWithType(0)


        // Lookup of earlier documents of this branch whose BELGE_SUBELI is null or 'H'. The CASE
        // picks the name column from the table matching KAYIT_TIPI. Each line row is listed
        // separately, so a document with several lines appears several times.
        BtnBELGE_NORehber.setBtSQL("SELECT BELGE_NO,TARIH ,CASE TBLMODULKAYITHR.KAYIT_TIPI " +
                "WHEN 'C' THEN (SELECT CARI_ADI FROM TBLCARISB  WHERE CARI_KODU = TBLMODULKAYITHR.KAYIT_KOD) " +
                "WHEN 'B' THEN (SELECT BANKA_HESAP_ISIM FROM TBLBANKASB  WHERE BANKA_HESAP_KODU = TBLMODULKAYITHR.KAYIT_KOD) " +
                "WHEN 'M' THEN (SELECT HESAP_ADI FROM TBLMUHSB  WHERE HESAP_KODU = TBLMODULKAYITHR.KAYIT_KOD) " +
                "WHEN 'G' THEN (SELECT HESAP_ADI FROM TBLMUHSB  WHERE HESAP_KODU = TBLMODULKAYITHR.KAYIT_KOD) " +
                "WHEN 'K' THEN (SELECT KASA_TANIMI FROM TBLKASASB  WHERE KASA_KODU = TBLMODULKAYITHR.KAYIT_KOD) " +
                "WHEN 'S' THEN (SELECT STOK_ADI FROM TBLSTOKSB  WHERE STOK_KODU = TBLMODULKAYITHR.KAYIT_KOD) " +
                "ELSE '' END AS KAYIT_ISIM FROM TBLMODULKAYITHR WHERE SUBE_KODU=" + appInfo.appSube_Kodu.toString() + " AND IFNULL(BELGE_SUBELI,'H')='H' ORDER BY BELGE_NO")
        BtnBELGE_NORehber.btMasterFields = "BELGE_NO"
        BtnBELGE_NORehber.btRun = true


       // Leaving the type combo clears the code, name, depot and voucher fields, so a code chosen
       // for one type is never kept under another.
       KAYIT_TIPI.setBtComboBoxEventListener(object : BtComboBoxEventListener {
            override fun BtExit() {
                KAYIT_KOD.Clear()
                KAYIT_ISIM.Clear()
                DEPO_KODU.Clear()
                DEPO_ADI.Clear()
                KAYIT_EVRAKNO.Clear()
            }

            override fun BtAfterChange() {
                var kayitTipi = KAYIT_TIPI
                // A depot applies only to stock lines ("S"), so its field and lookup are enabled
                // just for that type.
                BtnDEPO_KODURehber.btEnabled = (kayitTipi.BtDataText()=="S")
                DEPO_KODU.btEnable = (kayitTipi.BtDataText()=="S")
                DEPO_ADI.btEnable = (kayitTipi.BtDataText()=="S")
                BtnKAYIT_KODRehber.btEnabled = kayitTipi.NotIsNull()
                // Each type sets its labels and points BtnKAYIT_KODRehber at the matching lookup.
                // "G" and "M" both use the accounting lookup; an empty type only resets the
                // labels.
                when (kayitTipi.BtDataText()) {
                    "" -> {
                        KAYIT_KOD_L.text = "Kod"
                        KAYIT_ISIM_L.text = "İsim"
                    }
                    "G" -> {
                        KAYIT_KOD_L.text = "Gider Kod"
                        KAYIT_ISIM_L.text = "Gider İsim"
                        DoMuhRehber(BtnKAYIT_KODRehber,true)
                    }
                    "M" -> {
                        KAYIT_KOD_L.text = "Muhasebe Kod"
                        KAYIT_ISIM_L.text = "Muhasebe İsim"
                        DoMuhRehber(BtnKAYIT_KODRehber,true)
                    }
                    "C" -> {
                        KAYIT_KOD_L.text = "Cari Kod"
                        KAYIT_ISIM_L.text = "Cari İsim"
                        DoCariRehber(BtnKAYIT_KODRehber,true)
                    }
                    "B" -> {
                        KAYIT_KOD_L.text = "Banka Kod"
                        KAYIT_ISIM_L.text = "Banka İsim"
                        DoBankaRehber(BtnKAYIT_KODRehber,true)
                    }
                    "K" -> {
                        KAYIT_KOD_L.text = "Kasa Kod"
                        KAYIT_ISIM_L.text = "Kasa İsim"
                        DoKasaRehber(BtnKAYIT_KODRehber,true)
                    }
                    "S" -> {
                        KAYIT_KOD_L.text = "Stok Kod"
                        KAYIT_ISIM_L.text = "Stok İsim"
                        DoStokRehber(BtnKAYIT_KODRehber,true)
                        // The depot lookup is rebuilt for the current branch each time "S" is
                        // selected.
                        BtnDEPO_KODURehber.btSQL = "SELECT DEPO_KODU, DEPO_ADI  FROM TBLSTOKDEPOSB WHERE SUBE_KODU = ${appInfo.appSube_Kodu}  ORDER BY DEPO_KODU"
                        BtnDEPO_KODURehber.btMasterFields = "DEPO_KODU;DEPO_ADI"
                    }
                }



            }
        })


        // Toggling stock transfer rebuilds the type list: only "S" when checked, the full list
        // otherwise.
        STOK_VIRMAN.setBtCheckEventListener(object : BtCheckEventListener{
            override fun BtCheckChange(isChecked: Boolean) {
                ModulDoldur()
            }
        })

        // Leaving the document number clears the line panel and reloads the list, so typing an
        // existing number shows its lines and totals.
        BELGE_NO.setBtEditEventListener(object: BtEditEventListener{
            override fun BtBeforeExit() {
                PnlKalem.BtClearValues()
                KalemListeYenile()
            }
        })

        KAYIT_EVRAKNO.setBtEditEventListener(object: BtEditEventListener{
            override fun BtBeforeExit() {
                // A number is proposed only when the field is empty, so a number the user typed is
                // kept. The counter row is keyed by the user id, giving each user a separate
                // series.
                if (KAYIT_EVRAKNO.IsNull()){
                    val query = BtQuery()
                    query.SQL.text = "SELECT * FROM TBLOTONUM WHERE TABLE_FIELD_NAME = 'TBLMODULKAYITHR_EVRAK_NOMOB" + appInfo.appUserID + "'"
                    query.Open()
                    if (query.Found()) {
                        if (query.FieldByName("SON_NUM").AsString().length > 0){
                            // The proposal is the user id followed by the counter plus one, padded
                            // to 4. For example, user 7 with SON_NUM "12" gives "70013" and
                            // defEvrakNo "0013". Only the counter part goes into defEvrakNo,
                            // because that is what SON_NUM stores.
                            KAYIT_EVRAKNO.SetText(appInfo.appUserID.toString() +
                                    BasinaEkle((Integer.parseInt(query.FieldByName("SON_NUM").AsString()) + 1).toString(), 4, '0'))
                            defEvrakNo = BasinaEkle((Integer.parseInt(query.FieldByName("SON_NUM").AsString()) + 1).toString(), 4, '0')}
                        else{
                            KAYIT_EVRAKNO.SetText(appInfo.appUserID.toString() + "0001")
                            defEvrakNo ="0001"}
                    }
                    else {
                        KAYIT_EVRAKNO.SetText(appInfo.appUserID.toString() + "0001")
                        defEvrakNo="0001"}
                }
            }
        })

        YEVMIYE_ACIKLAMA.setBtEditEventListener(object : BtEditEventListener{

            override fun BtExit() {
                // Copies the journal description into the line description only when it is
                // non-empty, replacing whatever the line held.
                if (YEVMIYE_ACIKLAMA.NotIsNull()) KAYIT_ACIKLAMA.SetText(YEVMIYE_ACIKLAMA.GetAsString())

            }
        })

        BtnBelgeyeGiris.setBitekBtEventListener(object: BitekBtEventListener{
            override fun BtBeforeClick() {
                // Line entry opens only after the header passes BtCheckUnBoundFields. The header
                // is then closed so it cannot change while lines are entered.
                if (PnlBilgi.BtCheckUnBoundFields()){
                    PnlKalem.btOpenable=true
                    PnlToplam.btOpenable=true
                    PnlKalem.Open()
                    PnlToplam.Open()

                    PnlBilgi.Close()

                    val query = BtQuery()
                    // Takes the REC_NO of any one existing line of this document, if there is one,
                    // into BELGESB_RECNO. For a new number nothing is found and the field keeps
                    // its value.
                    query.SQL.text = "SELECT REC_NO FROM TBLMODULKAYITHR WHERE BELGE_NO=" + BELGE_NO.SQLText()+" LIMIT 1"
                    query.Open()
                    if(query.Found()){
                        BELGESB_RECNO.SetText(query.FieldByName("REC_NO").AsInteger().toString())
                    }
                    KalemListeYenile()
                }
            }

        })

        BtnKayit.setBitekBtEventListener(object : BitekBtEventListener {
            override fun BtBeforePost() {
                // Both header and line must pass their checks. A REC_NO matching an existing row
                // edits that row, and any other value inserts a new one.
                if (PnlBilgi.BtCheckUnBoundFields() && PnlKalem.BtCheckUnBoundFields()) {
                    val query = BtQuery()
                    query.SQL.text = "SELECT * FROM TBLMODULKAYITHR WHERE REC_NO=" + REC_NO.SQLText()
                    query.Open()
                    if (query.Found()) {
                        query.Edit()
                    } else {
                        query.Insert()
                    }
                    
                    BtPanelToFields(PnlBilgi, query)
                    BtPanelToFields(PnlKalem, query)
                    // Set after the panels are copied, so the branch always comes from the app and
                    // not from a panel field.
                    query.FieldByName("SUBE_KODU").setAsInteger(appInfo.appSube_Kodu)

                    // The amount goes to one side only: "B" fills KAYIT_BORC, "A" fills
                    // KAYIT_ALACAK, and the other side gets 0. For example, 150 with "A" stores
                    // debit 0 and credit 150. Any other value stores 0 on both sides.
                    query.FieldByName("KAYIT_BORC").setAsFloat(if(KAYIT_BA.BtDataText()=="B") KAYIT_TUTAR.GetAsFloat() else 0.0)
                    query.FieldByName("KAYIT_ALACAK").setAsFloat(if(KAYIT_BA.BtDataText()=="A") KAYIT_TUTAR.GetAsFloat()else 0.0)

                    query.Post()

                    // Only cari ("C") lines also write a ledger row through CariHrIsle. The other
                    // types are stored in TBLMODULKAYITHR alone.
                    when(KAYIT_TIPI.BtDataText()){

                        "C"->{
                            val hr = TCariHR()
                            hr.cari_Kod = KAYIT_KOD.GetAsString()
                            hr.belge_No = BELGE_NO.GetAsString()
                            hr.belge_Tipi = "mdk"
                            hr.takip_Tarihi = TARIH.GetAsString()
                            hr.evrak_No = KAYIT_EVRAKNO.GetAsString()
                            if (PLASIYER_KODU.btVisible) hr.PLASIYERKODU=PLASIYER_KODU.GetAsString()
                            hr.modul_Kod = "MK"
                            hr.CMBKKOD = ""
                            // KAYIT_BA is required (BtCancellIsNull), so [0] exists.
                            hr.borcAlacak = KAYIT_BA.BtDataText()[0]
                            hr.tutar = KAYIT_TUTAR.GetAsFloat()
                            if(KAYIT_MIKTAR.btVisible) hr.GCMIK = KAYIT_MIKTAR.GetAsFloat()
                            // Read after query.Post(), so the ledger row is linked to the module
                            // row just written. This step must therefore stay after the post.
                            hr.MODUL_RECNO = query.btTableIdentity
                            hr.MODUL_TBL = "TBLMODULKAYITHR"
                            hr.kayit_Aciklama = KAYIT_ACIKLAMA.GetAsString()
                            hr.CARIHR_RECNO = GetCariRecID(KAYIT_KOD.GetAsString())
                            hr.cariYevmiye_Aciklama = YEVMIYE_ACIKLAMA.GetAsString()
                            hr.kayitSubeKodu = appInfo.appSube_Kodu
                            CariHrIsle(hr)
                        }

                    }
                    query.Close()

                    // The voucher counter moves only when the saved number is exactly the proposed
                    // one. In the example above, "70013" writes SON_NUM "0013", and a hand-typed
                    // number leaves the counter alone. If no counter row exists, one is created.
                    if (KAYIT_EVRAKNO.GetAsString()==appInfo.appUserID.toString() + defEvrakNo) {
                        val query = BtQuery()
                        query.SQL.text = "SELECT * FROM TBLOTONUM WHERE TABLE_FIELD_NAME = 'TBLMODULKAYITHR_EVRAK_NOMOB" + appInfo.appUserID + "'"
                        query.Open()
                        if (query.Found()) {
                            query.Edit()
                            query.FieldByName("SON_NUM").setAsString(defEvrakNo)
                            query.Post()
                        }else{
                            query.Insert()
                            query.FieldByName("TABLE_FIELD_NAME").setAsString("TBLMODULKAYITHR_EVRAK_NOMOB"+appInfo.appUserID)
                            query.FieldByName("SON_NUM").setAsString(defEvrakNo)
                            query.Post()
                            BtMes(".::Bilgi::.","Numaratöre uygun \nYeni Seri Açıldı")
                        }
                        query.Close()
                    }

                    // Every line of one document carries the same BELGE_NO and defBelgeNo is not
                    // advanced. Each save of the document therefore writes the same value again,
                    // and the series moves once per document.
                    if (BELGE_NO.GetAsString() == defBelgeNo) {
                    val query2 = BtQuery()
                    // The lookup accepts MAS_MODUL in either case, while a newly inserted row uses
                    // "MK", the value read in onCreate.
                    query2.SQL.text = "SELECT * FROM TBLNUMMAS WHERE (MAS_MODUL = 'MK' OR MAS_MODUL = 'mk') AND MAS_SERI = '" + belgeSeri + "'"
                    query2.Open()
                    if (query2.Found()) {
                        query2.Edit()
                        query2.FieldByName("MAS_SONNO").setAsString(BELGE_NO.BtDataText())
                        query2.Post()
                    }else{
                        query2.Insert()
                        query2.FieldByName("MAS_MODUL").setAsString("MK")
                        query2.FieldByName("MAS_SERI").setAsString(belgeSeri)
                        query2.FieldByName("MAS_SONNO").setAsString(BELGE_NO.BtDataText())
                        query2.Post()
                        BtMes(".::Bilgi::.","Belge Numaratörü İçin\n Yeni Seri Açıldı")
                    }
                    query2.Close()
                    }
                    // Clears the line panel and reloads the list, so the saved line and the new
                    // totals appear at once.
                    BtBeforeNewRec()
                }

            }

            override fun BtBeforeDelete() {
                // Nothing happens without a REC_NO or when no row has it. The linked TBLCARIHR
                // rows are deleted first, while REC_NO still identifies them, and then the module
                // row.
                if (REC_NO.NotIsNull()) {
                    val query = BtQuery()

                    query.SQL.text = "SELECT * FROM TBLMODULKAYITHR WHERE REC_NO=" + REC_NO.SQLText()
                    query.Open()
                    if (query.Found()) {
                        ExecuteSQL("DELETE FROM TBLCARIHR WHERE MODUL_RECNO=" + REC_NO.SQLText() + " AND MODUL_TBL='TBLMODULKAYITHR'")
                        query.Delete()

                        BtBeforeNewRec()
                    }
                }
            }

            // Shared by save, delete and new record: it empties the line panel and refreshes list
            // and totals.
            override fun BtBeforeNewRec() {
                PnlKalem.BtClearValues()
                KalemListeYenile()
            }

        })

        // A long press loads the pressed line into PnlKalem by its recNo, so a later save edits
        // that row. Returning true marks the press as handled.
        lvModulKayit.setOnItemLongClickListener (object : AdapterView.OnItemLongClickListener {
            override fun onItemLongClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long): Boolean {
                val query=BtQuery()
                query.SQL.text = "SELECT * FROM TBLMODULKAYITHR WHERE REC_NO=" + KalemVeriler[position].recNo
                query.Open()
                PnlKalem.BtClearValues()
                if(query.Found()){
                    BtFieldsToPanel (PnlKalem,query)
                }
                return true
            }

        })

        // Runs the type handler once by hand, so the labels and lookups match the type ModulDoldur
        // selected before the listener existed.
        KAYIT_TIPI.getBtComboBoxEventListener()?.BtAfterChange()



    }

    /**
     * Completion needs at least one line and equal debit and credit totals. It then asks for
     * confirmation, and Yes sets AKTAR_KONTROL=1 on the document's module and ledger rows. Either
     * answer starts a fresh ModulKayit and finishes this one, so the screen reopens with new
     * proposed numbers.
     */
    fun BtnFisTamamlaClicked(view: View){
        if (KalemVeriler.isEmpty()) {
            BtMes("Kaydedilecek kalem bulunamadı!")
            return
        }
        var query=BtQuery()
        query.SQL.text = "SELECT SUM(KAYIT_BORC) AS SUM_BORC,SUM(KAYIT_ALACAK) AS SUM_ALACAK FROM TBLMODULKAYITHR WHERE BELGE_NO=" + BELGE_NO.SQLText()
        query.Open()
        if(query.Found()){
            // Totals must match at the cents. For example, 0.1 + 0.2 debit against 0.3 credit
            // passes, but totals that differ at the cents stop completion.
            if(query.FieldByName("SUM_BORC").AsFloat().toBigDecimal().setScale(2, RoundingMode.HALF_UP).compareTo(query.FieldByName("SUM_ALACAK").AsFloat().toBigDecimal().setScale(2, RoundingMode.HALF_UP))!=0)
            {
                BtMes("Toplam borç ile toplam alacak arasında fark olamaz!")
                return
            }
        }


        Sor(null,"Kayıtlar aktarım için onaylansın mı?",null,object : BtMesEventListener{
            override fun BtMesEvetClick() {
                ExecuteSQL("UPDATE TBLMODULKAYITHR SET AKTAR_KONTROL=1 WHERE BELGE_NO=" + BELGE_NO.SQLText())
                ExecuteSQL("UPDATE TBLCARIHR SET AKTAR_KONTROL=1 WHERE BELGE_NO=" + BELGE_NO.SQLText())

                val intent = Intent(appContext, ModulKayit::class.java)
                startActivity(intent)
                finish()
            }

            override fun BtMesHayirClick(){
                val intent = Intent(appContext, ModulKayit::class.java)
                startActivity(intent)
                finish()
            }

        })
    }

    /**
     * Sends the new-document button through the same completion path: the balance check, the
     * confirmation and the restart that yields an empty document.
     */
    fun BtnFisYeniClicked (view: View){
        val view = findViewById<Button>(R.id.BtnFisYeni)
        BtnFisTamamlaClicked(view)
    }

    /**
     * Restarts the screen whether or not the user confirms the deletion.
     */
    fun BtnFisIptalClicked(view: View){
        Sor(null,"Kayıtlar silinsin mi?",null,object : BtMesEventListener{
            override fun BtMesEvetClick() {
                // Deletes every TBLMODULKAYITHR row of this document and its linked ledger rows.
                // Both answers restart the screen.
                ExecuteSQL("DELETE FROM TBLCARIHR WHERE MODUL_TBL='TBLMODULKAYITHR' AND MODUL_RECNO IN (SELECT REC_NO FROM TBLMODULKAYITHR WHERE BELGE_NO=" + BELGE_NO.SQLText() + ")")
                ExecuteSQL("DELETE FROM TBLMODULKAYITHR WHERE BELGE_NO=" + BELGE_NO.SQLText())
                val intent = Intent(appContext, ModulKayit::class.java)
                startActivity(intent)
                finish()
            }

            override fun BtMesHayirClick(){
                val intent = Intent(appContext, ModulKayit::class.java)
                startActivity(intent)
                finish()
            }
        })
    }

    fun ModulDoldur(){
        // Rebuilds the combo from the parameter text between '(' and ')'. Each type is added only
        // if its letter is there, in the order C, M, S, B, K, G. The default selection is "S" in
        // transfer mode and "C" otherwise.
        KAYIT_TIPI.ClearItems()
        var modulist = AradakileriGetir(modKayitPrm.REC_KAYIT_ACIKISLEMLER,'(',')')
        if (STOK_VIRMAN.isChecked) {
            if(modulist.contains("S")) KAYIT_TIPI.InsertItem("S=Stok")
            KAYIT_TIPI.BtComboData("S")
        } else {
            if(modulist.contains("C")) KAYIT_TIPI.InsertItem("C=Cari")
            if(modulist.contains("M")) KAYIT_TIPI.InsertItem("M=Muhasebe")
            if(modulist.contains("S")) KAYIT_TIPI.InsertItem("S=Stok")
            if(modulist.contains("B")) KAYIT_TIPI.InsertItem("B=Banka")
            if(modulist.contains("K")) KAYIT_TIPI.InsertItem("K=Kasa")
            if(modulist.contains("G")) KAYIT_TIPI.InsertItem("G=Gider")
            KAYIT_TIPI.BtComboData("C")
        }

    }

    fun KalemListeYenile() {
        // Returns before clearing when no number is set, so the list and totals already shown stay
        // as they were.
        if(BELGE_NO.IsNull()) return
        KalemVeriler.clear()
        val query = BtQuery()
        // Returns one row per line of this branch and document, with the name taken from the table
        // for its type and a display module label for the adapter.
        query.SQL.text = "SELECT CASE TBLMODULKAYITHR.KAYIT_TIPI " +
                "WHEN 'C' THEN (SELECT CARI_ADI FROM TBLCARISB  WHERE CARI_KODU = TBLMODULKAYITHR.KAYIT_KOD) " +
                " WHEN 'B' THEN (SELECT BANKA_HESAP_ISIM FROM TBLBANKASB  WHERE BANKA_HESAP_KODU = TBLMODULKAYITHR.KAYIT_KOD)" +
                " WHEN 'M' THEN (SELECT HESAP_ADI FROM TBLMUHSB  WHERE HESAP_KODU = TBLMODULKAYITHR.KAYIT_KOD)" +
                " WHEN 'G' THEN (SELECT HESAP_ADI FROM TBLMUHSB  WHERE HESAP_KODU = TBLMODULKAYITHR.KAYIT_KOD)" +
                " WHEN 'K' THEN (SELECT KASA_TANIMI FROM TBLKASASB  WHERE KASA_KODU = TBLMODULKAYITHR.KAYIT_KOD)" +
                " WHEN 'S' THEN (SELECT STOK_ADI FROM TBLSTOKSB  WHERE STOK_KODU = TBLMODULKAYITHR.KAYIT_KOD)" +
                " ELSE '' END AS KAYIT_ISIM " +
                ",CASE TBLMODULKAYITHR.KAYIT_TIPI " +
                " WHEN 'C' THEN  'Cari'" +
                " WHEN 'B' THEN  'Banka'" +
                " WHEN 'M' THEN\t'Muhasebe'" +
                " WHEN 'G' THEN\t'Gider'" +
                " WHEN 'K' THEN  'Kasa'" +
                " WHEN 'S' THEN  'Stok'" +
                " ELSE ''  " +
                " END AS MODUL " +
                ",KAYIT_BA,REC_NO,KAYIT_TUTAR " +
                "FROM TBLMODULKAYITHR WHERE SUBE_KODU=" + appInfo.appSube_Kodu.toString() + " AND BELGE_NO=" + BELGE_NO.SQLText()
        query.Open()

        if (query.Found()) {
            query.First()
            // Walks RecordCount rows from First, calling Next after each, and turns each row into
            // a ModulKayitKalem.
            for (i in 0 until query.RecordCount()) {
                val kalem = ModulKayitKalem()
                kalem.modul = query.FieldByName("MODUL").AsString()
                kalem.borcAlacak = query.FieldByName("KAYIT_BA").AsString()
                kalem.isim = query.FieldByName("KAYIT_ISIM").AsString()
                kalem.tutar = query.FieldByName("KAYIT_TUTAR").AsFloat()
                kalem.recNo = query.FieldByName("REC_NO").AsInteger()
                KalemVeriler.add(kalem)
                query.Next()
            }

        }
        query.Close()
        // A new adapter is built on every refresh over the same cleared and refilled list.
        KalemAdapter = ModulKayitKalemAdapter(this, KalemVeriler)
        lvModulKayit.setAdapter(KalemAdapter)

        val layoutParams = lvModulKayit.getLayoutParams() as LinearLayout.LayoutParams
        // The list is sized to show every row at 70 dp each, for example 3 lines give 210 dp
        // before DpToPx. An empty list gets 1 dp.
        layoutParams.height = DpToPx((if (KalemVeriler.isEmpty()) 1.0f else KalemVeriler.size * 70.0f))

        lvModulKayit.setLayoutParams(layoutParams)


        val query1 = BtQuery()
        var toplamborc: Double
        var toplamAlacak: Double

        // Totals cover every row with this BELGE_NO. FARK is the absolute difference, for example
        // debit 500 and credit 350 give 150.
        query1.SQL.text = "SELECT SUM(KAYIT_BORC) AS BORC,SUM(KAYIT_ALACAK) AS ALACAK FROM TBLMODULKAYITHR WHERE BELGE_NO=" + BELGE_NO.SQLText()
        query1.Open()
        if (query1.Found()){
            toplamborc=query1.FieldByName("BORC").AsFloat()
            toplamAlacak=query1.FieldByName("ALACAK").AsFloat()

            TOPLAM_BORC.SetText(toplamborc.toString())
            TOPLAM_ALACAK.SetText(toplamAlacak.toString())
            FARK.SetText((kotlin.math.abs(TOPLAM_BORC.GetAsFloat() - TOPLAM_ALACAK.GetAsFloat())).toString())

        }

        query1.Close()
        // The header can be edited only while the document has no lines, so the number, date and
        // options cannot change under lines already saved.
        PnlBilgi.BtPnlEnable((KalemVeriler.size == 0))

    }

}
