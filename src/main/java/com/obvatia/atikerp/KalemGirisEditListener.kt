/*
 * Converts the GCMIK quantity field between units as it gains and loses focus, with SATRISK1 as
 * the factor and the ISK_TIP1 combo as the unit switch. BtEnter divides and moves the combo to
 * entry 1. BtExit records the unit and value on the transfer activity, resets the combo, then
 * multiplies back.
 */
package com.obvatia.atikerp

import android.app.AlertDialog
import android.view.View
import com.obvatia.BitekTools.BtComboBox
import com.obvatia.BitekTools.BtEdit
import com.obvatia.bitekmobil.BtEditEventListener

class KalemGirisEditListener(private val view: View, private val transfer: MobDepoTransfer, private val kalemMi: Boolean, private val index: Int, private val dialog: AlertDialog) :
    BtEditEventListener {

    override fun BtEnter() {

        if( view.findViewById<BtComboBox>(R.id.ISK_TIP1).ItemIndex()==0 && view.findViewById<BtComboBox>(R.id.ISK_TIP1).btVisible){

            view.findViewById<BtEdit>(R.id.GCMIK).nextFocusDownId=view.findViewById<BtEdit>(R.id.SATRISK1).id

            // For example, GCMIK 12 and SATRISK1 4 show 3.0. A SATRISK1 of 0 gives Infinity, and
            // non-numeric text throws.
            view.findViewById<BtEdit>(R.id.GCMIK).SetText((view.findViewById<BtEdit>(R.id.GCMIK).BtDataText().toDouble() / view.findViewById<BtEdit>(R.id.SATRISK1).BtDataText().toDouble()).toString())

            view.findViewById<BtComboBox>(R.id.ISK_TIP1).SetSelection(1)

        }

    }

    override fun BtExit() {
        if(view.findViewById<BtComboBox>(R.id.ISK_TIP1).btVisible){
            transfer.cevrimBirimii = view.findViewById<BtComboBox>(R.id.ISK_TIP1).BtDataText();
            // This must be read before the reset below, which forces ItemIndex to 0.
            val birimSecili = view.findViewById<BtComboBox>(R.id.ISK_TIP1).ItemIndex()!=0
            view.findViewById<BtComboBox>(R.id.ISK_TIP1).SetSelection(0)

           // This is stored before the multiply, so it keeps the converted value; for example, 3.0
           // is stored and GCMIK shows 12.0 again.
           transfer.cevrimDegerii = view.findViewById<BtEdit>(R.id.GCMIK).BtDataText().toDouble();

            if(birimSecili)
            view.findViewById<BtEdit>(R.id.GCMIK).SetText((view.findViewById<BtEdit>(R.id.SATRISK1).BtDataText().toDouble() * view.findViewById<BtEdit>(R.id.GCMIK).BtDataText().toDouble()).toString());
        }
    }


}
