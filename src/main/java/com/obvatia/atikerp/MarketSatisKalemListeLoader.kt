/*
 * Loads every row of TBLMOBMARKETHR into satis.kalemVeriler as HizliFaturaKalem items, shows them
 * in lvMarketKalem through a new adapter and routes row clicks to
 * MarketSatisKalemListeClickListener. Code and name come from satis lookups on each row's
 * STOK_KODU_RECID; short name and picture come from GetStokTotal.
 */
package com.obvatia.atikerp

import android.app.Activity
import android.view.View
import android.widget.ListView

import com.obvatia.atikerp.adapters.HizliFaturaKalem
import com.obvatia.atikerp.adapters.HizliFaturaKalemAdapter
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.appContext

import java.math.BigDecimal
import java.math.RoundingMode

internal class MarketSatisKalemListeLoader(val satis: MarketSatis) : Runnable {
    override fun run() {
        val q_ = BtQuery()
        // Cleared first so a reload does not append onto the previous rows.
        satis.kalemVeriler.clear()

        q_.getSQL().setText("SELECT  GCMIK,STOK_KODU_RECID,TUTAR,STOK_BF FROM TBLMOBMARKETHR ")
        q_.Open()

        if (q_.Found()) {
            if (q_.Found()) {
                q_.First()
                // Starts at the first record and calls Next once per counted row.
                for (i in 0 until q_.RecordCount()) {
                    val elemanlar = HizliFaturaKalem()
                    elemanlar.stokKodu = satis.OnlineStokKodu(q_.FieldByName("STOK_KODU_RECID").AsString())
                    elemanlar.stokAdi = satis.OnlineStokAdi2(q_.FieldByName("STOK_KODU_RECID").AsString())
                    elemanlar.stokbf = "" + q_.FieldByName("STOK_BF").AsFloat()
                    elemanlar.gcmik=""+q_.FieldByName("GCMIK").AsFloat()
                    elemanlar.tutar = "" + q_.FieldByName("TUTAR").AsFloat()
                    // Both values are rounded to two places for the label; for example, a price of
                    // 3.125 shows as 3.13 and a quantity of 2.0 shows as 2.00.
                    val qgcmik: BigDecimal = BigDecimal(elemanlar.gcmik).setScale(2, RoundingMode.HALF_UP  )
                    val qstokBF: BigDecimal = BigDecimal(elemanlar.stokbf).setScale(2, RoundingMode.HALF_UP )
                    elemanlar.lblStokMikBf2 = "Miktar: " + qgcmik.toPlainString() + "  Br.Fiyat: " + qstokBF.toPlainString()
                    elemanlar.stokKisaAdi = satis.GetStokTotal(elemanlar.stokKodu)?.stokKisaAdi ?: ""
                    val bitmap = satis.GetStokTotal(elemanlar.stokKodu)?.bitmap
                    // Without a picture, the item keeps its own bitmap value.
                    if (bitmap != null) elemanlar.bitmap = bitmap
                    satis.kalemVeriler.add(elemanlar)
                    q_.Next()
                }
            }
            q_.Close()
            satis.kalemAdapter = HizliFaturaKalemAdapter(appContext as Activity, satis.kalemVeriler)

            // ListView'i bulun
            val listView = satis.findViewById<ListView>(R.id.lvMarketKalem)

            // Adapter'ı ListView'a atayın
            listView.setAdapter(satis.kalemAdapter)
        }
        // When the query finds nothing, the list is not rebuilt, but an adapter kept from an
        // earlier load still gets a fresh click listener.
        if (satis.kalemAdapter != null) {
            satis.kalemAdapter!!.setHizliFaturaKalemAdapterEventListener(
                MarketSatisKalemListeClickListener(this)
            )
        }
    }
}
