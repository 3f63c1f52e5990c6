/*
 * Row click handler for the line list: it copies the clicked row's code, price, amount and
 * quantity into satis, then reopens line entry for that row with the flag set.
 */
package com.obvatia.atikerp

import com.obvatia.atikerp.adapters.HizliFaturaKalem
import com.obvatia.atikerp.adapters.HizliFaturaKalemAdapterEventListener

internal class MarketSatisKalemListeClickListener(private val loader: MarketSatisKalemListeLoader) : HizliFaturaKalemAdapterEventListener {
    override fun HizliFaturaKalemClick(index: Int) {
        // index must lie within kalemVeriler, otherwise the lookup throws.
        loader.satis.kalemListStokKodu = loader.satis.kalemVeriler[index].stokKodu
        loader.satis.kalemListStokFiyat = loader.satis.kalemVeriler[index].stokbf
        loader.satis.kalemListStokTutar = loader.satis.kalemVeriler[index].tutar
        loader.satis.kalemListStokGcmik = loader.satis.kalemVeriler[index].gcmik
        loader.satis.KalemGiris(index, true)
    }
}
