/*
 * Saves and deletes the lines of a cash document (TBLKASAHR) as the event listener of a
 * KasaIslemHR screen. BtBeforePost checks both panels, fills in the descriptions, moves the
 * TBLOTONUM and TBLNUMMAS counters, and writes the line by editing or inserting it. It then posts
 * a counter entry to the bank, current-account, ledger or cash module, chosen from the operation's
 * module code. BtBeforeNewRec resets the item panel for the next line. BtBeforeDelete opens the
 * line and asks for confirmation. The work happens in the other listener passed to Sor.
 */
package com.obvatia.atikerp

import com.obvatia.BitekTools.BtComboBox
import com.obvatia.BitekTools.BtEdit
import com.obvatia.BitekTools.BtPanel
import com.obvatia.atikerp.Libs.BankaHrIsle
import com.obvatia.atikerp.Libs.CariHrIsle
import com.obvatia.atikerp.Libs.GetBankaIslemAciklama
import com.obvatia.atikerp.Libs.GetCariRecID
import com.obvatia.atikerp.Libs.GetKasaIslemAciklama
import com.obvatia.atikerp.Libs.KasaHrIsle
import com.obvatia.atikerp.Libs.MuhHrIsle
import com.obvatia.atikerp.Libs.TBankaHr
import com.obvatia.atikerp.Libs.TCariHR
import com.obvatia.atikerp.Libs.TKasaHR
import com.obvatia.atikerp.Libs.TMuhHr
import com.obvatia.bitekmobil.BitekBtEventListener
import com.obvatia.bitekmobil.BtMes
import com.obvatia.bitekmobil.BtPanelToFields
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.Sor
import com.obvatia.bitekmobil.appInfo
import java.lang.Integer

/**
 * Every value is read from views of kasaIslem. belgeSeri picks the TBLNUMMAS row whose counter
 * this listener moves.
 */
class KasaIslemHrBelgeListener(internal val kasaIslem: KasaIslemHR, private val belgeSeri: String) : BitekBtEventListener {
    /**
     * Runs before a new line starts. It empties every field of the item panel and then reruns
     * BELGE_TIPIChange, so the fields that depend on the document type are set again for the blank
     * line.
     */
    override fun BtBeforeNewRec() {
        kasaIslem.findViewById<BtPanel>(R.id.PnlKalem).BtClearValues()
        kasaIslem.BELGE_TIPIChange()
    }

