/*
 * Resolves the entered salesperson code when its field is left, filling the name from
 * TBLPLASIYERSB. The name is cleared first, so a blank or unknown code leaves it empty; an unknown
 * code also shows a message whose OK button refocuses the code field.
 */
package com.obvatia.atikerp

import com.obvatia.BitekTools.BtEdit
import com.obvatia.bitekmobil.BtEditEventListener
import com.obvatia.bitekmobil.BtMes
import com.obvatia.bitekmobil.BtMesEventListener
import com.obvatia.bitekmobil.BtQuery

class PlasiyerKoduExitListener(private val kart: BanKrediKart) : BtEditEventListener {
    override fun BtExit() {
        kart.findViewById<BtEdit>(R.id.PLASIYER_ADI).SetText("")
        if (kart.findViewById<BtEdit>(R.id.PLASIYER_KODU).BtDataText().isNotEmpty()) {
            val sorgu = BtQuery()
            // Unlike the hand-quoted BtDataText, SQLText is spliced in with no added quotes.
            sorgu.sql.text = "SELECT PLASIYER_ADI FROM TBLPLASIYERSB WHERE PLASIYER_KODU = ${kart.findViewById<BtEdit>(R.id.PLASIYER_KODU).SQLText()}"
            sorgu.Open()
            if (sorgu.Found()) {
                kart.findViewById<BtEdit>(R.id.PLASIYER_ADI).SetText(sorgu.FieldByName("PLASIYER_ADI").AsString())
            } else {
                BtMes(mesaj = "Aranan Plasiyer [ ${kart.findViewById<BtEdit>(R.id.PLASIYER_KODU).GetAsString()} ] için \n Referans Tablosunda Tanım Bulunamadı...", mListener = object : BtMesEventListener {
                    override fun BtMesTamamClick() {
                        kart.findViewById<BtEdit>(R.id.PLASIYER_KODU).Focus()
                    }
                })
            }
            sorgu.Close()
        }
    }
}
