/*
 * Sends pending bank transaction rows from the local TBLBANKHR table to the server one at a time,
 * then marks each row sent or deletes it locally. run selects the candidate rows and reads each
 * row's fields. It builds an EXEC statement for the web service, using sqlText to escape text
 * values, and polls serviceCheck until the answer arrives before acting on it. After the last row
 * it sets islemLog, shows a toast, calls VeriKaydetBool and stops the progress display on
 * appContext, which is cast to BtAltForm. Because the loop sleeps while waiting, the calling
 * thread is blocked for the whole transfer.
 */
package com.obvatia.atikerp.Libs

import com.obvatia.BitekTools.BtAltForm
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.appContext
import com.obvatia.bitekmobil.appInfo
import com.obvatia.bitekmobil.VeriKaydetBool

/**
 * As a Kotlin object there is one shared instance, so run keeps its state in BtQuery locals
 * created on each call rather than in fields.
 */
object BankaOnlineAktarimTask : Runnable {

    // Doubles single quotes so a value can sit inside a quoted SQL literal
    private fun sqlText(value: String?): String? = value?.replace("'", "''")

    override fun run() {
            var query_AktarBankaHR = BtQuery()

            // Picks rows flagged for transfer control and mobile-created, but not yet saved to the
            // server or transferred. IFNULL turns null flags into 0, so a null AKTAR_KONTROL
            // excludes a row while a null AKTARILDI keeps it eligible.
            query_AktarBankaHR.SQL.text =
                    "SELECT * FROM TBLBANKHR WHERE IFNULL(AKTAR_KONTROL, 0) = 1 AND IFNULL(MOBIL_FLAG, 0) = 1 AND IFNULL(ATIKSE_KAYIT, 0) = 0 AND IFNULL(AKTARILDI, 0) = 0 "
            query_AktarBankaHR.Open()

            if (query_AktarBankaHR.Found()) {
                if (query_AktarBankaHR.Found()) {
                    query_AktarBankaHR.First()

                    // Runs RecordCount times from the First row, and Next at the end of each pass
                    // moves the cursor.
                    for (i in 0 until query_AktarBankaHR.RecordCount()) {

                        var bankaHesapKoduRecid: Int? =
                            query_AktarBankaHR.FieldByName("BANKA_HESAP_KODU_RECID").AsInteger()
                        var subeKodu: Int? = query_AktarBankaHR.FieldByName("SUBE_KODU").AsInteger()
                        var belgeTipi: Int? = query_AktarBankaHR.FieldByName("BELGE_TIPI").AsInteger()
                        var belgeNo: String? = query_AktarBankaHR.FieldByName("BELGE_NO").AsString()
                        var evrakNo: String? = query_AktarBankaHR.FieldByName("EVRAK_NO").AsString()
                        var modulKod: String? = query_AktarBankaHR.FieldByName("MODUL_KOD").AsString()
                        var tarih: String? = query_AktarBankaHR.FieldByName("TARIH").AsString()
                        var valorTarihi: String? =
                            query_AktarBankaHR.FieldByName("VALOR_TARIHI").AsString()
                        var cmbkKodu: String? = query_AktarBankaHR.FieldByName("CMBK_KODU").AsString()
                        // Sums the quantity times both incoming and outgoing amounts. For example,
                        // MIKTAR 2, GIREN_TUTAR 100 and CIKAN_TUTAR 0 give 200.
                        var tutar: Double? =
                            (query_AktarBankaHR.FieldByName("MIKTAR").AsFloat() * query_AktarBankaHR.FieldByName("GIREN_TUTAR").AsFloat()) +
                            (query_AktarBankaHR.FieldByName("MIKTAR").AsFloat() * query_AktarBankaHR.FieldByName("CIKAN_TUTAR").AsFloat())
                        var bankaAciklama: String? =
                            query_AktarBankaHR.FieldByName("BANKA_ACIKLAMA").AsString()
                        var dovizTutar: String? =
                            query_AktarBankaHR.FieldByName("DOVIZ_TUTAR").AsString()
                        var dovizKur: String? = query_AktarBankaHR.FieldByName("DOVIZ_KUR").AsString()
                        var plasiyerKodu: String? =
                            query_AktarBankaHR.FieldByName("PLASIYER_KODU").AsString()
                        var projeKodu: String? = query_AktarBankaHR.FieldByName("PROJE_KODU").AsString()
                        var kontrolKodu: Int? = query_AktarBankaHR.FieldByName("KONTROL_KODU").AsInteger()
                        var modulTbl: String? =
                            query_AktarBankaHR.FieldByName("MODUL_TBL").AsString()
                        var modulRecno: Int? = query_AktarBankaHR.FieldByName("MODUL_RECNO").AsInteger()
                        var yevmiyeAciklama: String? =
                            query_AktarBankaHR.FieldByName("YEVMIYE_ACIKLAMA").AsString()
                        var btFloat5: Double? = query_AktarBankaHR.FieldByName("BT_FLOAT5").AsFloat()
                        var muhFisnum: String? =
                            query_AktarBankaHR.FieldByName("MUH_FISNUM").AsString()
                        var kayitBelgeTuru: Int? =
                            query_AktarBankaHR.FieldByName("KAYIT_BELGE_TURU").AsInteger()
                        var kayitBelgeTuruDiger: Int? =
                            query_AktarBankaHR.FieldByName("KAYIT_BELGE_TURU_DIGER").AsInteger()
                        var kayitOdemeSekli: Int? =
                            query_AktarBankaHR.FieldByName("KAYIT_ODEME_SEKLI").AsInteger()


                        var queryAktarBankaHR: BtQuery = BtQuery()
                        queryAktarBankaHR.btUseWebServis = true
                        // Arguments are positional, so their order must match the procedure. Text
                        // values go inside quotes after sqlText escaping, while numbers are
                        // concatenated bare. The user tag is built as ID_AtikERP_name, so user 7
                        // named demo gives '7_AtikERP_demo'. The tag is passed twice, each time
                        // followed by the numeric user ID, and the app version comes last.
                        queryAktarBankaHR.SQL.text = "EXEC PrgProc_MobBankaHrIsle '"+ bankaHesapKoduRecid + "'," + subeKodu + "," + belgeTipi + ",'" + sqlText(belgeNo) + "','" + sqlText(evrakNo)+ "','" + sqlText(modulKod) + "','" + sqlText(tarih) + "','" + sqlText(valorTarihi) + "','" + sqlText(cmbkKodu) + "'," + tutar + ",'" + sqlText(bankaAciklama) + "',NULL,NULL,'" + sqlText(plasiyerKodu)+ "','" + sqlText(projeKodu) + "'," + kontrolKodu + ",'" + sqlText(modulTbl) + "'," + modulRecno + ",'" + sqlText(yevmiyeAciklama) + "'," + btFloat5+ ",'" + sqlText(muhFisnum) + "'," + kayitBelgeTuru + ",'" + kayitBelgeTuruDiger + "',"+kayitOdemeSekli+",NULL,'" + appInfo.appUserID + "_"+"AtikERP"+"_" + sqlText(appInfo.appUserName) + "', "+appInfo.appUserID+",NULL, '" + appInfo.appUserID + "_"+"AtikERP"+"_" + sqlText(appInfo.appUserName) + "', "+appInfo.appUserID+", 'R',NULL, '"+appInfo.versiyon+"'"
                        // With btUseWebServis set, Open hands the statement to the web service and
                        // the answer arrives later, which is why serviceCheck is polled before
                        // Found is read.
                        queryAktarBankaHR.Open()
                    

                        // Wait for the web service answer
                        while (!queryAktarBankaHR.serviceCheck) {
                            Thread.sleep(50)
                        }

                        // An empty answer is treated as a rejected row. The document is then
                        // deleted from the bank account, current account and bank transaction
                        // tables, so it no longer appears as pending. Matching on BELGE_NO removes
                        // every row sharing that number, not only the current one.
                        if (!queryAktarBankaHR.Found()) {
                            var queryUpdateAktarimKontrolBnkAkk = BtQuery()
                            queryUpdateAktarimKontrolBnkAkk.SQL.text = "DELETE FROM TBLBANKAKKHR WHERE BELGE_NO = '" + sqlText(belgeNo) + "'"
                            queryUpdateAktarimKontrolBnkAkk.Open()


                            var queryUpdateAktarimKontrolBnk = BtQuery()
                            queryUpdateAktarimKontrolBnk.SQL.text = "DELETE FROM TBLCARIHR WHERE BELGE_NO = '" + sqlText(belgeNo) + "'"
                            queryUpdateAktarimKontrolBnk.Open()

                            var queryUpdateAktarimKontrolBnkhr = BtQuery()
                            queryUpdateAktarimKontrolBnkhr.SQL.text = "DELETE FROM TBLBANKHR WHERE BELGE_NO = '" + sqlText(belgeNo) + "'"
                            queryUpdateAktarimKontrolBnkhr.Open()

                        } else {
                            // An answered row is marked sent, as kayitlariAktar does, so it is not sent again
                            var queryAktarildi = BtQuery()
                            // Targets the current outer row by its REC_NO and changes only
                            // AKTARILDI, which makes the selection filter skip it next time.
                            queryAktarildi.zzTableName = "TBLBANKHR"
                            queryAktarildi.Edit(); queryAktarildi.zzWhereStr = "WHERE REC_NO = ?"; queryAktarildi.zzWhereParams.add(query_AktarBankaHR.FieldByName("REC_NO").AsInteger())
                            queryAktarildi.FieldByName("AKTARILDI").setAsInteger(1)
                            queryAktarildi.Post()
                        }
                        // Without this step, every pass would read and send the same row again.
                        query_AktarBankaHR.Next()
                    }


                }

                // These steps run once after the loop, and only when the selection found rows.
                // With no pending rows, no toast is shown and the progress display is not stopped.
                islemLog = "Banka Aktarım"
                (appContext!! as BtAltForm).ToastMessage("Banka İşlemleri Tamamlandı...\n")
                VeriKaydetBool(true, "AnlıkAktarım")

                // PercentProgressStop is reached only while appContext is set, and it uses the
                // same BtAltForm cast as the toast.
                if (appContext != null) {
                    (appContext!! as BtAltForm).PercentProgressStop()
                }
            }

    }
}
