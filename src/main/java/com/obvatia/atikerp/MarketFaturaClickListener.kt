/*
 * Asks for stock and quantity approval, using the text from satis.MarketFaturaAktarımSoru() as the
 * message; MarketFaturaBtMesListener handles the answer.
 */
package com.obvatia.atikerp

import android.view.View
import com.obvatia.bitekmobil.Sor

class MarketFaturaClickListener(val satis: MarketSatis) :View.OnClickListener{
    override fun onClick(view: View?) {
        val sorBtMesListener = MarketFaturaBtMesListener(this)
        Sor("Stok Ve Miktar Onay",satis.MarketFaturaAktarımSoru().toString(),mListener = sorBtMesListener)
    }

}
