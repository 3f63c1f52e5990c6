/*
 * Applies the filter dialog to the CRM screen. It reads the start and end date fields and the
 * checkbox into either the agenda or the note filter fields, depending on crm.activeList. It may
 * also store those three values, then reloads the matching list.
 */
package com.obvatia.atikerp.crm

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View

import com.obvatia.BitekTools.BtCheck
import com.obvatia.BitekTools.BtEdit
import com.obvatia.atikerp.R
import com.obvatia.bitekmobil.KayitliVeriInt
import com.obvatia.bitekmobil.VeriKaydetString

internal class FiltreApplyClickListener(private val thisApply: View, private val crm: CRM, private val builderFiltre: AlertDialog.Builder) : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface, i: Int) {
        // activeList 2 selects the agenda filters; any other value falls through to the note
        // filters.
        if (crm.activeList == 2) {
            crm.ajandaBasTarF = thisApply.findViewById<BtEdit>(R.id.BAS_TAR).GetAsString()
            crm.ajandaBitTarF = thisApply.findViewById<BtEdit>(R.id.BIT_TAR).GetAsString()
            // The stored value is the checkbox's own btValueChecked or btValueUnChecked string,
            // not a boolean.
            crm.ajandaPlAitF = if (thisApply.findViewById<BtCheck>(R.id.cbBanaAitAjandaNot).isChecked) {
                thisApply.findViewById<BtCheck>(R.id.cbBanaAitAjandaNot).btValueChecked
            } else {
                thisApply.findViewById<BtCheck>(R.id.cbBanaAitAjandaNot).btValueUnChecked
            }

            // The values are written under their CRM_Ajanda keys only when the stored
            // CRMFiltreKaydet int is 0; the refresh below runs either way.
            if (KayitliVeriInt("CRMFiltreKaydet") == 0) {
                VeriKaydetString(crm.ajandaBasTarF, "CRM_AjandaBasTarF")
                VeriKaydetString(crm.ajandaBitTarF, "CRM_AjandaBitTarF")
                VeriKaydetString(crm.ajandaPlAitF, "CRM_AjandaPlAitF")
            }

            crm.AjandaListeYenile()
        } else {
            crm.notBasTarF = thisApply.findViewById<BtEdit>(R.id.BAS_TAR).GetAsString()
            crm.notBitTarF = thisApply.findViewById<BtEdit>(R.id.BIT_TAR).GetAsString()
            crm.notPlAitF = if (thisApply.findViewById<BtCheck>(R.id.cbBanaAitAjandaNot).isChecked) {
                thisApply.findViewById<BtCheck>(R.id.cbBanaAitAjandaNot).btValueChecked
            } else {
                thisApply.findViewById<BtCheck>(R.id.cbBanaAitAjandaNot).btValueUnChecked
            }
            // Same rule as the agenda branch, using the CRM_Not keys.
            if (KayitliVeriInt("CRMFiltreKaydet") == 0) {
                VeriKaydetString(crm.notBasTarF, "CRM_NotBasTarF")
                VeriKaydetString(crm.notBitTarF, "CRM_NotBitTarF")
                VeriKaydetString(crm.notPlAitF, "CRM_NotPlAitF")
            }
            crm.NotListeYenile()
        }
    }

}
