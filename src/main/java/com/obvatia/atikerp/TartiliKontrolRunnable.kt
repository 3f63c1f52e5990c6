/*
 * Parses a scanned code as a weighed barcode on a worker thread and, when the code matches, adds
 * the weighed quantity as a line of the current document. The settings start from stokParam, and
 * any TBLSTOKREFERANSGRUP row with TERAZI_DURUMU = 1 whose prefix opens the code overrides the
 * prefix, check-digit flag, code length and divisor. The code then splits into a barcode part,
 * looked up in TBLSTOKBARSB, and a quantity part divided by the divisor. Any existing line for
 * that stock is merged by adding its quantity and deleting the row before StokEkle writes one
 * combined row. donus becomes true only when a line was written.
 */
package com.obvatia.atikerp

import com.obvatia.atikerp.Libs.stokParam
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.KayitliVeriString
import com.obvatia.bitekmobil.VeriKaydetBool
import kotlin.jvm.internal.Ref

class TartiliKontrolRunnable(
    private val mobDepoTransfer: MobDepoTransfer,
    val barkodKodu: String,
    val donus: Ref.BooleanRef
) : Runnable {
    val transfer get() = mobDepoTransfer

    override fun run() {
        // Başla - UI güncelle
        mobDepoTransfer.runOnUiThread(TartiliKontrolProgressRunnable(this))

        // Only 12- or 13-character codes, and only when the weighed-barcode setting equals 'E',
        // are parsed; any other code falls through to the finish runnable.
        if ((barkodKodu.length == 12 || barkodKodu.length == 13) && 
            stokParam.rec_TARTILI_UYGULAMASI == 'E') {
            
            // These start as stokParam defaults and are replaced by a matching scale group.
            var tartiliBaslangic = stokParam.rec_TARTILI_BASLANGIC
            var tartiliCd = stokParam.rec_TARTILI_CD == 'E'
            var tartiliKodUzunluk = stokParam.rec_TARTILI_KOD_UZUNLUK
            var tartiliBolen = stokParam.rec_TARTILI_BOLEN
            // A value of -1 drops the last character, the check digit, from the quantity part.
            var miktarKaydirma = 0

            // İlk sorgu - TERAZI_DURUMU = 1 olan grupları bul
            var query = BtQuery()
            query.SQL.setText(
                "SELECT BARKOD_SINIFI AS TARTILI_BASLANGIC, " +
                        "BARKOD_SAYACTAN AS TARTILI_CD, " +
                        "BARKOD_SAYAC AS TARTILI_BOLEN, " +
                        "BARKOD_UZUNLUK AS TARTILI_KOD_UZUNLUK " +
                        "FROM TBLSTOKREFERANSGRUP " +
                        "WHERE TERAZI_DURUMU=1"
            )
            query.Open()

            if (query.Found()) {
                if (query.Found()) {
                    query.First()
                    // Every row is checked, so when several prefixes match, the last matching row
                    // wins.
                    for (k in 0 until query.RecordCount()) {
                        val gelenBaslangic = query.FieldByName("TARTILI_BASLANGIC").AsString()
                        val substring = barkodKodu.substring(0, gelenBaslangic.length)

                        if (gelenBaslangic == substring) {
                            tartiliCd = query.FieldByName("TARTILI_CD").AsString() == "1"
                            tartiliKodUzunluk = query.FieldByName("TARTILI_KOD_UZUNLUK").AsInteger()
                            // A zero or negative divisor from the group falls back to the
                            // stokParam divisor.
                            tartiliBolen = query.FieldByName("TARTILI_BOLEN").AsFloat().takeIf { it > 0 } ?: stokParam.rec_TARTILI_BOLEN
                            miktarKaydirma = if (tartiliCd) -1 else 0
                            tartiliBaslangic = gelenBaslangic
                        }

                        query.Next()
                    }
                }
            }
            query.Close()

            // An empty prefix disables parsing.
            if (tartiliBaslangic.length > 0) {
                val gelenBaslangic = barkodKodu.substring(0, tartiliBaslangic.length)
                if (tartiliBaslangic == gelenBaslangic) {
                    miktarKaydirma = if (tartiliCd) -1 else miktarKaydirma

                    val barkodStringi = barkodKodu.substring(0, tartiliKodUzunluk)
                    query = BtQuery()
                    query.SQL.setText(
                        "SELECT STOK_KODU_RECID FROM TBLSTOKBARSB WHERE BARKOD = '${barkodStringi.replace("'", "''")}'"
                    )
                    query.Open()

                    if (query.Found()) {
                        // For example, with code length 7 and the check-digit flag set,
                        // "2712345001500" splits into barcode "2712345" and quantity text "00150";
                        // 150 divided by 1000 gives 0.15.
                        mobDepoTransfer.hesaplanmisGcMik = 
                            barkodKodu.substring(barkodStringi.length, barkodKodu.length + miktarKaydirma).toDouble() / 
                            tartiliBolen
                        
                        mobDepoTransfer.stokKoduRecId = query.FieldByName("STOK_KODU_RECID").AsInteger()

                        // Mevcut kayıtları kontrol et
                        query = BtQuery()
                        query.SQL.setText(
                            "SELECT GCMIK FROM TBLMOBDEPOHR WHERE STOK_KODU_RECID = ${mobDepoTransfer.stokKoduRecId} " +
                            "AND TIP = '$işlemTipi'"
                        )
                        query.Open()

                        if (query.Found()) {
                            // Scanning the same stock again accumulates: a 0.15 line plus a new
                            // 0.15 scan is rewritten as one 0.3 row.
                            mobDepoTransfer.hesaplanmisGcMik = mobDepoTransfer.hesaplanmisGcMik + query.FieldByName("GCMIK").AsFloat()
                            
                            query = BtQuery()
                            query.SQL.setText(
                                "DELETE FROM TBLMOBDEPOHR WHERE STOK_KODU_RECID = ${mobDepoTransfer.stokKoduRecId} " +
                                "AND TIP = '$işlemTipi'"
                            )
                            query.Open()
                        }

                        mobDepoTransfer.stokMiktar = mobDepoTransfer.hesaplanmisGcMik
                        // Passing true makes StokEkle switch to the line tab on the UI thread.
                        mobDepoTransfer.StokEkle(mobDepoTransfer.stokKoduRecId.toString(), true)
                        donus.element = true

                        VeriKaydetBool(true, "AnlıkAktarım")
                    }
                }
            }
        }

        // Bitir - UI güncelle
        mobDepoTransfer.runOnUiThread(TartiliKontrolFinishRunnable(this))
    }
}
