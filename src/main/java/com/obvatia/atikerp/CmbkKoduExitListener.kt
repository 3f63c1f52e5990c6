/*
 * When focus leaves the CMBK_KODU edit, BtExit clears CMBK_ISIM and, if a code was entered, looks
 * that code up in one of several tables chosen by activity.GetIslem().rec_ISLEM_MODUL_KODU. The
 * first `when` builds the query text and sets sField, the column that holds the name. A second
 * `when` on the same module code then checks the row that was found. On success it writes the name
 * into CMBK_ISIM and runs EVRAK_NO's own exit listener. On failure it shows a BtMes whose
 * CmbkKoduOdakListener receives both the query and this listener, and the query is closed last in
 * every path.
 */
package com.obvatia.atikerp

import com.obvatia.BitekTools.BtEdit
import com.obvatia.BitekTools.BtLabel
import com.obvatia.atikerp.Libs.genelPrm
import com.obvatia.bitekmobil.BtEditEventListener
import com.obvatia.bitekmobil.BtMes
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.appInfo

class CmbkKoduExitListener(internal val activity: BankaIslemHR) : BtEditEventListener {

    override fun BtExit() {
        var sTableName: String
        val controlVal = activity.findViewById<BtEdit>(R.id.CMBK_ISIM)
        var query: BtQuery
        var sField = ""

        controlVal.SetText("")
        // CMBK_ISIM is cleared first so that a stale name never stays on screen. When CMBK_KODU is
        // null, nothing else runs and the name stays empty.
        if (activity.findViewById<BtEdit>(R.id.CMBK_KODU).NotIsNull()) {
            query = BtQuery()
            // The module codes here must match those in the `when` at the Found() check, which
            // reads sField through FieldByName(sField). A code that is added here without a case
            // there is queried but never shown.
            when (activity.GetIslem().rec_ISLEM_MODUL_KODU) {
                'B' -> {
                    sTableName = "TBLBANKASB"
                    sField = "BANKA_HESAP_ISIM"
                    query.SQL.setText("SELECT BANKA_HESAP_KODU, BANKA_HESAP_ISIM ")
                    // MUH_HESAP_KODU is selected only when ledger integration is on. The later
                    // IfFieldExists check therefore enforces a non-empty code only in that mode.
                    if (activity.muhPrm.rec_MUHASEBE_ENTEGRE_MI)
                        query.SQL.Add(", IFNULL(MUH_HESAP_KODU, '') AS MUH_HESAP_KODU\n")
                    // A NULL HESAP_DURUM counts as 0, so only rows whose status is 0 or NULL can
                    // match.
                    query.SQL.Add("FROM $sTableName WHERE 1=1 AND IFNULL(HESAP_DURUM,0) = 0 AND BANKA_HESAP_KODU = ${activity.findViewById<BtEdit>(R.id.CMBK_KODU).SQLText()}")
                }
                'C' -> {
                    // PLASIYER_KODU is cleared for every new cari lookup. It is refilled further
                    // down only when the found row has a non-empty CARI_PLASIYER_KODU.
                    activity.findViewById<BtEdit>(R.id.PLASIYER_KODU).SetText("")
                    sTableName = "TBLCARISB"
                    sField = "CARI_ADI"
                    query.SQL.setText("SELECT $sField")
                    // CARI_PLASIYER_KODU is selected only when rec_PLASIYER_UYGULAMASI is 'E' and
                    // bankaPrm.rec_PLASIYER_SORULSUN_MU is true. Otherwise IfFieldExists is false
                    // later and the plasiyer field stays empty.
                    if (genelPrm.rec_PLASIYER_UYGULAMASI == 'E' && activity.bankaPrm.rec_PLASIYER_SORULSUN_MU)
                        query.SQL.Add(", IFNULL(CARI_PLASIYER_KODU, '') AS CARI_PLASIYER_KODU")
                    if (activity.muhPrm.rec_MUHASEBE_ENTEGRE_MI)
                        query.SQL.Add(", IFNULL(MUHASEBE_KODU, '') AS MUHASEBE_KODU")
                    // CARI_TIPI is always selected, and the trailing newline separates the column
                    // list from FROM whichever optional columns were added.
                    query.SQL.Add(", CARI_TIPI\n")
                    query.SQL.Add("FROM $sTableName WHERE 1=1 AND CARI_KODU = ${activity.findViewById<BtEdit>(R.id.CMBK_KODU).SQLText()}")
                }
                'K' -> {
                    sTableName = "TBLKASASB"
                    sField = "KASA_TANIMI"
                    query.SQL.setText("SELECT $sField")
                    if (activity.muhPrm.rec_MUHASEBE_ENTEGRE_MI)
                        query.SQL.Add(", IFNULL(MUHASEBE_KODU, '') AS MUHASEBE_KODU\n")
                    // 'K' limits the match to the app's own SUBE_KODU, while 'T' below matches the
                    // opposite: kasa rows of other branches that belong to ISLETME_NO 1.
                    query.SQL.Add("FROM $sTableName WHERE 1=1 AND SUBE_KODU = ${appInfo.appSube_Kodu} AND KASA_KODU = ${activity.findViewById<BtEdit>(R.id.CMBK_KODU).SQLText()}")
                }
                'T' -> {
                    sTableName = "TBLKASASB"
                    sField = "KASA_TANIMI"
                    query.SQL.setText("SELECT $sField FROM $sTableName WHERE 1=1 AND SUBE_KODU <> ${appInfo.appSube_Kodu} AND SUBE_KODU IN (SELECT SUBE_KODU FROM TBLSUBELER WHERE ISLETME_NO = 1) /*AND IFNULL(PASIF_KART,0)=0*/ AND KASA_KODU = ${activity.findViewById<BtEdit>(R.id.CMBK_KODU).SQLText()}")
                }
                'S' -> {
                    sTableName = "TBLSTOKSB"
                    sField = "STOK_ADI"
                    // Stock rows whose STOK_TIPI is 'X' never match.
                    query.SQL.setText("SELECT $sField FROM $sTableName WHERE 1=1 AND STOK_TIPI<>'X' AND STOK_KODU = ${activity.findViewById<BtEdit>(R.id.CMBK_KODU).SQLText()}")
                }
                'F', 'M' -> {
                    sTableName = "TBLMUHSB"
                    sField = "HESAP_ADI"
                    // Only rows with HESAP_TURU 'M' whose MODUL_BAGLANTI is 0 or NULL match.
                    query.SQL.setText("SELECT $sField FROM $sTableName WHERE 1=1 AND HESAP_KODU = ${activity.findViewById<BtEdit>(R.id.CMBK_KODU).SQLText()} AND HESAP_TURU = 'M' AND IFNULL(MODUL_BAGLANTI, 0) = 0")
                }
            }
            query.Open()
            if (query.Found()) {
                when (activity.GetIslem().rec_ISLEM_MODUL_KODU) {
                    'B' -> {

                        // An account equal to the one already in BANKA_HESAPKODU is rejected
                        // before the ledger-code check. If the user enters the same code in both
                        // fields, the first message is shown.
                        if(query.FieldByName("BANKA_HESAP_KODU").AsString() == activity.findViewById<BtEdit>(R.id.BANKA_HESAPKODU).GetAsString()){
                            BtMes("Farklı Banka Hesabı Seçilmeli", mListener = CmbkKoduOdakListener(query, this))
                        }else if(query.IfFieldExists("MUH_HESAP_KODU") && query.FieldByName("MUH_HESAP_KODU").AsString().length == 0){
                            BtMes("Banka Muhasebe Kodu Tanımsız. Lütfen Tanımlayınız.", mListener = CmbkKoduOdakListener(query, this))
                        }else{
                            activity.findViewById<BtEdit>(R.id.CMBK_ISIM).SetText(query.FieldByName(sField).AsString())
                            // Running EVRAK_NO's exit handler after the name is filled lets that
                            // handler react to the new code. When EVRAK_NO has no listener, this
                            // step is skipped.
                            if (activity.findViewById<BtEdit>(R.id.EVRAK_NO).btEditEventListener != null) {
                                activity.findViewById<BtEdit>(R.id.EVRAK_NO).btEditEventListener!!.BtExit()
                            }
                        }
                    }

                    'C' -> {
                        // muhasebeKodu stays empty unless the cari type supplies a ledger account
                        // that is not detailed per card.
                        var muhasebeKodu = ""

                        // ÖNCE CARITIPI_ICINDE TAKIP EDECEGİZ
                        with(BtQuery()) {
                            // This is a separate query chain that goes from the card's CARI_TIPI
                            // to TBLCARITIP, with single quotes doubled. If the type row has
                            // MUHASEBE_HESAP_DETAYLI "H" and MUHASEBE_HESABI "120", muhasebeKodu
                            // becomes "120" and an empty card MUHASEBE_KODU is accepted.
                            SQL.setText("SELECT CARI_TIPI FROM TBLCARISB WHERE CARI_KODU = '${activity.findViewById<BtEdit>(R.id.CMBK_KODU).BtDataText().replace("'", "''")}'")
                            Open()
                            if (Found()) {
                                val cariTipi = FieldByName("CARI_TIPI").AsString()
                                // The same BtQuery is closed before its SQL is replaced and it is
                                // reopened for the second table.
                                Close()
                                SQL.setText("SELECT MUHASEBE_HESABI,MUHASEBE_HESAP_DETAYLI FROM TBLCARITIP WHERE CARITIPI = '${cariTipi.replace("'", "''")}'")
                                Open()
                                if (Found() && FieldByName("MUHASEBE_HESAP_DETAYLI").AsString() == "H") {
                                    muhasebeKodu = FieldByName("MUHASEBE_HESABI").AsString()
                                    println("muhasebeKodu $muhasebeKodu")
                                }
                            }
                            // This Close runs whether or not either lookup found a row.
                            Close()
                        }

                        // The card is rejected only when the MUHASEBE_KODU column was selected and
                        // is empty and the type gave no code. When integration is off, the column
                        // is absent and the card always passes.
                        if((query.IfFieldExists("MUHASEBE_KODU") && query.FieldByName("MUHASEBE_KODU").AsString().length == 0) && muhasebeKodu.length == 0 ){
                            BtMes("Cari Muhasebe Kodu Tanımsız. Kart Kullanımına İzin Verilmeyecek. Lütfen Tanımlayınız.", mListener = CmbkKoduOdakListener(query, this))
                        }else {
                            activity.findViewById<BtEdit>(R.id.CMBK_ISIM).SetText(query.FieldByName(sField).AsString())
                            if (activity.findViewById<BtEdit>(R.id.EVRAK_NO).btEditEventListener != null) {
                                activity.findViewById<BtEdit>(R.id.EVRAK_NO).btEditEventListener!!.BtExit()
                            }
                            // The plasiyer code from the card is written into PLASIYER_KODU, and
                            // that field's exit listener is then fired so its dependent fields
                            // update.
                            if (query.IfFieldExists("CARI_PLASIYER_KODU")) {
                                if (query.FieldByName("CARI_PLASIYER_KODU").AsString().length > 0) {
                                    activity.findViewById<BtEdit>(R.id.PLASIYER_KODU).SetText(query.FieldByName("CARI_PLASIYER_KODU").AsString())
                                    if (activity.findViewById<BtEdit>(R.id.PLASIYER_KODU).btEditEventListener != null) {
                                        activity.findViewById<BtEdit>(R.id.PLASIYER_KODU).btEditEventListener!!.BtExit()
                                    }
                                }
                            }
                        }
                    }
                    'F', 'M', 'T', 'S' -> {
                        // These modules need no extra check; a found row is enough to fill the
                        // name.
                        activity.findViewById<BtEdit>(R.id.CMBK_ISIM).SetText(query.FieldByName(sField).AsString())
                        if (activity.findViewById<BtEdit>(R.id.EVRAK_NO).btEditEventListener != null) {
                            activity.findViewById<BtEdit>(R.id.EVRAK_NO).btEditEventListener!!.BtExit()
                        }
                    }
                    'K' -> {
                        // The message quotes both the entered code and the found name so that the
                        // user can find the kasa card to fix.
                        if(query.IfFieldExists("MUHASEBE_KODU") && query.FieldByName("MUHASEBE_KODU").AsString().length == 0){
                            BtMes("Kasa Muhasebe Kodu Tanımsız. Lütfen Tanımlayınız. ( ${activity.findViewById<BtEdit>(R.id.CMBK_KODU).GetAsString()} : ${query.FieldByName(sField).AsString()} )", mListener = CmbkKoduOdakListener(query, this))
                        }else {
                            activity.findViewById<BtEdit>(R.id.CMBK_ISIM).SetText(query.FieldByName(sField).AsString())
                            if (activity.findViewById<BtEdit>(R.id.EVRAK_NO).btEditEventListener != null) {
                                activity.findViewById<BtEdit>(R.id.EVRAK_NO).btEditEventListener!!.BtExit()
                            }
                        }
                    }
                }
            } else {
                // The message text starts with the CMBK_KODU_L label, so it names whatever kind of
                // code the screen is asking for.
                BtMes("${activity.findViewById<BtLabel>(R.id.CMBK_KODU_L).text} Tanımı Bulunamadı", mListener = CmbkKoduOdakListener(query, this))
            }
            // The query is closed after the checks and any BtMes call, including the not-found
            // path.
            query.Close()
        }
    }
}