    /**
     * Runs before a save, and does all the writing itself in this order: descriptions, document
     * counters, the line, the reset of the transfer mark, the counter entry, and then the screen
     * reset. The counter entry needs the identity of the saved line, so it must come after
     * BT_Query.Post.
     */
    override fun BtBeforePost() {
        kasaIslem.findViewById<BtPanel>(R.id.PnlKalem).ClearFocus()
        // The save goes ahead only when both the header panel and the item panel pass
        // BtCheckUnBoundFields. If either fails, nothing is written and the panels keep their
        // values.
        if (kasaIslem.findViewById<BtPanel>(R.id.PnlBilgi).BtCheckUnBoundFields() && kasaIslem.findViewById<BtPanel>(R.id.PnlKalem).BtCheckUnBoundFields()) {
            // A description the user typed is kept. Only an empty one is built, as EVRAK_NO + "
            // Nl." + operation text + " " + CMBK_ISIM. For example, "100", "D" and "N" give "100
            // Nl.D N", with no space after "Nl.".
            if (kasaIslem.findViewById<BtEdit>(R.id.KASA_ACIKLAMA).IsNull()) {
                kasaIslem.findViewById<BtEdit>(R.id.KASA_ACIKLAMA).SetText(((((kasaIslem.findViewById<BtEdit>(R.id.EVRAK_NO).GetAsString() + " Nl.") + kasaIslem.GetIslemAciklama()) + " ") + kasaIslem.findViewById<BtEdit>(R.id.CMBK_ISIM).GetAsString()))
            }
            // Unlike KASA_ACIKLAMA, the journal description is rebuilt on every save, so anything
            // typed into it is replaced.
            kasaIslem.findViewById<BtEdit>(R.id.YEVMIYE_ACIKLAMA).SetText(((((kasaIslem.findViewById<BtEdit>(R.id.EVRAK_NO).GetAsString() + " Nl.") + kasaIslem.GetIslemAciklama()) + " ") + kasaIslem.findViewById<BtEdit>(R.id.CMBK_ISIM).GetAsString()))
            // Both descriptions are cut to 49 characters. A 60-character text keeps characters 0
            // to 48, and a text of exactly 49 characters comes back unchanged.
            if (kasaIslem.findViewById<BtEdit>(R.id.KASA_ACIKLAMA).text.length >= 49)
                kasaIslem.findViewById<BtEdit>(R.id.KASA_ACIKLAMA).setText(kasaIslem.findViewById<BtEdit>(R.id.KASA_ACIKLAMA).text.subSequence(0, 49).toString())
            if ((kasaIslem.findViewById<BtEdit>(R.id.YEVMIYE_ACIKLAMA)).text.length >= 49)
                (kasaIslem.findViewById<BtEdit>(R.id.YEVMIYE_ACIKLAMA)).setText((kasaIslem.findViewById<BtEdit>(R.id.YEVMIYE_ACIKLAMA)).text.subSequence(0, 49).toString())
            // The per-user evrak counter moves only when EVRAK_NO still equals the user id
            // followed by defEvrakNo. For example, user 7 with defEvrakNo "15" needs "715". A
            // number the user edited leaves TBLOTONUM untouched.
            if (kasaIslem.findViewById<BtEdit>(R.id.EVRAK_NO).GetAsString() == (appInfo.appUserID.toString() + kasaIslem.defEvrakNo)) {
                // The counter row is keyed by "TBLKASAHR_EVRAK_NOMOB" plus the user id. SON_NUM
                // stores defEvrakNo alone, without the user-id prefix.
                var QryTblOtoNum = BtQuery()
                QryTblOtoNum.sql.setText("SELECT * FROM TBLOTONUM WHERE TABLE_FIELD_NAME = 'TBLKASAHR_EVRAK_NOMOB" + appInfo.appUserID + "'")
                QryTblOtoNum.Open()
                if (QryTblOtoNum.Found()) {
                    QryTblOtoNum.Edit()
                    QryTblOtoNum.FieldByName("SON_NUM").setAsString(kasaIslem.defEvrakNo)
                    QryTblOtoNum.Post()
                } else {
                    // No row exists yet for this user, so one is created with SON_NUM already set
                    // and the user is told a new series was opened.
                    QryTblOtoNum.Insert()
                    QryTblOtoNum.FieldByName("TABLE_FIELD_NAME").setAsString("TBLKASAHR_EVRAK_NOMOB" + appInfo.appUserID)
                    QryTblOtoNum.FieldByName("SON_NUM").setAsString(kasaIslem.defEvrakNo)
                    QryTblOtoNum.Post()
                    BtMes(".::Bilgi::.", "Numaratöre uygun \nYeni Seri Açıldı")
                }
                QryTblOtoNum.Close()
            }
            var QryTblNumMas = BtQuery()
            // Module code is matched in either case, but a new row is always written as "KS".
            // Single quotes in belgeSeri are doubled, so a series like A'B matches the literal
            // text A'B.
            QryTblNumMas.sql.setText("SELECT * FROM TBLNUMMAS WHERE (MAS_MODUL = 'KS' OR MAS_MODUL = 'ks') AND MAS_SERI = '" + belgeSeri.replace("'", "''") + "'")
            QryTblNumMas.Open()
            if (QryTblNumMas.Found()) {
                // MAS_SONNO only moves while BELGE_NO is still the generated number, so saving into
                // an older document never sets it back.
                if (kasaIslem.findViewById<BtEdit>(R.id.BELGE_NO).GetAsString() == kasaIslem.defBelgeNo) {
                    QryTblNumMas.Edit()
                    QryTblNumMas.FieldByName("MAS_SONNO").setAsString(kasaIslem.findViewById<BtEdit>(R.id.BELGE_NO).BtDataText())
                    QryTblNumMas.Post()
                }
            } else {
                // A missing series row is created from the current BELGE_NO even when it differs
                // from defBelgeNo. The equality guard above applies only to rows that already
                // exist.
                QryTblNumMas.Insert()
                QryTblNumMas.FieldByName("MAS_MODUL").setAsString("KS")
                QryTblNumMas.FieldByName("MAS_SERI").setAsString(belgeSeri)
                QryTblNumMas.FieldByName("MAS_SONNO").setAsString(kasaIslem.findViewById<BtEdit>(R.id.BELGE_NO).BtDataText())
                QryTblNumMas.Post()
                BtMes(".::Bilgi::.", "Belge Numaratörü İçin\n Yeni Seri Açıldı")
            }
            QryTblNumMas.Close()
            var BT_Query = BtQuery()
            // The line is looked up by branch and BELGE_NO. The REC_NO condition is appended only
            // for a line that already has a positive REC_NO.
            BT_Query.sql.setText("SELECT * FROM TBLKASAHR WHERE SUBE_KODU = " + appInfo.appSube_Kodu + " AND BELGE_NO = " + kasaIslem.findViewById<BtEdit>(R.id.BELGE_NO).SQLText())
            if (kasaIslem.findViewById<BtEdit>(R.id.REC_NO).GetAsInteger() > 0)
                BT_Query.sql.Add(" AND REC_NO = " + kasaIslem.findViewById<BtEdit>(R.id.REC_NO).SQLText())
            BT_Query.Open()
            // A REC_NO of 0 or below means the line has never been saved, so a row is inserted.
            // Otherwise the row found above is edited. The same test is used here as when building
            // the query, so the two stay in step.
            if (kasaIslem.findViewById<BtEdit>(R.id.REC_NO).GetAsInteger() > 0) {
                BT_Query.Edit()
            } else {
                BT_Query.Insert()
            }
            // The header panel is copied first and the item panel second, so a field bound in both
            // panels takes the item panel's value.
            BtPanelToFields(kasaIslem.findViewById(R.id.PnlBilgi), BT_Query)
            BtPanelToFields(kasaIslem.findViewById(R.id.PnlKalem), BT_Query)
            BT_Query.FieldByName("MOBIL_FLAG").setAsInteger(1)
            // The saved line itself must be completed again.
            BT_Query.FieldByName("AKTAR_KONTROL").setAsFloat(0.0)
            BT_Query.Post()
            // The toast picks its word from the query mode after Post. Mode 0 reads as edited, and
            // any other mode reads as added.
            kasaIslem.ToastMessage("Kayıt " + if (BT_Query.getMode() == 0) "Düzenlendi" else "Eklendi")
            // This query has no REC_NO condition, so it opens the document's lines by BELGE_NO
            // only. It resets AKTAR_KONTROL on the record it holds after Open. If no line matches,
            // nothing is changed.
            var QryAktarKontrol = BtQuery()
            QryAktarKontrol.sql.setText("SELECT * FROM TBLKASAHR WHERE SUBE_KODU = " + appInfo.appSube_Kodu + " AND BELGE_NO = " + kasaIslem.findViewById<BtEdit>(R.id.BELGE_NO).SQLText())
            QryAktarKontrol.Open()
            if (QryAktarKontrol.Found()) {
                QryAktarKontrol.Edit()
                QryAktarKontrol.FieldByName("AKTAR_KONTROL").setAsFloat(0.0)
                QryAktarKontrol.Post()
            }
            // Post the counter entry to the module of the selected account
            when (kasaIslem.GetIslem().rec_ISLEM_MODUL_KODU) {
                'B' -> {
                    // Bank entry. Document type "5" maps to bank type "18", and anything else maps
                    // to "17". A 'G' operation is booked as borc 'B' with gcKod "C" and takes
                    // GIREN_TUTAR. Any other operation is alacak 'A' with gcKod "G" and takes
                    // CIKAN_TUTAR.
                    var Banka = TBankaHr()
                    Banka.bankaBelgeTipi = (if (kasaIslem.findViewById<BtComboBox>(R.id.BELGE_TIPI).BtDataText() == "5")
                        "18"
                    else
                        "17")
                    Banka.belgeNo = kasaIslem.findViewById<BtEdit>(R.id.BELGE_NO).GetAsString()
                    Banka.bankaHesapKodu = kasaIslem.findViewById<BtEdit>(R.id.CMBK_KODU).GetAsString()
                    Banka.tarih = kasaIslem.findViewById<BtEdit>(R.id.TARIH).GetAsString()
                    Banka.evrakNo = kasaIslem.findViewById<BtEdit>(R.id.EVRAK_NO).GetAsString()
                    Banka.borcAlacak = if (kasaIslem.GetIslem().rec_ISLEM_CALISMA_TIPI == 'G') 'B' else 'A'
                    Banka.gcKod = if (Banka.borcAlacak == 'B') "C" else "G"
                    Banka.tutar = (if (kasaIslem.GetIslem().rec_ISLEM_CALISMA_TIPI == 'G')
                        kasaIslem.findViewById<BtEdit>(R.id.GIREN_TUTAR).GetAsFloat()
                    else
                        kasaIslem.findViewById<BtEdit>(R.id.CIKAN_TUTAR).GetAsFloat()).toDouble()
                    Banka.subeKodu = appInfo.appSube_Kodu
                    Banka.banka_Miktar = kasaIslem.findViewById<BtEdit>(R.id.MIKTAR).GetAsFloat().toDouble()
                    Banka.KAYIT_ACIKLAMA = kasaIslem.findViewById<BtEdit>(R.id.KASA_ACIKLAMA).GetAsString()
                    // Each module has its own limits: 49 characters for the record description and
                    // 99 for the journal description. Only the ledger branch below allows 99 for
                    // both.
                    if (Banka.KAYIT_ACIKLAMA.length >= 49) {
                        Banka.KAYIT_ACIKLAMA = Banka.KAYIT_ACIKLAMA.substring(0, 49)
                    }
                    // The bank journal text is built again here from the bank operation text and
                    // KASA_TANIMI. It is not the YEVMIYE_ACIKLAMA set above, which ends with
                    // CMBK_ISIM.
                    Banka.bankaYEVMIYE_ACIKLAMA = (((((kasaIslem.findViewById<BtEdit>(R.id.EVRAK_NO).GetAsString() + " Nl.") + GetBankaIslemAciklama(if (kasaIslem.findViewById<BtComboBox>(R.id.BELGE_TIPI).BtDataText() == "5") "18" else "17")) + " ")
                            + kasaIslem.findViewById<BtEdit>(R.id.KASA_TANIMI).GetAsString()))
                    if (Banka.bankaYEVMIYE_ACIKLAMA.length >= 99) {
                        Banka.bankaYEVMIYE_ACIKLAMA = Banka.bankaYEVMIYE_ACIKLAMA.substring(0, 99)
                    }
                    // Salesman and control code are filled only when their fields are visible.
                    // Integer.parseInt throws NumberFormatException for a control code that is not
                    // a whole number, and the save stops at that point.
                    if (kasaIslem.findViewById<BtEdit>(R.id.PLASIYER_KODU).btVisible)
                        Banka.PLASIYERKODU = kasaIslem.findViewById<BtEdit>(R.id.PLASIYER_KODU).GetAsString()
                    if (kasaIslem.findViewById<BtComboBox>(R.id.KONTROL_KODU).btVisible)
                        Banka.raporKontrolKodu = Integer.parseInt(kasaIslem.findViewById<BtComboBox>(R.id.KONTROL_KODU).BtDataText())
                    Banka.modul_Kod = kasaIslem.findViewById<BtEdit>(R.id.MODUL_KOD).GetAsString()
                    // The link back to the cash line is taken from BT_Query after its Post,
                    // together with MODUL_TBL "TBLKASAHR".
                    Banka.MODUL_RECNO = BT_Query.getBtTableIdentity()
                    Banka.MODUL_TBL = "TBLKASAHR"
                    Banka.cmbk_Kodu = kasaIslem.findViewById<BtEdit>(R.id.CMBK_KODU).GetAsString()
                    Banka.cmbk_Isim = kasaIslem.findViewById<BtEdit>(R.id.CMBK_ISIM).GetAsString()
                    BankaHrIsle(Banka)
                }
                'C' -> {
                    // Current-account entry. The direction is the reverse of the bank branch: a
                    // 'G' operation books alacak 'A' from GIREN_TUTAR, and any other operation
                    // books borc 'B' from CIKAN_TUTAR. The document type is "ks" plus BELGE_TIPI,
                    // so type 5 gives "ks5".
                    var Cari = TCariHR()
                    Cari.cari_Kod = kasaIslem.findViewById<BtEdit>(R.id.CMBK_KODU).GetAsString()
                    Cari.belge_No = kasaIslem.findViewById<BtEdit>(R.id.BELGE_NO).GetAsString()
                    Cari.belge_Tipi = "ks" + kasaIslem.findViewById<BtComboBox>(R.id.BELGE_TIPI).BtDataText()
                    Cari.takip_Tarihi = kasaIslem.findViewById<BtEdit>(R.id.TARIH).GetAsString()
                    Cari.evrak_No = kasaIslem.findViewById<BtEdit>(R.id.EVRAK_NO).GetAsString()
                    if (kasaIslem.findViewById<BtEdit>(R.id.PLASIYER_KODU).btVisible)
                        Cari.PLASIYERKODU = kasaIslem.findViewById<BtEdit>(R.id.PLASIYER_KODU).GetAsString()
                    Cari.modul_Kod = kasaIslem.findViewById<BtEdit>(R.id.MODUL_KOD).GetAsString()
                    Cari.CMBKKOD = kasaIslem.findViewById<BtEdit>(R.id.CMBK_KODU).GetAsString()
                    Cari.borcAlacak = if (kasaIslem.GetIslem().rec_ISLEM_CALISMA_TIPI == 'G') 'A' else 'B'
                    Cari.tutar = (if (Cari.borcAlacak == 'A')
                        kasaIslem.findViewById<BtEdit>(R.id.GIREN_TUTAR).GetAsFloat()
                    else
                        kasaIslem.findViewById<BtEdit>(R.id.CIKAN_TUTAR).GetAsFloat()).toDouble()
                    // Quantity is passed only when MIKTAR is visible. The bank, ledger and cash
                    // branches pass it in every case.
                    if (kasaIslem.findViewById<BtEdit>(R.id.MIKTAR).btVisible) {
                        Cari.GCMIK = kasaIslem.findViewById<BtEdit>(R.id.MIKTAR).GetAsFloat().toDouble()
                    }
                    if (kasaIslem.findViewById<BtComboBox>(R.id.KONTROL_KODU).btVisible)
                        Cari.raporKontrolKodu = Integer.parseInt(kasaIslem.findViewById<BtComboBox>(R.id.KONTROL_KODU).BtDataText())
                    Cari.MODUL_RECNO = BT_Query.getBtTableIdentity()
                    Cari.MODUL_TBL = "TBLKASAHR"
                    Cari.kayit_Aciklama = kasaIslem.findViewById<BtEdit>(R.id.KASA_ACIKLAMA).GetAsString()
                    if (Cari.kayit_Aciklama.length >= 49)
                        Cari.kayit_Aciklama = Cari.kayit_Aciklama.substring(0, 49)
                    // The account's record id is resolved from CMBK_KODU with GetCariRecID,
                    // separately from the entry's own fields.
                    Cari.CARIHR_RECNO = GetCariRecID(kasaIslem.findViewById<BtEdit>(R.id.CMBK_KODU).GetAsString())
                    Cari.cariYevmiye_Aciklama = kasaIslem.findViewById<BtEdit>(R.id.YEVMIYE_ACIKLAMA).GetAsString()
                    if (Cari.cariYevmiye_Aciklama.length >= 99)
                        Cari.cariYevmiye_Aciklama = Cari.cariYevmiye_Aciklama.substring(0, 99)
                    Cari.kayitSubeKodu = appInfo.appSube_Kodu
                    CariHrIsle(Cari)
                }
                'F', 'M' -> {
                    // Ledger entry, shared by module codes 'F' and 'M'. It uses the same direction
                    // and amount rule as the current-account branch, and CMBK_KODU serves as both
                    // hesapKodu and mhHrKod.
                    var mhHr = TMuhHr()
                    mhHr.belgeTipi = "ks" + kasaIslem.findViewById<BtComboBox>(R.id.BELGE_TIPI).BtDataText()
                    mhHr.belgeNo = kasaIslem.findViewById<BtEdit>(R.id.BELGE_NO).GetAsString()
                    mhHr.hesapKodu = kasaIslem.findViewById<BtEdit>(R.id.CMBK_KODU).GetAsString()
                    mhHr.tarih = kasaIslem.findViewById<BtEdit>(R.id.TARIH).GetAsString()
                    mhHr.evrakNo = kasaIslem.findViewById<BtEdit>(R.id.EVRAK_NO).GetAsString()
                    mhHr.borcAlacak = if (kasaIslem.GetIslem().rec_ISLEM_CALISMA_TIPI == 'G') 'A' else 'B'
                    mhHr.tutar = (if (mhHr.borcAlacak == 'A')
                        kasaIslem.findViewById<BtEdit>(R.id.GIREN_TUTAR).GetAsFloat()
                    else
                        kasaIslem.findViewById<BtEdit>(R.id.CIKAN_TUTAR).GetAsFloat()).toDouble()
                    mhHr.subeKodu = appInfo.appSube_Kodu
                    mhHr.GCMIK = kasaIslem.findViewById<BtEdit>(R.id.MIKTAR).GetAsFloat().toDouble()
                    mhHr.BELGE_TARIH = kasaIslem.findViewById<BtEdit>(R.id.TARIH).GetAsString()
                    mhHr.kayit_Aciklama = kasaIslem.findViewById<BtEdit>(R.id.KASA_ACIKLAMA).GetAsString()
                    if (mhHr.kayit_Aciklama.length >= 99)
                        mhHr.kayit_Aciklama = mhHr.kayit_Aciklama.substring(0, 99)
                    mhHr.YEVMIYEACIKLAMA = kasaIslem.findViewById<BtEdit>(R.id.YEVMIYE_ACIKLAMA).GetAsString()
                    if (mhHr.YEVMIYEACIKLAMA.length >= 99)
                        mhHr.YEVMIYEACIKLAMA = mhHr.YEVMIYEACIKLAMA.substring(0, 99)
                    if (kasaIslem.findViewById<BtEdit>(R.id.PLASIYER_KODU).btVisible)
                        mhHr.PLASIYERKODU = kasaIslem.findViewById<BtEdit>(R.id.PLASIYER_KODU).GetAsString()
                    if (kasaIslem.findViewById<BtComboBox>(R.id.KONTROL_KODU).btVisible)
                        mhHr.rec_KontrolKodu = Integer.parseInt(kasaIslem.findViewById<BtComboBox>(R.id.KONTROL_KODU).BtDataText())
                    mhHr.modul_Kod = kasaIslem.findViewById<BtEdit>(R.id.MODUL_KOD).GetAsString()
                    mhHr.MODUL_RECNO = BT_Query.getBtTableIdentity()
                    mhHr.MODUL_TBL = "TBLKASAHR"
                    mhHr.mhHrKod = kasaIslem.findViewById<BtEdit>(R.id.CMBK_KODU).GetAsString()
                    mhHr.mhHrIsim = kasaIslem.findViewById<BtEdit>(R.id.CMBK_ISIM).GetAsString()
                    MuhHrIsle(mhHr)
                }
                'K' -> {
                    // Cash-to-cash transfer. The counter document gets the opposite type: "17"
                    // becomes "18", and every other type becomes "17". gcKod is also inverted, so
                    // a 'G' on this cash register is booked as "C" on the other.
                    var Kasa = TKasaHR()
                    Kasa.belgeTipi =
                            (if (kasaIslem.findViewById<BtComboBox>(R.id.BELGE_TIPI).BtDataText() == "17")
                                "18"
                            else
                                "17")
                    Kasa.belgeNo = kasaIslem.findViewById<BtEdit>(R.id.BELGE_NO).GetAsString()
                    Kasa.tarih = kasaIslem.findViewById<BtEdit>(R.id.TARIH).GetAsString()
                    Kasa.evrakNo = kasaIslem.findViewById<BtEdit>(R.id.EVRAK_NO).GetAsString()
                    Kasa.gcKod = if (kasaIslem.GetIslem().rec_ISLEM_CALISMA_TIPI == 'G') "C" else "G"
                    Kasa.tutar = (if (kasaIslem.GetIslem().rec_ISLEM_CALISMA_TIPI == 'G')
                        kasaIslem.findViewById<BtEdit>(R.id.GIREN_TUTAR).GetAsFloat()
                    else
                        kasaIslem.findViewById<BtEdit>(R.id.CIKAN_TUTAR).GetAsFloat()).toDouble()
                    Kasa.subeKodu = appInfo.appSube_Kodu
                    Kasa.kasa_Miktar = kasaIslem.findViewById<BtEdit>(R.id.MIKTAR).GetAsFloat().toDouble()
                    Kasa.kasa_Aciklama = kasaIslem.findViewById<BtEdit>(R.id.KASA_ACIKLAMA).GetAsString()
                    if (Kasa.kasa_Aciklama.length >= 49)
                        Kasa.kasa_Aciklama = Kasa.kasa_Aciklama.substring(0, 49)
                    Kasa.kasaYevmiye_Aciklama = (((((kasaIslem.findViewById<BtEdit>(R.id.EVRAK_NO).GetAsString() + " Nl.") + GetKasaIslemAciklama(if (kasaIslem.findViewById<BtComboBox>(R.id.BELGE_TIPI).BtDataText() == "17") "18" else "17"))
                            + " ") + kasaIslem.findViewById<BtEdit>(R.id.KASA_TANIMI).GetAsString()))
                    if (Kasa.kasaYevmiye_Aciklama.length >= 99)
                        Kasa.kasaYevmiye_Aciklama = Kasa.kasaYevmiye_Aciklama.substring(0, 99)
                    if (kasaIslem.findViewById<BtEdit>(R.id.PLASIYER_KODU).btVisible)
                        Kasa.PLASIYERKODU = kasaIslem.findViewById<BtEdit>(R.id.PLASIYER_KODU).GetAsString()
                    if (kasaIslem.findViewById<BtComboBox>(R.id.KONTROL_KODU).btVisible)
                        Kasa.raporKontrolKodu = Integer.parseInt(kasaIslem.findViewById<BtComboBox>(R.id.KONTROL_KODU).BtDataText())
                    // Unlike the other branches, the module code here is the fixed "VR" and does
                    // not come from the MODUL_KOD field.
                    Kasa.MODUL_KOD = "VR"
                    Kasa.MODUL_RECNO = BT_Query.getBtTableIdentity()
                    Kasa.MODUL_TBL = "TBLKASAHR"
                    Kasa.cmKod = kasaIslem.findViewById<BtEdit>(R.id.CMBK_KODU).GetAsString()
                    Kasa.cmIsim = kasaIslem.findViewById<BtEdit>(R.id.CMBK_ISIM).GetAsString()
                    // The counter register is the account chosen in CMBK_KODU, which is why the
                    // same code also fills cmKod.
                    Kasa.kasaKodu = kasaIslem.findViewById<BtEdit>(R.id.CMBK_KODU).GetAsString()
                    KasaHrIsle(Kasa)
                }
            }
            // Only the item panel is cleared. The header stays, so the next line goes into the
            // same document. MODUL_KOD is set back to "ks", the line list is reloaded, and
            // BELGE_TIPI is enabled again.
            kasaIslem.findViewById<BtPanel>(R.id.PnlKalem).BtClearValues()
            kasaIslem.findViewById<BtEdit>(R.id.MODUL_KOD).SetText("ks")
            kasaIslem.KalemListeYenile()
            (kasaIslem.findViewById<BtComboBox>(R.id.BELGE_TIPI)).isEnabled = true
        }
    }

    /**
     * A line whose REC_NO is 0 or below has never been stored, so the method returns without
     * asking anything.
     */
    override fun BtBeforeDelete() {
        if(kasaIslem.findViewById<BtEdit>(R.id.REC_NO).GetAsInteger() <= 0) return
        if (kasaIslem.findViewById<BtEdit>(R.id.REC_NO).NotIsNull()) {
            var sorgu = BtQuery()
            // The exact line is opened by branch, BELGE_NO and REC_NO before the question is
            // asked.
            sorgu.sql.setText("SELECT * FROM TBLKASAHR WHERE SUBE_KODU = " + appInfo.appSube_Kodu + " AND BELGE_NO = " + kasaIslem.findViewById<BtEdit>(R.id.BELGE_NO).SQLText() + " AND REC_NO = " + kasaIslem.findViewById<BtEdit>(R.id.REC_NO).SQLText())
            sorgu.Open()
            // This method does not delete. It shows the confirmation and hands the open query and
            // this listener to KasaIslemHRBelgeSilListener.
            Sor("Onay", "Kayıt Silinecek Emin misiniz?", null, KasaIslemHRBelgeSilListener(this, sorgu))
        }
    }
}
