/*
 * Loads the stock list for a tapped group, but only while onGrup is set.
 */
package com.obvatia.atikerp

class GrupSecimRunnable(
    private val listener: ItemClickListener, private val index: Int
): Runnable {
    override fun run() {
        if (listener.yeniFatura.onGrup == true) {
            if (listener.yeniFatura.onGrupTemp == false) {
                listener.yeniFatura.StokListe(index)
            } else {
                // While a temporary group list is shown, the tapped position points into
                // tempGrupListe, so it is mapped back to that group's position in grupListe.
                listener.yeniFatura.StokListe(listener.yeniFatura.grupListe.indexOf(listener.yeniFatura.tempGrupListe[index]))
            }
            // The flag is cleared so the next tap is read as a position in grupListe.
            listener.yeniFatura.onGrupTemp = false
        }
    }
}
