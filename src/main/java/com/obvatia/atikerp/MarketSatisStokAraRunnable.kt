/*
 * Fetches the first stored document for one stock code through the web service and waits for the
 * reply. It decodes the document to a bitmap and adds the matching stock to satis.stokListeTotal
 * under the GRUP_ACIKLAMA of stokKoduQ's current record. A progress indicator wraps the work, and
 * MarketSatisStokAraUiRunnable is then posted to the UI thread.
 */
package com.obvatia.atikerp

import android.util.Base64
import android.graphics.BitmapFactory

import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.StrHexMi
import com.obvatia.bitekmobil.hexStringToByteArray

internal class MarketSatisStokAraRunnable(val satis: MarketSatis, private val arananKod: String, private val stokKoduQ: BtQuery) : Runnable {
    override fun run() {
        satis.ProgressStart("Lütfen Bekleyiniz...")
        val q_ = BtQuery()
        q_.setBtUseWebServis(true)
        q_.getSQL()
            .setText("SELECT BAGLI_KEYVALUE, ISNULL(BELGE_DOSYA, '') AS BELGE_DOSYA FROM ATBLBELGE WHERE BAGLI_TABLO = 'TBLSTOKSB' AND BAGLI_KEYVALUE IN (\n")
        // Single quotes are doubled so the code stays inside the SQL literal; AB'C becomes
        // 'AB''C'.
        q_.getSQL().Add("SELECT STOK_KODU FROM TBLSTOKSB WHERE 1=1 AND STOK_KODU = '${arananKod.replace("'", "''")}'\n")
        q_.getSQL().Add(")\n")
        q_.getSQL().Add(" AND SIRA_NO = 1")
        q_.Open()
        // Web servis yanıtı gelene kadar bekle
        while (!q_.getServiceCheck()) {
            Thread.sleep(50)
        }
        // Only the current record is read, so at most one stock is added per run.
        if (q_.Found()) {
            // Text that StrHexMi accepts is decoded as hex; anything else is decoded as Base64.
            if (StrHexMi(q_.FieldByName("BELGE_DOSYA").AsString())) {
                val imageBytes = hexStringToByteArray(q_.FieldByName("BELGE_DOSYA").AsString())
                // decodeByteArray returns null for bytes that are not an image, and that null
                // becomes the stock's bitmap.
                val decodedImage = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
                val stokIning = satis.GetStok(q_.FieldByName("BAGLI_KEYVALUE").AsString())
                if (stokIning != null) {
                    stokIning.bitmap = decodedImage
                    // The group list is created on first use; a stock found again is appended
                    // again.
                    if (satis.stokListeTotal[(stokKoduQ.FieldByName("GRUP_ACIKLAMA").AsString())] == null) satis.stokListeTotal[(stokKoduQ.FieldByName("GRUP_ACIKLAMA").AsString())] = ArrayList()
                    satis.stokListeTotal[(stokKoduQ.FieldByName("GRUP_ACIKLAMA").AsString())]!!.add(stokIning)
                }
            } else {
                val imageBytes = Base64.decode(q_.FieldByName("BELGE_DOSYA").AsString(), Base64.DEFAULT)
                val decodedImage = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
                val stokIning = satis.GetStok(q_.FieldByName("BAGLI_KEYVALUE").AsString())
                if (stokIning != null) {
                    stokIning.bitmap = decodedImage
                    if (satis.stokListeTotal[(stokKoduQ.FieldByName("GRUP_ACIKLAMA").AsString())] == null) satis.stokListeTotal[(stokKoduQ.FieldByName("GRUP_ACIKLAMA").AsString())] = ArrayList()
                    satis.stokListeTotal[(stokKoduQ.FieldByName("GRUP_ACIKLAMA").AsString())]!!.add(stokIning)
                }
            }
        }
        satis.ProgressStop()
        satis.runOnUiThread(
            MarketSatisStokAraUiRunnable(
                this
            )
        )
    }
}
