/*
 * Handles the new-record, before-post and before-delete events of the BankaIslemHR screen it is
 * given, and reads every value straight from that screen's views by id. On post it checks both
 * panels and moves the EVRAK_NO counter in TBLOTONUM and the BELGE_NO counter in TBLNUMMAS. It
 * then writes the line into TBLBANKHR and mirrors it as a bank, cari, kasa or muhasebe entry,
 * chosen by the operation's module code and linked back through the saved row's identity. Last, it
 * adjusts the cari remaining limit and clears the line panel for the next entry. Deletion only
 * opens the matching row; the delete itself waits for confirmation.
 */
package com.obvatia.atikerp

import com.obvatia.BitekTools.BtComboBox
import com.obvatia.BitekTools.BtEdit
import com.obvatia.BitekTools.BtPanel
import com.obvatia.atikerp.Libs.BankaHrIsle
import com.obvatia.atikerp.Libs.GetBankaIslemAciklama
import com.obvatia.atikerp.Libs.CariHrIsle
import com.obvatia.atikerp.Libs.GetCariRecID
import com.obvatia.atikerp.Libs.GetKasaIslemAciklama
import com.obvatia.atikerp.Libs.KasaHrIsle
import com.obvatia.atikerp.Libs.MuhHrIsle
import com.obvatia.atikerp.Libs.TBankaHr
import com.obvatia.atikerp.Libs.TCariHR
import com.obvatia.atikerp.Libs.TKasaHR
import com.obvatia.atikerp.Libs.TMuhHr
import com.obvatia.bitekmobil.BitekBtEventListener
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.BtMes
import com.obvatia.bitekmobil.BtPanelToFields
import com.obvatia.bitekmobil.Sor
import com.obvatia.bitekmobil.appInfo

/**
 * The screen is held for its whole life and used for every field read and write, and belgeSeri
 * picks the TBLNUMMAS series row that BtBeforePost reads and advances.
 */
class BankaIslemHRBtListener(val bankaIslem: BankaIslemHR, val belgeSeri: String) : BitekBtEventListener {

    /**
     * Prepares the screen for a new line: the document type becomes selectable again and the line
     * panel starts empty.
     */
    override fun BtBeforeNewRec() {
        bankaIslem.findViewById<BtComboBox>(R.id.BELGE_TIPI).isEnabled = true
        //Dikkat:: Kalemi Temizliyor
        bankaIslem.findViewById<BtPanel>(R.id.PnlKalem).BtClearValues()
        // Runs after the panel is cleared, so whatever the type change handler sets on the line
        // panel is not wiped by the clear.
        bankaIslem.BELGE_TIPIChange()
    }

