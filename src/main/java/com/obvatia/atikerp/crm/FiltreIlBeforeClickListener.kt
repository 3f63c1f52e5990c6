/*
 * Before the district lookup button acts, rebuilds its SQL from the current province field. A null
 * field or an empty btExData gives empty SQL. Otherwise the query lists ILCE_ISIM and ILCE_KODU
 * for that province code. Unlike the after-guide listener, it leaves the district field alone.
 */
package com.obvatia.atikerp.crm

import android.view.View

import com.obvatia.BitekTools.BitekBt
import com.obvatia.BitekTools.BtEdit
import com.obvatia.atikerp.R
import com.obvatia.bitekmobil.BitekBtEventListener

internal class FiltreIlBeforeClickListener(private val thisApply: View) : BitekBtEventListener {

    override fun BtBeforeClick() {
        if (thisApply.findViewById<BtEdit>(R.id.ADRES_IL).IsNull()) {
            thisApply.findViewById<BitekBt>(R.id.BtnADRES_ILCERehber).setBtSQL("")
        } else if (thisApply.findViewById<BtEdit>(R.id.ADRES_IL).btExData.length == 0) {
            thisApply.findViewById<BitekBt>(R.id.BtnADRES_ILCERehber).setBtSQL("")
        } else {
            thisApply.findViewById<BitekBt>(R.id.BtnADRES_ILCERehber).setBtSQL("SELECT ILCE_ISIM, ILCE_KODU FROM BITEK_ILCELER WHERE IL_KODU = (SELECT IL_KODU FROM BITEK_ILLER WHERE IL_KODU = '" + thisApply.findViewById<BtEdit>(R.id.ADRES_IL).btExData.replace("'", "''") + "')")
        }
    }

}
