/*
 * When PLASIYER_KODU loses focus, BtExit looks up its PLASIYER_ADI in TBLPLASIYERSB and fills the
 * name field. For an unknown code, it shows a message whose OK button returns focus to the code
 * field.
 */
package com.obvatia.atikerp

import com.obvatia.BitekTools.BtEdit
import com.obvatia.bitekmobil.BtEditEventListener
import com.obvatia.bitekmobil.BtMes
import com.obvatia.bitekmobil.BtMesEventListener
import com.obvatia.bitekmobil.BtQuery

class PlasiyerExitListener(private val activity: BankaIslemHR) : BtEditEventListener {

    override fun BtExit() {
        // The name is cleared first, so an empty or unknown code always leaves it blank.
        activity.findViewById<BtEdit>(R.id.PLASIYER_ADI).SetText("")
        if(activity.findViewById<BtEdit>(R.id.PLASIYER_KODU).BtDataText().length > 0){
            val query = BtQuery()
            query.SQL.setText("SELECT PLASIYER_ADI FROM TBLPLASIYERSB WHERE PLASIYER_KODU = ${activity.findViewById<BtEdit>(R.id.PLASIYER_KODU).SQLText()}")
            query.Open()
            if(query.Found()){
                activity.findViewById<BtEdit>(R.id.PLASIYER_ADI).SetText(query.FieldByName("PLASIYER_ADI").AsString())
            }else{
                BtMes("Aranan Plasiyer [ ${activity.findViewById<BtEdit>(R.id.PLASIYER_KODU).GetAsString()} ] için \n Referans Tablosunda Tanım Bulunamadı...", mListener = object : BtMesEventListener{
                    // Focus goes back to PLASIYER_KODU, so the user fixes the code before moving
                    // on.
                    override fun BtMesTamamClick() {
                        activity.findViewById<BtEdit>(R.id.PLASIYER_KODU).Focus()
                    }
                })
            }
            query.Close()
        }
    }
}
