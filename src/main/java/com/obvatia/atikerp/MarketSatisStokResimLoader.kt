/*
 * Loads the stored pictures of one product group's stock items for the market sale screen. The
 * group is satis.grupListe[index]. Each picture is decoded into a bitmap, set on the stock item
 * that GetStok finds, and that item is added once to satis.stokListeTotal under the group's
 * aciklama. After all rows, MarketSatisStokListeRunnable is posted to the UI thread and the
 * progress display stops.
 */
package com.obvatia.atikerp

import android.graphics.BitmapFactory
import android.util.Base64
import com.obvatia.atikerp.adapters.HizliFaturaGrup
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.StrHexMi
import com.obvatia.bitekmobil.hexStringToByteArray

class MarketSatisStokResimLoader(val satis: MarketSatis, private val index: Int) :Runnable {
    override fun run() {
        satis.ProgressStart("Lütfen Bekleyiniz...")
        var bt = BtQuery()
        bt.btUseWebServis = true

        // The outer query takes the documents linked to TBLSTOKSB whose key is one of the stock
        // codes picked by the subquery built next; SIRA_NO = 1 keeps only the first document of
        // each stock.
        bt.sql.text = """SELECT BAGLI_KEYVALUE, 
                |ISNULL(BELGE_DOSYA, '') AS BELGE_DOSYA
                |FROM ATBLBELGE
                |WHERE BAGLI_TABLO = 'TBLSTOKSB' AND BAGLI_KEYVALUE IN (
                |""".trimMargin()
        bt.sql.Add( "SELECT STOK_KODU FROM TBLSTOKSB WHERE 1=1\n")
        // The DIGER group matches stocks whose referansKodu column is null or empty; other groups
        // compare it with the group code, with single quotes doubled so the code stays inside the
        // SQL literal.
        if (satis.grupListe[index].kod != "DIGER")
            bt.sql.Add(" AND ISNULL("+  satis.referansKodu+ ", '') = '" +satis.grupListe[index].kod?.replace("'", "''")+ "'\n")
        else
            bt.sql.Add(" AND ISNULL("+  satis.referansKodu + ", '') = ''\n")
        bt.sql.Add( ")\n")

        bt.sql.Add( " AND SIRA_NO = 1")
        // With the web service, Open returns before the answer arrives; the loop below polls
        // serviceCheck every 50 ms.
        bt.Open()
        // wait for the web service answer
        while (!bt.serviceCheck)
            Thread.sleep(50)

        if (bt.Found()){
            if (bt.Found()){
                bt.First()
                for (i in 0 until bt.RecordCount()){
                    // Hex text goes through hexStringToByteArray; anything else is read as Base64.
                    if (StrHexMi(bt.FieldByName("BELGE_DOSYA").AsString())){
                        val ds = hexStringToByteArray(bt.FieldByName("BELGE_DOSYA").AsString())
                        val image = BitmapFactory.decodeByteArray(ds, 0, ds.size)
                        val stok = satis.GetStok(bt.FieldByName("BAGLI_KEYVALUE").AsString())
                        if (stok != null) {
                            stok.bitmap = image
                            if (satis.stokListeTotal[satis.grupListe[index].aciklama] == null){
                                satis.stokListeTotal[satis.grupListe[index].aciklama] = ArrayList()
                            }
                            if (!satis.stokListeTotal[satis.grupListe[index].aciklama]!!.contains(stok))
                                satis.stokListeTotal[satis.grupListe[index].aciklama]!!.add(stok)
                        }
                    }
                    else{
                        val ds = Base64.decode(bt.FieldByName("BELGE_DOSYA").AsString(), Base64.DEFAULT)
                        val image = BitmapFactory.decodeByteArray(ds, 0, ds.size)
                        val stok = satis.GetStok(bt.FieldByName("BAGLI_KEYVALUE").AsString())
                        if (stok != null) {
                            stok.bitmap = image
                            if (satis.stokListeTotal[satis.grupListe[index].aciklama] == null){
                                satis.stokListeTotal[satis.grupListe[index].aciklama] = ArrayList()
                            }
                            if (!satis.stokListeTotal[satis.grupListe[index].aciklama]!!.contains(stok))
                                satis.stokListeTotal[satis.grupListe[index].aciklama]!!.add(stok)
                        }
                    }
                    bt.Next()
                }
            }
        }

        satis.runOnUiThread(MarketSatisStokListeRunnable(this))
        satis.ProgressStop()
    }
}
