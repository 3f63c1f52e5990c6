/*
 * Adds the weighed amount hesaplanmisGcMik to the stokList row whose recNo equals stokKoduRecId.
 * It posts a progress start and then scans for that row. On a match it either adds the amount or
 * shows a limit message, saves the row index as SECILI_STOK, and posts a refresh step. The result
 * step is posted last in every case; it reads stokBulundu, which this run sets, to report a miss.
 */
package com.obvatia.atikerp

import com.obvatia.bitekmobil.BtFloatToStrOnd
import com.obvatia.bitekmobil.BtMes
import com.obvatia.bitekmobil.VeriKaydetInt
import com.obvatia.bitekmobil.depoTransferMiktarOndalik
import java.math.BigDecimal
import kotlin.jvm.internal.Ref

internal class TartiliStokEkleRunnable(
    val transfer: TerminalDepoTransfer,
    val stokBulundu: Ref.BooleanRef
) : Runnable {
    override fun run() {
        transfer.runOnUiThread(TartiliStokEkleStartRunnable(this))
        loop@ for (i in 0..transfer.stokList.size-1) {
            if(transfer.stokList[i].recNo == transfer.stokKoduRecId) {
                stokBulundu.element = true
                // The sum may equal the balance but not exceed it. For example, addQuantity 2.5
                // plus 1.5 is accepted against a quantity of 4 and refused against 3.9.
                if(transfer.stokList[i].addQuantity.toDouble() + transfer.hesaplanmisGcMik <= transfer.stokList[i].quantity) {
                    transfer.stokList[i].addQuantity = (transfer.stokList[i].addQuantity.toDouble() + transfer.hesaplanmisGcMik).toFloat()
                    // piece counts accepted additions; a refused addition leaves both piece and
                    // addQuantity unchanged.
                    transfer.stokList[i].piece += 1
                    VeriKaydetInt(i, "SECILI_STOK")
                    transfer.runOnUiThread(TartiliStokEkleAddedRunnable(this, Ref.IntRef().apply { element = i }))
                } else {
                    BtMes(
                        "Bakiye Uyarı",
                        "Stoğa önceden eklen miktar ile birlikte toplam depo bakiyesi aşıldı.Ekleme yapılmayacak." + "\n" +
                                transfer.stokList[i].name + "\n" +
                                "- Depo Bakiyesi: " + BtFloatToStrOnd(BigDecimal(transfer.stokList[i].quantity.toString()).setScale(
                            depoTransferMiktarOndalik,
                            BigDecimal.ROUND_HALF_UP
                        ).toString(), depoTransferMiktarOndalik) + "\n" +
                                "- Önceden Eklenmiş: " + BtFloatToStrOnd(BigDecimal(transfer.stokList[i].addQuantity.toString()).setScale(
                            depoTransferMiktarOndalik,
                            BigDecimal.ROUND_HALF_UP
                        ).toString(), depoTransferMiktarOndalik) + "\n" +
                                "- En Son Eklenen: " + BtFloatToStrOnd(BigDecimal(transfer.hesaplanmisGcMik.toString()).setScale(
                            depoTransferMiktarOndalik,
                            BigDecimal.ROUND_HALF_UP).toString(), depoTransferMiktarOndalik),
                        null,
                        null,
                        TartiliStokEkleLimitListener()
                    )
                    // The index is saved on both branches, so the refused row also becomes the
                    // selected one.
                    VeriKaydetInt(i, "SECILI_STOK")
                    transfer.runOnUiThread(TartiliStokEkleLimitRunnable(this, Ref.IntRef().apply { element = i }))

                }
                // Only the first row with that recNo is handled.
                break@loop
            }

        }
        // Posted after the added or limit step, so the progress stop and any not-found message
        // come after the list refresh.
        transfer.runOnUiThread(TartiliStokEkleResultRunnable(this))
    }
}
