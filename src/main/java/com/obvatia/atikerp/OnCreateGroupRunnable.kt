/*
 * Runs off the UI thread after a list tap, and loads either a group's stock list or the item entry
 * for the tapped row.
 */
package com.obvatia.atikerp

class OnCreateGroupRunnable(private val outer: OnCreateItemClickListener, private val index: Int): Runnable {
    override fun run() {
        if(outer.transfer.onGrup) {
            if(!outer.transfer.onGrupTemp) {
                outer.transfer.StokListe(index)
            }
            else {
                // While onGrupTemp is set, index points into tempGrupListe, so indexOf maps it
                // back to its position in grupListe.
                outer.transfer.StokListe(outer.transfer.grupListe.indexOf(outer.transfer.tempGrupListe[index]))
            }
            outer.transfer.onGrupTemp = false
        }
        else
            outer.transfer.KalemGiris(index)
    }
}
