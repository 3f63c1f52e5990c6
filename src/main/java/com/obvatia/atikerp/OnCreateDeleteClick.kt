/*
 * Click handler for the document-delete button that asks for confirmation through Sor and leaves
 * the actual deletion to OnCreateDeleteListener.
 */
package com.obvatia.atikerp

import android.view.View
import com.obvatia.bitekmobil.Sor

class OnCreateDeleteClick(val transfer: MobDepoTransfer) : View.OnClickListener {
    override fun onClick(v: View?) {
        Sor("Belge Silme", "Fiş İptal Edilsin Mi?", mListener = OnCreateDeleteListener(this))
    }
}
