/*
 * Confirms the item-entry dialog using the contentView, transfer and dialog of the owning
 * listener. If no quantity was entered, it only shows a toast. Otherwise it may convert the
 * quantity and fetch the stock balance. It then warns, asks for confirmation or calls
 * GcmikGuncelle directly, and closes the dialog. ProgressStop runs last on every path.
 */
package com.obvatia.atikerp

import com.obvatia.BitekTools.BtComboBox
import com.obvatia.BitekTools.BtEdit
import com.obvatia.bitekmobil.BtFloatToStrOnd
import com.obvatia.bitekmobil.BtMes
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.KayitliVeriString
import com.obvatia.bitekmobil.Sor
import com.obvatia.bitekmobil.appInfo

import java.math.BigDecimal

internal class KalemGirisRunnable(private val listener: MobDepoKalemGirisClickListener):Runnable {
    internal val owner get() = listener

    override fun run() {
        val contentView = listener.contentView;
        val transfer = listener.transfer;

        var gcmik =  (contentView.findViewById(R.id.GCMIK) as BtEdit)
        // Only the exact text "0,00" counts as missing, and that path skips every stock check.
        if (gcmik.BtDataText() == "0,00") {
            transfer.ToastMessage("Miktar Giriniz");
        }else
        {
            var isk1 =  (contentView.findViewById(R.id.ISK_TIP1) as BtComboBox)
            // Conversion needs ISK_TIP1 visible with an entry past index 0. The unit text and the
            // original quantity go to transfer, then GCMIK becomes SATRISK1 × GCMIK, so 12 and 2
            // give 24.0.
            if (isk1.btVisible && (contentView.findViewById(R.id.ISK_TIP1) as BtComboBox).ItemIndex() > 0 ) {
                transfer.cevrimBirimii = contentView.findViewById<BtComboBox>(R.id.ISK_TIP1).BtDataText()
                transfer.cevrimDegerii = contentView.findViewById<BtEdit>(R.id.GCMIK).BtDataText().toDouble()
                contentView.findViewById<BtEdit>(R.id.GCMIK).SetText((contentView.findViewById<BtEdit>(R.id.SATRISK1).BtDataText().toDouble() * contentView.findViewById<BtEdit>(R.id.GCMIK).BtDataText().toDouble()).toString())
            }

            transfer.stokKoduRecId = transfer.DepoStokRecID(contentView.findViewById<BtEdit>(R.id.STOK_KODU).BtDataText());
            transfer.stokMiktar = contentView.findViewById<BtEdit>(R.id.GCMIK).BtDataText().toDouble();
            // The TUTAR value stays as the balance unless the query below returns a row.
            transfer.stokBakiye = contentView.findViewById<BtEdit>(R.id.TUTAR).BtDataText().toDouble();

            if (transfer.eksiBakiyeIslem == "I") {

                var uyQuery = BtQuery();
                uyQuery.btUseWebServis = true;
                uyQuery.SQL.setText("SELECT DBO.PrgFn_SubeStokBakiye(" + transfer.stokKoduRecId + "," + appInfo.appSube_Kodu + "," + transfer.findViewById<BtComboBox>(R.id.VEREN_DEPO).BtExDataText() + ",NULL) AS BAKIYE");
                // The query gets the stock rec id, the branch code and VEREN_DEPO's extra data
                // text. The loop below checks every 50 ms with no time limit.
                uyQuery.Open();
                // wait until the web service answers
                while (uyQuery.serviceCheck == false) {
                    Thread.sleep(50);
                }
                if (uyQuery.Found()) {
                    transfer.stokBakiye = uyQuery.FieldByName("BAKIYE").AsFloat().toDouble();
                }
            }

            // Suppose balance checking is on and quantity 5 exceeds balance 3: this only shows a
            // message. A smaller quantity, when the stored Araç value is not Yükleme, asks first;
            // balance 10 and quantity 4 show a remainder of 6,0. Equal values go straight to
            // GcmikGuncelle.
            if (transfer.eksiBakiyeIslem == "I" && transfer.stokMiktar > transfer.stokBakiye) {
                BtMes("Yetersiz Stok Bakiyesi\n\nBakiye = " + transfer.stokBakiye.toString().replace(".", ",") + "\nGirilen Miktar =" + transfer.stokMiktar.toString().replace(".", ",") + " ", null, null, KalemGirisTamamListener(this))
            } else if (transfer.stokMiktar < transfer.stokBakiye && KayitliVeriString("Araç") != "Yükleme") {

               Sor("Bakiye Kontrol", "Depoda Stok Bakiyesi Sıfırlanmadı. Devam Edilsin Mi?\n\nBakiye = " + (java.math.BigDecimal(transfer.stokBakiye).setScale(2, BigDecimal.ROUND_HALF_UP)).toString().BtFloatToStrOnd() + "\nGirilen Miktar =" + (java.math.BigDecimal(transfer.stokMiktar).setScale(2, BigDecimal.ROUND_HALF_UP)).toString().BtFloatToStrOnd() + " \n\n Kalan Bakiye = " + (transfer.stokBakiye - transfer.stokMiktar).toString().replace(".", ",") + " ", null, KalemGirisEvetListener(this))

            } else
            {
                transfer.GcmikGuncelle(transfer.stokMiktar.toFloat(),transfer.stokKoduRecId);
            }
            // Runs after all three branches, including the message and question ones.
            listener.dialog.dismiss();
        }

        transfer.ProgressStop();
    }

}
