package com.obvatia.atikerp

import com.obvatia.atikerp.adapters.HizliFaturaKalem
import com.obvatia.atikerp.adapters.HizliFaturaKalemAdapterEventListener

/**
 * On a tap, the row's stock code, unit price, amount and quantity are copied into satis before
 * entry opens for that row with kalemMi true.
 */
internal class MarketSatisKalemListeClickListener(private val loader: MarketSatisKalemListeLoader) : HizliFaturaKalemAdapterEventListener {
    override fun HizliFaturaKalemClick(index: Int) {
        loader.satis.setKalemListStokKodu((loader.satis.kalemVeriler[index] as HizliFaturaKalem).stokKodu)
        loader.satis.setKalemListStokFiyat((loader.satis.kalemVeriler[index] as HizliFaturaKalem).stokbf)
        loader.satis.setKalemListStokTutar((loader.satis.kalemVeriler[index] as HizliFaturaKalem).tutar)
        loader.satis.setKalemListStokGcmik((loader.satis.kalemVeriler[index] as HizliFaturaKalem).gcmik)
        loader.satis.KalemGiris(index, true)
    }
}
