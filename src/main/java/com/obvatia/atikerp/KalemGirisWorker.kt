/*
 * Does the same work as the click worker, but for the Enter key path. On a background thread it
 * copies the dialog's quantity, stock record id, STOK_BF and TUTAR into the MarketSatis. It may
 * check the stock balance through a web service, then either warns about insufficient stock or
 * updates the quantity.
 */
package com.obvatia.atikerp

import com.obvatia.BitekTools.BtEdit
import com.obvatia.bitekmobil.BtMes
import com.obvatia.bitekmobil.BtQuery

class KalemGirisWorker(val listener: KalemGirisKeyListener) : Runnable {
    override fun run() {
        val satis = listener.satis
        satis.ProgressStart("Kalem Ekleniyor...")
        // The dialog stays open with a toast only when the quantity text is exactly "0,00".
        if (listener.thisApply.findViewById<BtEdit>(R.id.GCMIK)
                .BtDataText() == "0,00"
        ) {
            satis.ToastMessage("Miktar Giriniz")
        } else {
            satis.stokKoduRecId =
                satis.OnlineStokRecID(listener.thisApply.findViewById<BtEdit>(R.id.STOK_KODU).BtDataText())
            satis.stokMiktar =
                listener.thisApply.findViewById<BtEdit>(R.id.GCMIK).BtDataText().toDouble()
            satis.stokBf =
                listener.thisApply.findViewById<BtEdit>(R.id.STOK_BF).BtDataText().toDouble()
            satis.stokTutar =
                listener.thisApply.findViewById<BtEdit>(R.id.TUTAR).BtDataText().toDouble()

            // eksiBakiyeIslem equal to "I" turns on the balance query and the comparison below.
            if (satis.eksiBakiyeIslem == "I") {
                var tempStokBakQuery: BtQuery?
                tempStokBakQuery = BtQuery()
                tempStokBakQuery.setBtUseWebServis(true)
                tempStokBakQuery.SQL.text =
                    "SELECT ISNULL((ISNULL(TOP_GIREN_MIKTAR,0)-ISNULL(TOP_CIKAN_MIKTAR,0)),0) AS BAKIYE FROM TBLSTOKSB " +
                            "WHERE REC_NO = ${satis.stokKoduRecId}"
                tempStokBakQuery.Open()
                // web servis sorgusu tamamlanana kadar bekle
                while (!tempStokBakQuery.getServiceCheck()) {
                    Thread.sleep(50)
                }
                // With no row found, the stokBakiye left from a previous item is used in the
                // comparison.
                if (tempStokBakQuery.Found()) {
                    satis.stokBakiye = tempStokBakQuery.FieldByName("BAKIYE").AsFloat()
                }
            }
            // Example: balance 10.0 and quantity 12.0 shows the warning with dots turned into
            // commas, while 8.0 calls GcmikGuncelle.
            if (satis.eksiBakiyeIslem == "I" && (satis.stokMiktar > satis.stokBakiye)) {
                BtMes(
                    "Yetersiz Stok Bakiyesi" +
                            "\n\nBakiye = " + satis.stokBakiye.toString().replace(".", ",") +
                            "\nGirilen Miktar =" + satis.stokMiktar.toString().replace(".", ",") + " ",
                    mListener = KalemGirisYetersizListener(this)
                )
            } else {
                satis.GcmikGuncelle(satis.stokMiktar.toFloat(), satis.stokKoduRecId)
            }
            // Both branches close the item dialog.
            listener.dialog.dismiss()
        }
        // The progress indicator stops on the zero-quantity path as well.
        satis.ProgressStop()
    }
}
