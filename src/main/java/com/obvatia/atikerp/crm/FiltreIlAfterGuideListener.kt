/*
 * After the province lookup finishes, sets the district lookup button's SQL to list districts for
 * the chosen province code. The SQL is empty if no code is present. It then clears the district
 * field, so a district from the earlier province is not kept.
 */
package com.obvatia.atikerp.crm

import android.view.View

import com.obvatia.BitekTools.BitekBt
import com.obvatia.BitekTools.BtEdit
import com.obvatia.atikerp.R
import com.obvatia.bitekmobil.BitekBtEventListener

internal class FiltreIlAfterGuideListener(private val thisApply: View) : BitekBtEventListener {

    override fun BtAfterGuide() {
        // Single quotes in btExData are doubled so the code stays inside the quoted SQL literal.
        thisApply.findViewById<BitekBt>(R.id.BtnADRES_ILCERehber).setBtSQL(if (thisApply.findViewById<BtEdit>(R.id.ADRES_IL).NotIsNull() && thisApply.findViewById<BtEdit>(R.id.ADRES_IL).btExData.length > 0)
            "SELECT ILCE_ISIM, ILCE_KODU FROM BITEK_ILCELER WHERE IL_KODU = (SELECT IL_KODU FROM BITEK_ILLER WHERE IL_KODU = '" + thisApply.findViewById<BtEdit>(R.id.ADRES_IL).btExData.replace("'", "''") + "')"
        else
            "")
        thisApply.findViewById<BtEdit>(R.id.ADRES_ILCE).Clear()
    }

}
