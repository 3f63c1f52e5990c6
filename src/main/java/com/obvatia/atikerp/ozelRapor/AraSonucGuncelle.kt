/*
 * Rebuilds the special-report result view on the UI thread, where AraTiklaIslem posts it. When the
 * RaporGorunum setting is 0, it refills filtre.raporVeriler from newDataSet. It then shows one of
 * three things: a list of OzelRaporData rows, a grid refreshed with the search box text, or a
 * single not-found line when newDataSet is empty. The record-count label is rewritten in each case
 * except one: a non-empty result with a RaporGorunum value other than 0 or 1.
 */
package com.obvatia.atikerp.ozelRapor

import android.app.Activity
import android.content.Context
import android.widget.ArrayAdapter
import android.widget.ListView
import com.obvatia.atikerp.R
import com.obvatia.bitekmobil.KayitliVeriInt
import com.obvatia.bitekmobil.appContext

internal class AraSonucGuncelle(private val islem: AraTiklaIslem) : Runnable {
    override fun run() {
        // Cleared first so that no rows from an earlier run reach the adapter, and so that the
        // empty case below shows a count of 0.
        islem.filtre.raporVeriler.clear()
        if (KayitliVeriInt("RaporGorunum") == 0) {
            val size = islem.filtre.newDataSet.size
            for (i in 0 until size) {
                val s = islem.filtre.DetayDuzenle(i, islem.filtre.tvDetayWidth.toFloat())
                val s1 = islem.filtre.BaslikDuzenle()
                // Rows whose formatted detail is empty are dropped, so the count can be lower than
                // newDataSet.size; for example, 5 records with one blank detail show 4.
                if (s.length > 0) {
                    islem.filtre.raporVeriler.add(OzelRaporData(s, s1))
                }
            }
        }
        if (islem.filtre.newDataSet.size != 0) {
            if (KayitliVeriInt("RaporGorunum") == 0) {
                val tvKayitAdetOzelRaporFiltre = islem.filtre.findViewById<com.obvatia.BitekTools.BtLabel>(R.id.tvKayitAdetOzelRaporFiltre)
                tvKayitAdetOzelRaporFiltre.setText(islem.filtre.getString(R.string.Son_Rapor_Tarihi) + ":" + islem.filtre.sonRaporTarih + " -- " + islem.filtre.raporVeriler.size + " " + islem.filtre.getString(R.string.Kayit))
                val activity = appContext as Activity
                val raporVeriler = islem.filtre.raporVeriler
                islem.filtre.raporAdapter = OzelRaporAdapter(activity, raporVeriler)
                islem.filtre.findViewById<ListView>(R.id.lvOzelRaporFiltre).adapter = islem.filtre.raporAdapter
            } else if (KayitliVeriInt("RaporGorunum") == 1) {
                val tvKayitAdetOzelRaporFiltre2 = islem.filtre.findViewById<com.obvatia.BitekTools.BtLabel>(R.id.tvKayitAdetOzelRaporFiltre)
                tvKayitAdetOzelRaporFiltre2.setText(islem.filtre.getString(R.string.Son_Rapor_Tarihi) + ":" + islem.filtre.sonRaporTarih + " -- " + islem.filtre.findViewById<com.obvatia.BitekTools.BtGrid>(R.id.GrdOzelRapor).RefreshData(islem.filtre.findViewById<com.obvatia.BitekTools.BtEdit>(R.id.etAramaOzelRapor).getText().toString()) + " " + islem.filtre.getString(R.string.Kayit))
            }
            // Set for every non-empty result whatever the view mode; the empty branch below leaves
            // it unchanged.
            islem.filtre.paylasKontrol = true
            return
        }
        val tvKayitAdetOzelRaporFiltre3 = islem.filtre.findViewById<com.obvatia.BitekTools.BtLabel>(R.id.tvKayitAdetOzelRaporFiltre)
        // raporVeriler was cleared above and gets no rows here, so this label always reads 0
        // records.
        tvKayitAdetOzelRaporFiltre3.setText(islem.filtre.raporVeriler.size.toString() + " " + islem.filtre.getString(R.string.Kayit))
        val arrayList = ArrayList<String>()
        arrayList.add(islem.filtre.getString(R.string.Kayit_Bulunamadi) + "...")
        val context: Context = appContext as Activity
        val items = arrayList as List<String>
        val filterActivityArray = ArrayAdapter(context, android.R.layout.simple_expandable_list_item_1, items)
        islem.filtre.findViewById<ListView>(R.id.lvOzelRaporFiltre).adapter = filterActivityArray
    }
}
