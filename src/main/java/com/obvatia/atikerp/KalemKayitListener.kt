/*
 * Saves the quantity typed into a line dialog, on a new background thread. With eksiBakiyeIslem
 * "I" the balance comes from the web service and a quantity above it only raises a warning; a
 * quantity below the balance, unless Araç is "Yükleme", asks before GcmikGuncelle runs; any other
 * case calls GcmikGuncelle at once. ProgressStop is called after either branch.
 */
package com.obvatia.atikerp

import android.app.AlertDialog
import android.view.View
import com.obvatia.BitekTools.BtEdit
import com.obvatia.bitekmobil.BtFloatToStrOnd
import com.obvatia.bitekmobil.BtMes
import com.obvatia.bitekmobil.BtMesEventListener
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.KayitliVeriString
import com.obvatia.bitekmobil.Sor
import com.obvatia.bitekmobil.appInfo
import java.math.BigDecimal

class KalemKayitListener (val contentView:View, val fatura:YeniFatura, val kalemMi:Boolean, val index:Int, val dialog:AlertDialog): View.OnClickListener {
    override fun onClick(p0: View?) {
        Thread {

            val GCMIK = contentView.findViewById<BtEdit>(R.id.GCMIK)
            // Only the exact text "0,00" counts as no quantity and ends in the Miktar Giriniz
            // toast.
            if(GCMIK.BtDataText()!="0,00") {
                val STOK_KODU = contentView.findViewById<BtEdit>(R.id.STOK_KODU)
                fatura.stokKoduRecId = fatura.DepoStokRecID(STOK_KODU.BtDataText())
                fatura.stokMiktar = GCMIK.BtDataText().toDouble()
                val TUTAR = contentView.findViewById<BtEdit>(R.id.TUTAR)
                // TUTAR serves as the starting balance; the web service value replaces it only
                // when eksiBakiyeIslem is "I" and a row is found.
                fatura.stokBakiye = TUTAR.BtDataText().toDouble()
                if(fatura.eksiBakiyeIslem=="I")
                {
                    var SZSQLBakiyeDepo = BtQuery()
                    SZSQLBakiyeDepo.btUseWebServis = true
                    // Calls PrgFn_SubeStokBakiye with the stock RECID, branch code, 526 and NULL,
                    // read back as BAKIYE.
                    SZSQLBakiyeDepo.sql.setText("SELECT DBO.PrgFn_SubeStokBakiye(" + fatura.stokKoduRecId + "," + appInfo.appSube_Kodu + ",526,NULL) AS BAKIYE")
                    SZSQLBakiyeDepo.Open()
                    // wait for the web service answer
                    while (!SZSQLBakiyeDepo.serviceCheck)
                    {
                        // Polls serviceCheck every 50 ms, blocking only this worker thread.
                        Thread.sleep(50)
                    }
                    if(SZSQLBakiyeDepo.Found())
                    {
                        fatura.stokBakiye = SZSQLBakiyeDepo.FieldByName("BAKIYE").AsFloat().toDouble()
                    }
                }
                if (fatura.eksiBakiyeIslem=="I" && fatura.stokMiktar > fatura.stokBakiye ){

                    BtMes("Yetersiz Stok Bakiyesi\n" +
                            "\n" +
                            "Bakiye = "+ fatura.stokBakiye.toString().replace(".", ",")  + "\n" +
                            "Girilen Miktar ="+ (fatura.stokMiktar.toString().replace(".", ",")) + " ",null,null,object : BtMesEventListener {
                        override fun BtMesTamamClick() {
                            dialog.dismiss()
                        }
                    })

                }
                else if (fatura.stokMiktar < fatura.stokBakiye && KayitliVeriString("Araç")!="Yükleme"){

                    // Balance and quantity are rounded half-up to 2 decimals and formatted by
                    // BtFloatToStrOnd; the remainder is shown unrounded with a comma, e.g. 10 and
                    // 3.5 give Kalan Bakiye = 6,5.
                    val d1:BigDecimal = BigDecimal (fatura.stokBakiye)
                    var bakiye = d1.setScale(2,BigDecimal.ROUND_HALF_UP).toString()

                    bakiye = BtFloatToStrOnd(bakiye)

                    val d2:BigDecimal = BigDecimal (fatura.stokMiktar)
                    var miktar = d2.setScale(2,BigDecimal.ROUND_HALF_UP).toString()

                    miktar = BtFloatToStrOnd(miktar)
                    Sor("Bakiye Kontrol", "Depoda Stok Bakiyesi Sıfırlanmadı. Devam Edilsin Mi?\n" +
                            "\n" +
                            "Bakiye = "+ bakiye  + "\n" +
                            "Girilen Miktar ="+ miktar + " \n\n Kalan Bakiye = "+(fatura.stokBakiye - fatura.stokMiktar).toString().replace(".", ",")+" ", null, object : BtMesEventListener{
                        override fun BtMesEvetClick() {
                            fatura.GcmikGuncelle(fatura.stokMiktar.toFloat(), fatura.stokKoduRecId)
                        }

                        override fun BtMesHayirClick() {
                            dialog.dismiss()
                        }

                    })
                }
                else{
                    fatura.GcmikGuncelle(fatura.stokMiktar.toFloat(), fatura.stokKoduRecId)
                }
                // Runs right after the warning or question is raised, so the dialog closes without
                // waiting for the answer; the callbacks then save or dismiss again.
                dialog.dismiss()
            }
            else{
                fatura.ToastMessage("Miktar Giriniz")
            }

            fatura.ProgressStop()

        }.start()

    }
}
