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

class KalemKayitListener (contentView:View, fatura:YeniFatura, kalemMi:Boolean, index:Int, dialog:AlertDialog): View.OnClickListener {
    val contentView2 =contentView
    val fatura2 = fatura
    val kalemMi2 = kalemMi
    val index2 = index
    val dialog2 = dialog
    override fun onClick(p0: View?) {
        Thread {

            val GCMIK = contentView2.findViewById<BtEdit>(R.id.GCMIK)
            if(GCMIK.BtDataText()!="0,00") {
                val STOK_KODU = contentView2.findViewById<BtEdit>(R.id.STOK_KODU)
                fatura2.stokKoduRecId = fatura2.DepoStokRecID(STOK_KODU.BtDataText())
                fatura2.stokMiktar = GCMIK.BtDataText().toDouble()
                val TUTAR = contentView2.findViewById<BtEdit>(R.id.TUTAR)
                fatura2.stokBakiye = TUTAR.BtDataText().toDouble()
                if(fatura2.eksiBakiyeIslem=="I")
                {
                    var SZSQLBakiyeDepo = BtQuery()
                    SZSQLBakiyeDepo.btUseWebServis = true
                    SZSQLBakiyeDepo.sql.setText("SELECT DBO.PrgFn_SubeStokBakiye(" + fatura2.stokKoduRecId + "," + appInfo.appSube_Kodu + ",526,NULL) AS BAKIYE")
                    SZSQLBakiyeDepo.Open()
                    // wait for the web service answer
                    while (!SZSQLBakiyeDepo.serviceCheck)
                    {
                        Thread.sleep(50)
                    }
                    if(SZSQLBakiyeDepo.Found())
                    {
                        fatura2.stokBakiye = SZSQLBakiyeDepo.FieldByName("BAKIYE").AsFloat().toDouble()
                    }
                }
                if (fatura2.eksiBakiyeIslem=="I" && fatura2.stokMiktar > fatura2.stokBakiye ){

                    BtMes("Yetersiz Stok Bakiyesi\n" +
                            "\n" +
                            "Bakiye = "+ fatura2.stokBakiye.toString().replace(".", ",")  + "\n" +
                            "Girilen Miktar ="+ (fatura2.stokMiktar.toString().replace(".", ",")) + " ",null,null,object : BtMesEventListener {
                        override fun BtMesTamamClick() {
                            dialog2.dismiss()
                        }
                    })

                }
                else if (fatura2.stokMiktar < fatura2.stokBakiye && KayitliVeriString("Araç")!="Yükleme"){

                    val d1:BigDecimal = BigDecimal (fatura2.stokBakiye)
                    var bakiye = d1.setScale(2,BigDecimal.ROUND_HALF_UP).toString()

                    bakiye = BtFloatToStrOnd(bakiye)

                    val d2:BigDecimal = BigDecimal (fatura2.stokMiktar)
                    var miktar = d2.setScale(2,BigDecimal.ROUND_HALF_UP).toString()

                    miktar = BtFloatToStrOnd(miktar)
                    Sor("Bakiye Kontrol", "Depoda Stok Bakiyesi Sıfırlanmadı. Devam Edilsin Mi?\n" +
                            "\n" +
                            "Bakiye = "+ bakiye  + "\n" +
                            "Girilen Miktar ="+ miktar + " \n\n Kalan Bakiye = "+(fatura2.stokBakiye - fatura2.stokMiktar).toString().replace(".", ",")+" ", null, object : BtMesEventListener{
                        override fun BtMesEvetClick() {
                            fatura2.GcmikGuncelle(fatura2.stokMiktar.toFloat(), fatura2.stokKoduRecId)
                        }

                        override fun BtMesHayirClick() {
                            dialog2.dismiss()
                        }

                    })
                }
                else{
                    fatura2.GcmikGuncelle(fatura2.stokMiktar.toFloat(), fatura2.stokKoduRecId)
                }
                dialog2.dismiss()
            }
            else{
                fatura2.ToastMessage("Miktar Giriniz")
            }

            fatura2.ProgressStop()

        }.start()

    }
}