    /**
     * Does the whole save in one pass. If either panel fails its unbound-field check, nothing
     * below runs: no counter moves, no row is written, and the line panel keeps its values.
     */
    override fun BtBeforePost() {
        // Focus is dropped and the EVRAK_NO exit handler is called before any value is read, so
        // the checks and the SQL below see what that handler leaves in the fields.
        bankaIslem.findViewById<BtPanel>(R.id.PnlKalem).ClearFocus()
        bankaIslem.findViewById<BtEdit>(R.id.EVRAK_NO).btEditEventListener?.BtExit()
        if ((bankaIslem.findViewById<BtPanel>(R.id.PnlBilgi)).BtCheckUnBoundFields() && (bankaIslem.findViewById<BtPanel>(R.id.PnlKalem)).BtCheckUnBoundFields()) {
            // The journal text is rebuilt on every save from the current fields, for example
            // EVRAK_NO "A12", operation text "Havale" and name "Merkez" give "A12 Nl.Havale
            // Merkez". The cari and muhasebe branches later copy this field as is.
            bankaIslem.findViewById<BtEdit>(R.id.YEVMIYE_ACIKLAMA).SetText(bankaIslem.findViewById<BtEdit>(R.id.EVRAK_NO).GetAsString() + " Nl." + bankaIslem.GetIslemAciklama() + " " + bankaIslem.findViewById<BtEdit>(R.id.CMBK_ISIM).GetAsString())
            // Only a number still equal to the generated one (user ID followed by defEvrakNo)
            // moves the per-user counter. For example, with user ID 7 and defEvrakNo "15" it must
            // read "715", and an edited number leaves the counter untouched.
            if (bankaIslem.findViewById<BtEdit>(R.id.EVRAK_NO).GetAsString() == appInfo.appUserID.toString() + bankaIslem.defEvrakNo) {
                //Bankahr evrakNo numaratörünü artır
                var QryTmpNumarator = BtQuery()
                // The counter row is keyed per user by appending the user ID to a fixed prefix.
                // The ID is quoted with doubled apostrophes so it stays inside the SQL string
                // literal.
                QryTmpNumarator.SQL.setText("SELECT * FROM TBLOTONUM WHERE TABLE_FIELD_NAME = 'TBLBANKHR_EVRAK_NOMOB" + appInfo.getAppUserID().toString().replace("'", "''") + "'")
                QryTmpNumarator.Open()
                if (QryTmpNumarator.Found()) {
                    QryTmpNumarator.Edit()
                    QryTmpNumarator.FieldByName("SON_NUM").setAsString(bankaIslem.defEvrakNo)
                    QryTmpNumarator.Post()
                } else {
                    // No row exists yet for this user, so one is created with the same key built
                    // without escaping. It starts at the current defEvrakNo, and the user is told
                    // a new series was opened.
                    QryTmpNumarator.Insert()
                    QryTmpNumarator.FieldByName("TABLE_FIELD_NAME").setAsString("TBLBANKHR_EVRAK_NOMOB" + appInfo.getAppUserID())
                    QryTmpNumarator.FieldByName("SON_NUM").setAsString(bankaIslem.defEvrakNo)
                    QryTmpNumarator.Post()
                    BtMes(".::Bilgi::.", "Numaratöre uygun \nYeni Seri Açıldı")
                }
                QryTmpNumarator.Close()
            }

            //BankaHr Numara seri numaratörünü artır
            var QryTmpNumarator = BtQuery()
            // The module code is matched in both letter cases, and belgeSeri is escaped the same
            // way as the user ID above.
            QryTmpNumarator.SQL.setText("SELECT * FROM TBLNUMMAS WHERE (MAS_MODUL = 'BN' OR MAS_MODUL = 'bn') AND MAS_SERI = '" + belgeSeri.replace("'", "''") + "'")
            QryTmpNumarator.Open()
            if (QryTmpNumarator.Found()) {
                // Like the per-user counter, this one only moves while BELGE_NO is still the
                // generated number, so saving into an older document never sets it back.
                if (bankaIslem.findViewById<BtEdit>(R.id.BELGE_NO).GetAsString() == bankaIslem.defBelgeNo) {
                    QryTmpNumarator.Edit()
                    QryTmpNumarator.FieldByName("MAS_SONNO").setAsString(bankaIslem.findViewById<BtEdit>(R.id.BELGE_NO).BtDataText())
                    QryTmpNumarator.Post()
                }
            } else {
                // A missing series row is created under the upper-case code "BN" and seeded with
                // the current BELGE_NO, whether or not that number was generated.
                QryTmpNumarator.Insert()
                QryTmpNumarator.FieldByName("MAS_MODUL").setAsString("BN")
                QryTmpNumarator.FieldByName("MAS_SERI").setAsString(belgeSeri)
                QryTmpNumarator.FieldByName("MAS_SONNO").setAsString(bankaIslem.findViewById<BtEdit>(R.id.BELGE_NO).BtDataText())
                QryTmpNumarator.Post()
                BtMes(".::Bilgi::.", "Belge Numaratörü İçin\n Yeni Seri Açıldı")
            }
            QryTmpNumarator.Close()


            var QryTmpBankaModuleHr = BtQuery()
            // The document's rows are selected for this branch only. A positive KAYIT_NO narrows
            // the query to that one row so it can be edited.
            QryTmpBankaModuleHr.SQL.setText("SELECT * FROM TBLBANKHR WHERE SUBE_KODU = " + appInfo.getAppSube_Kodu() + " AND BELGE_NO = " + bankaIslem.findViewById<BtEdit>(R.id.BELGE_NO).SQLText())
            if (bankaIslem.findViewById<BtEdit>(R.id.KAYIT_NO).GetAsInteger() > 0)
                QryTmpBankaModuleHr.SQL.Add(" AND REC_NO = " + bankaIslem.findViewById<BtEdit>(R.id.KAYIT_NO).SQLText())
            QryTmpBankaModuleHr.Open()
            // The same KAYIT_NO test chooses the mode: a value above zero edits the row just
            // selected, and zero or less appends a new row to the opened query.
            if (bankaIslem.findViewById<BtEdit>(R.id.KAYIT_NO).GetAsInteger() > 0)
                QryTmpBankaModuleHr.Edit()
            else
                QryTmpBankaModuleHr.Insert()
            val PnlBilgi = bankaIslem.findViewById<BtPanel>(R.id.PnlBilgi)
            // Both panels are copied into the one row, information panel first and line panel
            // second.
            BtPanelToFields(PnlBilgi, QryTmpBankaModuleHr)
            val PnlKalem = bankaIslem.findViewById<BtPanel>(R.id.PnlKalem)
            BtPanelToFields(PnlKalem, QryTmpBankaModuleHr)
            // The flag is set to 1 after the panel copy, so it holds even when a panel has a field
            // of the same name.
            QryTmpBankaModuleHr.FieldByName("MOBIL_FLAG").setAsInteger(1)
            // The saved line itself must be completed again.
            QryTmpBankaModuleHr.FieldByName("AKTAR_KONTROL").setAsFloat(0.0)
            QryTmpBankaModuleHr.Post()
            // The message is chosen from the query's mode after Post: 0 reads as edited, and any
            // other value reads as added.
            bankaIslem.ToastMessage("Kayıt " + if (QryTmpBankaModuleHr.mode == 0) "Düzenlendi" else "Eklendi")

            //Banka Hareketine Aktar
            val QryTmpAktar = BtQuery()
            // A second query on the same branch and document resets AKTAR_KONTROL on the row it is
            // positioned on after Open. When nothing matches, it is closed without change.
            QryTmpAktar.SQL.setText("SELECT * FROM TBLBANKHR WHERE SUBE_KODU = " + appInfo.getAppSube_Kodu() + " AND BELGE_NO = " + bankaIslem.findViewById<BtEdit>(R.id.BELGE_NO).SQLText())
            QryTmpAktar.Open()
            if (QryTmpAktar.Found()) {
                QryTmpAktar.Edit()
                QryTmpAktar.FieldByName("AKTAR_KONTROL").setAsFloat(0.0)
                QryTmpAktar.Post()
            }
            QryTmpAktar.Close()

            // The operation's module code picks at most one mirrored entry. B, C, K, M and F are
            // handled. Any other code writes no mirrored entry, but the limit update below still
            // runs.
            when (bankaIslem.GetIslem().rec_ISLEM_MODUL_KODU) {
                'B' -> {
                    //Banka Hareketleri
                    var BankaHr = TBankaHr()
                    // The bank entry takes the opposite type: "5" on the screen gives "6", and
                    // every other value gives "5". The same mapping feeds GetBankaIslemAciklama
                    // below.
                    BankaHr.bankaBelgeTipi = if ((bankaIslem.findViewById<BtComboBox>(R.id.BELGE_TIPI)).BtDataText() == "5") "6" else "5"
                    BankaHr.belgeNo = bankaIslem.findViewById<BtEdit>(R.id.BELGE_NO).GetAsString()
                    BankaHr.bankaHesapKodu = bankaIslem.findViewById<BtEdit>(R.id.CMBK_KODU).GetAsString()
                    BankaHr.tarih = bankaIslem.findViewById<BtEdit>(R.id.TARIH).GetAsString()
                    BankaHr.evrakNo = bankaIslem.findViewById<BtEdit>(R.id.EVRAK_NO).GetAsString()
                    // Working type 'G' gives borcAlacak 'B' and gcKod "C" with the GIREN_TUTAR
                    // amount. Any other type gives 'A', "G" and CIKAN_TUTAR.
                    BankaHr.borcAlacak = if (bankaIslem.GetIslem().rec_ISLEM_CALISMA_TIPI == 'G') 'B' else 'A'
                    BankaHr.gcKod = if (BankaHr.borcAlacak == 'B') "C" else "G"
                    BankaHr.tutar = (if (bankaIslem.GetIslem().rec_ISLEM_CALISMA_TIPI == 'G') bankaIslem.findViewById<BtEdit>(R.id.GIREN_TUTAR) else bankaIslem.findViewById<BtEdit>(R.id.CIKAN_TUTAR)).GetAsFloat()
                    BankaHr.subeKodu = appInfo.getAppSube_Kodu()
                    BankaHr.banka_Miktar = (bankaIslem.findViewById<BtEdit>(R.id.MIKTAR)).GetAsFloat()
                    BankaHr.KAYIT_ACIKLAMA = bankaIslem.findViewById<BtEdit>(R.id.BANKA_ACIKLAMA).GetAsString()
                    BankaHr.bankaYEVMIYE_ACIKLAMA = bankaIslem.findViewById<BtEdit>(R.id.EVRAK_NO).GetAsString() + " Nl." + GetBankaIslemAciklama(if ((bankaIslem.findViewById<BtComboBox>(R.id.BELGE_TIPI)).BtDataText() == "5") "6" else "5") + ' ' + bankaIslem.findViewById<BtEdit>(R.id.BANKA_HESAPISIM).GetAsString()
                    // Salesperson and control code are sent only when their views are visible. The
                    // control code's data text must parse as an integer, or toInt throws and stops
                    // the save partway.
                    if ((bankaIslem.findViewById<BtEdit>(R.id.PLASIYER_KODU)).btVisible)
                        BankaHr.PLASIYERKODU = bankaIslem.findViewById<BtEdit>(R.id.PLASIYER_KODU).GetAsString()
                    if ((bankaIslem.findViewById<BtComboBox>(R.id.KONTROL_KODU)).btVisible)
                        BankaHr.raporKontrolKodu = (bankaIslem.findViewById<BtComboBox>(R.id.KONTROL_KODU)).BtDataText().toInt()
                    BankaHr.modul_Kod = "BV"
                    // btTableIdentity is read from the row posted above. That is why
                    // QryTmpBankaModuleHr stays open until after this branch.
                    BankaHr.MODUL_RECNO = QryTmpBankaModuleHr.btTableIdentity
                    BankaHr.MODUL_TBL = "TBLBANKHR"
                    BankaHr.cmbk_Kodu = bankaIslem.findViewById<BtEdit>(R.id.CMBK_KODU).GetAsString()
                    BankaHr.cmbk_Isim = bankaIslem.findViewById<BtEdit>(R.id.CMBK_ISIM).GetAsString()

                    BankaHrIsle(BankaHr)
                }
                'C' -> {
                    //Cari Hareketleri
                    var CariHr = TCariHR()
                    CariHr.cari_Kod = bankaIslem.findViewById<BtEdit>(R.id.CMBK_KODU).GetAsString()
                    CariHr.belge_No = bankaIslem.findViewById<BtEdit>(R.id.BELGE_NO).GetAsString()
                    // The cari document type is the screen's type with "bn" in front, for example
                    // "3" gives "bn3".
                    CariHr.belge_Tipi = "bn" + (bankaIslem.findViewById<BtComboBox>(R.id.BELGE_TIPI)).BtDataText()
                    CariHr.takip_Tarihi = bankaIslem.findViewById<BtEdit>(R.id.TARIH).GetAsString()
                    CariHr.evrak_No = bankaIslem.findViewById<BtEdit>(R.id.EVRAK_NO).GetAsString()
                    if ((bankaIslem.findViewById<BtEdit>(R.id.PLASIYER_KODU)).btVisible)
                        CariHr.PLASIYERKODU = bankaIslem.findViewById<BtEdit>(R.id.PLASIYER_KODU).GetAsString()
                    CariHr.modul_Kod = bankaIslem.findViewById<BtEdit>(R.id.MODUL_KOD).GetAsString()
                    CariHr.CMBKKOD = bankaIslem.findViewById<BtEdit>(R.id.CMBK_KODU).GetAsString()
                    // Unlike the bank branch, 'G' gives borcAlacak 'A', and the amount then comes
                    // from GIREN_TUTAR; other types give 'B' with CIKAN_TUTAR.
                    CariHr.borcAlacak = if (bankaIslem.GetIslem().rec_ISLEM_CALISMA_TIPI == 'G') 'A' else 'B'
                    CariHr.tutar = (if (CariHr.borcAlacak == 'A') bankaIslem.findViewById<BtEdit>(R.id.GIREN_TUTAR) else bankaIslem.findViewById<BtEdit>(R.id.CIKAN_TUTAR)).GetAsFloat()
                    // The quantity is sent only when MIKTAR is visible. The bank, kasa and
                    // muhasebe branches send it unconditionally.
                    if ((bankaIslem.findViewById<BtEdit>(R.id.MIKTAR)).btVisible)
                        CariHr.GCMIK = (bankaIslem.findViewById<BtEdit>(R.id.MIKTAR)).GetAsFloat()
                    if ((bankaIslem.findViewById<BtComboBox>(R.id.KONTROL_KODU)).btVisible)
                        CariHr.raporKontrolKodu = (bankaIslem.findViewById<BtComboBox>(R.id.KONTROL_KODU)).BtDataText().toInt()
                    CariHr.MODUL_RECNO = QryTmpBankaModuleHr.btTableIdentity
                    CariHr.MODUL_TBL = "TBLBANKHR"
                    CariHr.kayit_Aciklama = bankaIslem.findViewById<BtEdit>(R.id.BANKA_ACIKLAMA).GetAsString()
                    // The cari record ID is looked up again from the code on every save, not taken
                    // from the screen.
                    CariHr.CARIHR_RECNO = GetCariRecID(bankaIslem.findViewById<BtEdit>(R.id.CMBK_KODU).GetAsString())
                    CariHr.cariYevmiye_Aciklama = bankaIslem.findViewById<BtEdit>(R.id.YEVMIYE_ACIKLAMA).GetAsString()
                    CariHr.kayitSubeKodu = appInfo.getAppSube_Kodu()

                    CariHrIsle(CariHr)
                }

                'K' -> {
                    //Kasa Hareketleri
                    var KasaHr = TKasaHR()
                    // Kasa maps type "17" to "6" and every other type to "5". The same result
                    // feeds GetKasaIslemAciklama below.
                    KasaHr.belgeTipi = if ((bankaIslem.findViewById<BtComboBox>(R.id.BELGE_TIPI)).BtDataText() == "17") "6" else "5"
                    KasaHr.belgeNo = bankaIslem.findViewById<BtEdit>(R.id.BELGE_NO).GetAsString()
                    KasaHr.tarih = bankaIslem.findViewById<BtEdit>(R.id.TARIH).GetAsString()
                    KasaHr.evrakNo = bankaIslem.findViewById<BtEdit>(R.id.EVRAK_NO).GetAsString()
                    // Working type 'G' gives gcKod "C" and the GIREN_TUTAR amount, the same
                    // direction as the bank branch.
                    KasaHr.gcKod = if (bankaIslem.GetIslem().rec_ISLEM_CALISMA_TIPI == 'G') "C" else "G"
                    KasaHr.tutar = (if (bankaIslem.GetIslem().rec_ISLEM_CALISMA_TIPI == 'G') bankaIslem.findViewById<BtEdit>(R.id.GIREN_TUTAR) else bankaIslem.findViewById<BtEdit>(R.id.CIKAN_TUTAR)).GetAsFloat()
                    KasaHr.subeKodu = appInfo.getAppSube_Kodu()
                    KasaHr.kasa_Miktar = (bankaIslem.findViewById<BtEdit>(R.id.MIKTAR)).GetAsFloat()
                    KasaHr.kasa_Aciklama = bankaIslem.findViewById<BtEdit>(R.id.BANKA_ACIKLAMA).GetAsString()
                    KasaHr.kasaYevmiye_Aciklama = bankaIslem.findViewById<BtEdit>(R.id.EVRAK_NO).GetAsString() + " Nl." + GetKasaIslemAciklama(if ((bankaIslem.findViewById<BtComboBox>(R.id.BELGE_TIPI)).BtDataText() == "17") "6" else "5") + ' ' + bankaIslem.findViewById<BtEdit>(R.id.BANKA_HESAPISIM).GetAsString()
                    if ((bankaIslem.findViewById<BtEdit>(R.id.PLASIYER_KODU)).btVisible)
                        KasaHr.PLASIYERKODU = bankaIslem.findViewById<BtEdit>(R.id.PLASIYER_KODU).GetAsString()
                    if ((bankaIslem.findViewById<BtComboBox>(R.id.KONTROL_KODU)).btVisible)
                        KasaHr.raporKontrolKodu = (bankaIslem.findViewById<BtComboBox>(R.id.KONTROL_KODU)).BtDataText().toInt()
                    KasaHr.MODUL_KOD = "bn"
                    KasaHr.MODUL_RECNO = QryTmpBankaModuleHr.btTableIdentity
                    KasaHr.MODUL_TBL = "TBLBANKHR"
                    KasaHr.cmKod = bankaIslem.findViewById<BtEdit>(R.id.CMBK_KODU).GetAsString()             //Cari Kodunu Gönder
                    KasaHr.cmIsim = bankaIslem.findViewById<BtEdit>(R.id.CMBK_ISIM).GetAsString()
                    // The screen's account code fills both the counterpart code and the kasa code.
                    KasaHr.kasaKodu = bankaIslem.findViewById<BtEdit>(R.id.CMBK_KODU).GetAsString()

                    KasaHrIsle(KasaHr)
                }
                'M', 'F' -> {
                    //Muhasebe Hareketleri
                    var MuhHr = TMuhHr()
                    // As in the cari branch, the document type is "bn" followed by the screen's
                    // type, and 'G' maps to borcAlacak 'A' with GIREN_TUTAR.
                    MuhHr.belgeTipi = "bn" + (bankaIslem.findViewById<BtComboBox>(R.id.BELGE_TIPI)).BtDataText()
                    MuhHr.belgeNo = bankaIslem.findViewById<BtEdit>(R.id.BELGE_NO).GetAsString()
                    MuhHr.hesapKodu = bankaIslem.findViewById<BtEdit>(R.id.CMBK_KODU).GetAsString()
                    MuhHr.tarih = bankaIslem.findViewById<BtEdit>(R.id.TARIH).GetAsString()
                    MuhHr.evrakNo = bankaIslem.findViewById<BtEdit>(R.id.EVRAK_NO).GetAsString()
                    MuhHr.borcAlacak = if (bankaIslem.GetIslem().rec_ISLEM_CALISMA_TIPI == 'G') 'A' else 'B'
                    MuhHr.tutar = (if (MuhHr.borcAlacak == 'A') bankaIslem.findViewById<BtEdit>(R.id.GIREN_TUTAR) else bankaIslem.findViewById<BtEdit>(R.id.CIKAN_TUTAR)).GetAsFloat()
                    MuhHr.subeKodu = appInfo.getAppSube_Kodu()
                    MuhHr.GCMIK = (bankaIslem.findViewById<BtEdit>(R.id.MIKTAR)).GetAsFloat()
                    MuhHr.BELGE_TARIH = bankaIslem.findViewById<BtEdit>(R.id.TARIH).GetAsString()
                    MuhHr.kayit_Aciklama = bankaIslem.findViewById<BtEdit>(R.id.BANKA_ACIKLAMA).GetAsString()
                    MuhHr.YEVMIYEACIKLAMA = bankaIslem.findViewById<BtEdit>(R.id.YEVMIYE_ACIKLAMA).GetAsString()
                    if ((bankaIslem.findViewById<BtEdit>(R.id.PLASIYER_KODU)).btVisible)
                        MuhHr.PLASIYERKODU = bankaIslem.findViewById<BtEdit>(R.id.PLASIYER_KODU).GetAsString()
                    if ((bankaIslem.findViewById<BtComboBox>(R.id.KONTROL_KODU)).btVisible)
                        MuhHr.rec_KontrolKodu = (bankaIslem.findViewById<BtComboBox>(R.id.KONTROL_KODU)).BtDataText().toInt()
                    // The module code comes from the MODUL_KOD field, which is reset to "bn" after
                    // each save.
                    MuhHr.modul_Kod = bankaIslem.findViewById<BtEdit>(R.id.MODUL_KOD).GetAsString()
                    MuhHr.MODUL_RECNO = QryTmpBankaModuleHr.btTableIdentity
                    MuhHr.MODUL_TBL = "TBLBANKHR"
                    MuhHr.mhHrKod = bankaIslem.findViewById<BtEdit>(R.id.CMBK_KODU).GetAsString()
                    MuhHr.mhHrIsim = bankaIslem.findViewById<BtEdit>(R.id.CMBK_ISIM).GetAsString()

                    MuhHrIsle(MuhHr)
                }
            }

            //Cari Risk Limitlerini Güncelle
            var QryCariViewHareketRisk = BtQuery()
            // Runs for every module code with the same amount chosen for the ledger entry, added
            // for working type 'G' and subtracted otherwise. The amount is placed in the statement
            // in its default string form, for example 150.0 gives "KALAN_LIMIT + 150.0 ".
            QryCariViewHareketRisk.SQL.setText(
                            "UPDATE ZZ_PRG_VIEWMOBCARIRISKLERI " +
                            "SET KALAN_LIMIT = KALAN_LIMIT " + (if (bankaIslem.GetIslem().rec_ISLEM_CALISMA_TIPI == 'G') "+ " + bankaIslem.findViewById<BtEdit>(R.id.GIREN_TUTAR).GetAsFloat() else "- " + bankaIslem.findViewById<BtEdit>(R.id.CIKAN_TUTAR).GetAsFloat()) + ' ' +
                            "WHERE CARI_KODU = '" + bankaIslem.findViewById<BtEdit>(R.id.CMBK_KODU).BtDataText().replace("'", "''") + "'")
            // The UPDATE is run through Open and the query is closed right away. The main
            // TBLBANKHR query is closed only after this step.
            QryCariViewHareketRisk.Open()
            QryCariViewHareketRisk.Close()
            QryTmpBankaModuleHr.Close()

            //Kalem Panelini Temizle
            bankaIslem.findViewById<BtPanel>(R.id.PnlKalem).BtClearValues()
            // MODUL_KOD is set after the panel clear, since the clear would otherwise leave it
            // empty for the next line.
            bankaIslem.findViewById<BtEdit>(R.id.MODUL_KOD).SetText("bn")
            // The line list is refreshed so it shows the row just written.
            bankaIslem.KalemListeYenile()
            (bankaIslem.findViewById<BtComboBox>(R.id.BELGE_TIPI)).isEnabled = true
        }
    }

    /**
     * Prepares a delete only for a line that was saved before. A KAYIT_NO of zero or less returns
     * at once without asking.
     */
    override fun BtBeforeDelete() {
        if (bankaIslem.findViewById<BtEdit>(R.id.KAYIT_NO).GetAsInteger() <= 0)
            return

        if (bankaIslem.findViewById<BtEdit>(R.id.KAYIT_NO).NotIsNull()) {
            var btQuery = BtQuery()
            // The row is selected by document number and record number, and the opened query is
            // handed on to the confirmation listener below.
            btQuery.SQL.setText("SELECT * FROM TBLBANKHR WHERE BELGE_NO = " + bankaIslem.findViewById<BtEdit>(R.id.BELGE_NO).SQLText() + " AND REC_NO = " + bankaIslem.findViewById<BtEdit>(R.id.KAYIT_NO).SQLText())
            btQuery.Open()
            // Deletion happens only after confirmation, inside KalemSilOnayListener,
            // which receives the already opened query positioned on the record.
            Sor("Onay", "Kayıt Silinecek Emin misiniz?",null,KalemSilOnayListener(bankaIslem,btQuery))
        }
    }




}
