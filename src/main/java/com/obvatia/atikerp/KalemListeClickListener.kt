/*
 * Tapping a list row copies that row's stock code and gcmik text into transfer, then reopens item
 * entry for the row with KalemGiris(index, true).
 */
package com.obvatia.atikerp

import com.obvatia.atikerp.adapters.HizliFaturaKalem
import com.obvatia.atikerp.adapters.HizliFaturaKalemAdapterEventListener

class KalemListeClickListener(private val runnable:KalemListeRunnable):HizliFaturaKalemAdapterEventListener {

    override fun HizliFaturaKalemClick(index: Int) {
        runnable.transfer.kalemListStokKodu = runnable.transfer.kalemVeriler[index].stokKodu;

        runnable.transfer.kalemListStokFiyat = runnable.transfer.kalemVeriler[index].gcmik;

        runnable.transfer.KalemGiris(index,true);
    }

}
