/*
 * Rebuilds transfer.kalemVeriler from TBLMOBDEPOHR rows joined to TBLSTOKSB. The rows are filtered
 * by TIP according to the stored Araç value. When rows exist, it binds a new
 * HizliFaturaKalemAdapter to lvHizliDepoKalem. Any adapter present is then notified and given a
 * click listener. DepoUstBilgiYaz runs last.
 */
package com.obvatia.atikerp

import android.app.Activity
import android.widget.ListView

import com.obvatia.BitekTools.BtComboBox
import com.obvatia.atikerp.adapters.HizliFaturaKalem
import com.obvatia.atikerp.adapters.HizliFaturaKalemAdapter
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.KayitliVeriString
import com.obvatia.bitekmobil.appContext

class KalemListeRunnable(val transfer:MobDepoTransfer):Runnable
{

    override fun run() {
        var kQuery = BtQuery();

        // The list is cleared first, so with no rows an older adapter is just notified and shows
        // it empty.
        transfer.kalemVeriler.clear()
        kQuery.SQL.setText("SELECT  TBLMOBDEPOHR.GCMIK,TBLMOBDEPOHR.STOK_KODU_RECID,TBLSTOKSB.STOK_KODU,TBLSTOKSB.STOK_ADI  FROM TBLMOBDEPOHR, TBLSTOKSB ");
        // The stored value Yükleme selects YUKLEME rows, and any other value selects IADE.
        if (KayitliVeriString("Araç")  == "Yükleme") {
            kQuery.SQL.setText(kQuery.SQL.text + " WHERE TBLMOBDEPOHR.TIP = 'YUKLEME'");
        }else
        {
            kQuery.SQL.setText(kQuery.SQL.text + " WHERE TBLMOBDEPOHR.TIP = 'IADE'");
        }
        kQuery.SQL.setText(kQuery.SQL.text + " AND TBLMOBDEPOHR.STOK_KODU_RECID = TBLSTOKSB.REC_NO ");

        kQuery.Open();

        if (kQuery.Found()) {
            if (kQuery.Found()) {
                kQuery.First();
                // Steps through RecordCount rows from First, calling Next once per row.
                for (int in  0 until  kQuery.RecordCount()) {
                    val kalem = HizliFaturaKalem();
                    kalem.stokKodu = kQuery.FieldByName("STOK_KODU").AsString();

                    println("Stok için Girildi :" + kalem.stokKodu);

                    kalem.stokAdi = kQuery.FieldByName("STOK_ADI").AsString();
                    kalem.lblStokMikBf2 = "Alan Depo : " + transfer.findViewById<BtComboBox>(R.id.ALAN_DEPO).text
                    // The single GCMIK value fills tutar, stokbf and gcmik alike.
                    kalem.tutar = kQuery.FieldByName("GCMIK").AsFloat().toString();

                    kalem.stokbf = kQuery.FieldByName("GCMIK").AsFloat().toString();
                    kalem.gcmik = kQuery.FieldByName("GCMIK").AsFloat().toString();

                    // If GetStokTotal returns null, the short name becomes empty and bitmap stays
                    // unset.
                    kalem.stokKisaAdi = transfer.GetStokTotal(kalem.stokKodu)?.stokKisaAdi ?: "";
                    var bitmap = transfer.GetStokTotal(kalem.stokKodu)?.bitmap;
                    if (bitmap != null)
                    {
                        kalem.bitmap = bitmap;
                    }
                    transfer.kalemVeriler.add(kalem);

                    kQuery.Next();
                }
            }
            kQuery.Close();
            transfer.kalemAdapter = HizliFaturaKalemAdapter(appContext as Activity,transfer.kalemVeriler);
            val lvKalem = transfer.findViewById<ListView>(R.id.lvHizliDepoKalem)
            lvKalem.setAdapter(transfer.kalemAdapter)
        }
        // This block runs even without rows, so a click listener is attached again on each run.
        if (transfer.kalemAdapter != null) {
            transfer.kalemAdapter!!.notifyDataSetChanged()
            transfer.kalemAdapter!!.setHizliFaturaKalemAdapterEventListener(
                KalemListeClickListener(this@KalemListeRunnable));
        }
        transfer.DepoUstBilgiYaz();
    }
}
