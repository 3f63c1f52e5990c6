/*
 * Runs the action for a tapped list position, either opening a group's stock list or entering an
 * item, depending on the activity's onGrup mode.
 */
package com.obvatia.atikerp

class OnCreateGrupRunnable(val owner: OnCreateItemClick, val index: Int) : Runnable {
    override fun run() {
        val transfer = owner.transfer
        if(transfer.onGrup) {
            // When onGrupTemp is set, index points into the filtered tempGrupListe, so it is
            // mapped back to its grupListe position; indexOf gives -1 if the entry is absent.
            if(!transfer.onGrupTemp)
                transfer.StokListe(index)
            else
                transfer.StokListe(transfer.grupListe.indexOf(transfer.tempGrupListe[index]))
            // The filter mode is cleared after one use, so later taps index grupListe directly.
            transfer.onGrupTemp = false
        } else {
            transfer.KalemGiris(index)
        }
    }
}
