/*
 * Routes a tapped row: in group mode it opens that group's stock list, otherwise item entry.
 */
package com.obvatia.atikerp

class MarketSatisItemRunnable(private val listener :MarketSatisItemClickListener,private val index :Int) :Runnable {
    override fun run() {
        if (listener.satis.onGrup){
            if (!listener.satis.onGrupTemp)
                listener.satis.StokListe(index)
            else
                listener.satis.StokListe(listener.satis.grupListe.indexOf(listener.satis.tempGrupListe[index]))
            // The filtered-list flag is cleared after use.
            listener.satis.onGrupTemp = false
        }
        else{
            listener.satis.KalemGiris(index)
        }
    }
}
