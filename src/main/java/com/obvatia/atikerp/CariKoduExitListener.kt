/*
 * Runs when the account code field is left: it clears the account name, looks the code up, and
 * then either fills the name, card holder and salesperson fields or shows a message. Record type M
 * reads TBLMUHSB, and any other type reads TBLCARISB, adding salesperson and accounting code
 * columns only when their parameters are on. After a name is filled, it re-runs the exit handler
 * of EVRAK_NO so dependent fields follow. The salesperson block at the end runs whether or not the
 * lookup found a row.
 */
package com.obvatia.atikerp

import com.obvatia.BitekTools.BitekBt
import com.obvatia.BitekTools.BtComboBox
import com.obvatia.BitekTools.BtEdit
import com.obvatia.BitekTools.BtLabel
import com.obvatia.atikerp.Libs.genelPrm
import com.obvatia.bitekmobil.BtEditEventListener
import com.obvatia.bitekmobil.BtMes
import com.obvatia.bitekmobil.BtMesEventListener
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.appInfo

class CariKoduExitListener(private val kart: BanKrediKart) : BtEditEventListener {
    override fun BtExit() {
        // Cleared first, so a failed, blocked or rejected lookup leaves no name from the previous
        // code.
        kart.findViewById<BtEdit>(R.id.CARI_ADI).SetText("")
        var geciciMuhasebeKodu = ""

        // Nothing below, including the salesperson setup, runs when NotIsNull is false.
        if (kart.findViewById<BtEdit>(R.id.CARI_KODU).NotIsNull()) {
            val query = BtQuery()
            // alan names the column copied into CARI_ADI and must match the SELECT chosen below.
            var alan = "CARI_ADI"
            // M mode applies only when the record type combo is visible and set to M; a hidden
            // combo falls through to the current-account query.
            if (kart.findViewById<BtComboBox>(R.id.KK_KAYIT_TIPI).btVisible && kart.findViewById<BtComboBox>(R.id.KK_KAYIT_TIPI).BtDataText() == "M") {
                query.sql.text = "SELECT HESAP_ADI FROM TBLMUHSB WHERE 1=1 AND HESAP_KODU = ${kart.findViewById<BtEdit>(R.id.CARI_KODU).SQLText()} AND HESAP_TURU = 'M' AND IFNULL(MODUL_BAGLANTI, 0) = 0"
                alan = "HESAP_ADI"
            } else {
                query.sql.text = "SELECT CARI_ADI"
                // Each appended piece starts with a comma, so the column list stays valid for any
                // combination of the two flags.
                if (genelPrm.rec_PLASIYER_UYGULAMASI == 'E' && kart.bankaPrm.rec_PLASIYER_SORULSUN_MU) {
                    query.sql.Add(", IFNULL(CARI_PLASIYER_KODU, '') AS CARI_PLASIYER_KODU")
                }
                if (kart.muhPrm.rec_MUHASEBE_ENTEGRE_MI) {
                    query.sql.Add(", IFNULL(MUHASEBE_KODU, '') AS MUHASEBE_KODU")
                }
                // CARI_TIPI always closes the column list, and its newline separates the list from
                // FROM.
                query.sql.Add(", CARI_TIPI\n")

                query.sql.Add("FROM TBLCARISB WHERE 1=1 AND CARI_KODU = ${kart.findViewById<BtEdit>(R.id.CARI_KODU).SQLText()}")
            }
            println("muhasebe kod" + query.sql.text)
            query.Open()
            if (query.Found()) {
                println("MUHASEBE_KODU :" + query.FieldByName("MUHASEBE_KODU").AsString())

                if (kart.findViewById<BtComboBox>(R.id.KK_KAYIT_TIPI).btVisible && kart.findViewById<BtComboBox>(R.id.KK_KAYIT_TIPI).BtDataText() == "M") {
                    // In M mode the name is accepted only with accounting integration on;
                    // otherwise the code is cleared and refocused.
                    if (kart.muhPrm.rec_MUHASEBE_ENTEGRE_MI) {
                        kart.findViewById<BtEdit>(R.id.CARI_ADI).SetText(query.FieldByName(alan).AsString())

                        //CARI ADI bilgisi degistgi icin eurim
                        kart.findViewById<BtEdit>(R.id.EVRAK_NO).btEditEventListener?.BtExit()
                    } else {
                        kart.findViewById<BtEdit>(R.id.CARI_KODU).SetText("")
                        kart.findViewById<BtEdit>(R.id.CARI_KODU).Focus()
                    }
                } else {
                    // Looks up the account's type to find a fallback accounting code, used only
                    // when MUHASEBE_HESAP_DETAYLI is H.
                    val sorgu2 = BtQuery()
                    // Quotes are doubled by hand here, while query relies on SQLText.
                    sorgu2.sql.text = "SELECT CARI_TIPI FROM TBLCARISB WHERE CARI_KODU = '${kart.findViewById<BtEdit>(R.id.CARI_KODU).BtDataText().replace("'", "''")}'"
                    sorgu2.Open()
                    if (sorgu2.Found()) {
                        // The same query object is reused, so CARI_TIPI is read into the new SQL
                        // before the second Open replaces the first result.
                        sorgu2.sql.text = "SELECT MUHASEBE_HESABI,MUHASEBE_HESAP_DETAYLI FROM TBLCARITIP WHERE CARITIPI = '${sorgu2.FieldByName("CARI_TIPI").AsString().replace("'", "''")}'"
                        sorgu2.Open()

                        if (sorgu2.Found() && sorgu2.FieldByName("MUHASEBE_HESAP_DETAYLI").AsString() == "H") {
                            geciciMuhasebeKodu = sorgu2.FieldByName("MUHASEBE_HESABI").AsString()

                            println("muhasebeKodu $geciciMuhasebeKodu")

                        }
                    }
                    // The account is blocked only when MUHASEBE_KODU was selected, is empty, and
                    // no type fallback was found; without the column the check passes. Example:
                    // MUHASEBE_KODU '' with a type of H and MUHASEBE_HESABI 120 gives
                    // geciciMuhasebeKodu '120', so the name is filled.
                    if (query.IfFieldExists("MUHASEBE_KODU") && query.FieldByName("MUHASEBE_KODU").AsString().isEmpty() && geciciMuhasebeKodu.isEmpty()) {
                        BtMes("Cari Muhasebe Kodu Tanımsız. Kart Kullanımına İzin Verilmeyecek. Lütfen Tanımlayınız.", mListener = object : BtMesEventListener {
                            override fun BtMesTamamClick() {
                                kart.findViewById<BtEdit>(R.id.CARI_KODU).Focus()
                            }
                        })

                    } else {
                        kart.findViewById<BtEdit>(R.id.CARI_ADI).SetText(query.FieldByName(alan).AsString())

                        // The holder is copied from the name only when the field is shown and
                        // still empty, so a typed holder is kept.
                        if (kart.findViewById<BtEdit>(R.id.KK_SAHIBI).btVisible && kart.findViewById<BtEdit>(R.id.KK_SAHIBI).IsNull()) {
                            kart.findViewById<BtEdit>(R.id.KK_SAHIBI).SetText(kart.findViewById<BtEdit>(R.id.CARI_ADI).GetAsString())
                        }

                        //CARI ADI bilgisi degistgi icin eurim
                        kart.findViewById<BtEdit>(R.id.EVRAK_NO).btEditEventListener?.BtExit()

                        // A non-empty salesperson code on the account is copied in, resolved
                        // through its exit handler and locked.
                        if (query.IfFieldExists("CARI_PLASIYER_KODU") && query.FieldByName("CARI_PLASIYER_KODU").AsString().isNotEmpty()) {
                            kart.findViewById<BtEdit>(R.id.PLASIYER_KODU).SetText(query.FieldByName("CARI_PLASIYER_KODU").AsString())
                            kart.findViewById<BtEdit>(R.id.PLASIYER_KODU).btEditEventListener?.BtExit()
                            kart.findViewById<BtEdit>(R.id.PLASIYER_KODU).btEnable = false
                        }
                    }
                }
            } else {
                // The message names the field by its on-screen label text.
                BtMes(mListener = object : BtMesEventListener {
                    override fun BtMesTamamClick() {
                        kart.findViewById<BtEdit>(R.id.CARI_KODU).Focus()
                    }
                }, mesaj = "${kart.findViewById<BtLabel>(R.id.CARI_KODU_L).text} Tanımı Bulunamadı")
            }

            query.Close()

            // Runs after both found and not-found results, so a user default below overrides a
            // salesperson copied from the account.
            if (genelPrm.rec_PLASIYER_UYGULAMASI == 'E' && kart.bankaPrm.rec_PLASIYER_SORULSUN_MU) {
                kart.findViewById<BtEdit>(R.id.PLASIYER_KODU).btCancellIsNull = true
                // The lookup lists salespersons with no ACIK_SUBELER, or whose list holds the
                // current branch in parentheses; branch 3 matches '(3)'.
                kart.findViewById<BitekBt>(R.id.BtnPLASIYER_KODURehber).btSQL = "SELECT PLASIYER_KODU, PLASIYER_ADI FROM TBLPLASIYERSB WHERE 1=1 " + " AND (IFNULL(ACIK_SUBELER, '') = '' OR ACIK_SUBELER LIKE '%(" + appInfo.appSube_Kodu + ")%') "

                // A user default salesperson is always locked; non-super users also lose the
                // lookup button.
                if (appInfo.userSettings.rec_PLASIYER_KODU.isNotEmpty()) {
                    kart.findViewById<BtEdit>(R.id.PLASIYER_KODU).SetText(appInfo.userSettings.rec_PLASIYER_KODU)
                    kart.findViewById<BtEdit>(R.id.PLASIYER_KODU).btEnable = false
                    if (!appInfo.userSettings.USUPER_USER) {
                        kart.findViewById<BtEdit>(R.id.PLASIYER_KODU).btEnable = false
                        kart.findViewById<BitekBt>(R.id.BtnPLASIYER_KODURehber).btEnabled = false
                    }
                }
                // Re-runs the exit handler to refresh the salesperson name for whatever code the
                // field now holds.
                kart.findViewById<BtEdit>(R.id.PLASIYER_KODU).btEditEventListener?.BtExit()
            }
        }
    }
}
