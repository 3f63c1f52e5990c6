/*
 * Clears the date filter in the filter dialog. The ajanda dates are cleared when activeList is 2,
 * and the not dates for any other list. The matching ownership flag returns to
 * crm.banaAitKayitlarOndeger.
 */
package com.obvatia.atikerp.crm

import android.app.AlertDialog
import android.view.View
import com.obvatia.BitekTools.BtCheck
import com.obvatia.BitekTools.BtEdit
import com.obvatia.atikerp.R

class FiltreDateResetClickListener(aRoot: View, aCRM: CRM, aBuilderFiltre: AlertDialog.Builder): View.OnClickListener
{
    var root = aRoot
    var crm = aCRM
    var builderFiltre = aBuilderFiltre

    override fun onClick(p0: View?)
    {
        if (crm.activeList == 2)
        {
            crm.ajandaBasTarF = ""
            crm.ajandaBitTarF = ""
            crm.ajandaPlAitF = crm.banaAitKayitlarOndeger
        }
        else
        {
            crm.notBasTarF = ""
            crm.notBitTarF = ""
            crm.notPlAitF = crm.banaAitKayitlarOndeger
        }

        // The views are refilled from the fields that were just reset, so the dialog and CRM state
        // stay identical. Nothing is saved or reloaded here.
        root.findViewById<BtEdit>(R.id.BAS_TAR).SetText(if(crm.activeList == 2){crm.ajandaBasTarF} else {crm.notBasTarF})
        root.findViewById<BtEdit>(R.id.BIT_TAR).SetText(if(crm.activeList == 2){crm.ajandaBitTarF} else {crm.notBitTarF})
        // The checkbox is selected only when the reset flag equals "E".
        root.findViewById<BtCheck>(R.id.cbBanaAitAjandaNot).setSelect(if(crm.activeList == 2){crm.ajandaPlAitF} else {crm.notPlAitF} == "E")
    }
}
