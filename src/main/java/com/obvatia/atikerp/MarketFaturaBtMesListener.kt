/*
 * Yes starts the invoice transfer, then a background thread that restarts MarketSatis once the
 * transfer flag is set; no does nothing.
 */
package com.obvatia.atikerp

import com.obvatia.bitekmobil.BtMesEventListener

class MarketFaturaBtMesListener( val click : MarketFaturaClickListener) :BtMesEventListener{
    override fun BtMesEvetClick() {
        click.satis.MarketFaturaAktarim()
        Thread(MarketFaturaEvetRunnable(this)).start()

    }

    override fun BtMesHayirClick() {
        return
    }
}
