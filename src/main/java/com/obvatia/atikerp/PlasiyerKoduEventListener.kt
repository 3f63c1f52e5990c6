/*
 * On BtExit, clears the salesperson name field and, if a code was entered, looks it up in
 * TBLPLASIYERSB. A match fills PLASIYER_ADI. No match shows a message whose OK handler puts focus
 * back on the code field.
 */
package com.obvatia.atikerp

import com.obvatia.BitekTools.BtEdit
import com.obvatia.bitekmobil.BtEditEventListener
import com.obvatia.bitekmobil.BtMes
import com.obvatia.bitekmobil.BtMesEventListener
import com.obvatia.bitekmobil.BtQuery

class PlasiyerKoduEventListener(activity: BankaAcilisHR) : BtEditEventListener {
    private val hr : BankaAcilisHR

    init {
        this.hr = activity
    }
    override fun BtExit() {
        hr.findViewById<BtEdit>(R.id.PLASIYER_ADI).SetText("")
        // With an empty code, the name stays blank and no query runs.
        if (hr.findViewById<BtEdit>(R.id.PLASIYER_KODU).BtDataText().length > 0) {
            val qryCari = BtQuery()
            qryCari.SQL.setText("SELECT PLASIYER_ADI FROM TBLPLASIYERSB WHERE PLASIYER_KODU = " + hr.findViewById<BtEdit>(R.id.PLASIYER_KODU).SQLText())
            qryCari.Open()
            if (qryCari.Found()){
                hr.findViewById<BtEdit>(R.id.PLASIYER_ADI).SetText(qryCari.FieldByName("PLASIYER_ADI").AsString())
            }
            else {
                // The handler captures hr, so the focus goes back to the same form's code field.
                val event = object: BtMesEventListener {
                    override fun BtMesTamamClick() {
                        hr.findViewById<BtEdit>(R.id.PLASIYER_KODU).Focus()
                    }
                }
                BtMes("Aranan Plasiyer [ " + hr.findViewById<BtEdit>(R.id.PLASIYER_KODU).GetAsString() + " ] için \n " +
                        "Referans Tablosunda Tanım Bulunamadı...",
                    null, null, event)

            }
            // Close runs in both the found and the not-found branch.
            qryCari.Close()
        }
    }

}
