/*
 * Opens the delete confirmation prompt; MarketDeleteBtMesListener receives the answer and reaches
 * satis through this instance.
 */
package com.obvatia.atikerp

import android.view.View
import com.obvatia.bitekmobil.Sor

class MarketDeleteClickListener( val satis :MarketSatis) :View.OnClickListener{
    override fun onClick(view: View?) {
        val sorBtMesListener = MarketDeleteBtMesListener(this)
        Sor("Belge Silme", "Fiş İptal Edilsin Mi?", mListener = sorBtMesListener)
    }

}
