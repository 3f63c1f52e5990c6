/*
 * Sends stock count lines saved on the device to the server through the web service, one document
 * at a time. It first reads the server's column list for TBLSTOKLPSSAYIM. Then, for each pending
 * local BELGE_NO, it asks the server for a new document number, rebuilds every line as an INSERT
 * ... SELECT with that number, and marks each accepted line with AKTARILDI = 1. Marked lines are
 * then deleted locally and the progress display is stopped. Each web-service call is awaited by
 * polling serviceCheck, so run blocks its thread until every reply arrives.
 */
package com.obvatia.atikerp.Libs

import com.obvatia.BitekTools.BtAltForm
import com.obvatia.bitekmobil.BasinaEkle
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.VeriKaydetBool
import com.obvatia.bitekmobil.appContext
import com.obvatia.bitekmobil.appInfo

internal object SayimOnlineAktarimRunnable : Runnable {

    override fun run() {
        var lstAtarilacak = mutableListOf<String>()
        var qry = BtQuery()
        qry.btUseWebServis = true
        // Column names come from the server's TBLMOBTABLECOLUMN, so only columns the server lists
        // are copied from the local rows.
        qry.SQL.setText("SELECT TABLO_ADI,KOLON_ADI FROM TBLMOBTABLECOLUMN WHERE TABLO_ADI = 'TBLSTOKLPSSAYIM'")
        qry.Open()
        while (!qry.serviceCheck) Thread.sleep(50)
        if (qry.Found()) {
            if (qry.Found()) {
                qry.First()
                // The result is walked by RecordCount with an explicit Next, which is why First is
                // called before the loop.
                for (i in 0 until qry.RecordCount()) {
                    lstAtarilacak.add(qry.FieldByName("KOLON_ADI").AsString())
                    qry.Next()
                }
            }

            var sql = "INSERT INTO TBLSTOKLPSSAYIM(" + recDondur()


        }
        //region sqlitten sorgula eğer kullanıcı mobil flag varken ekle ve update
        var qrySqlTemp = BtQuery()
        // Runs without btUseWebServis, unlike the server calls, and DISTINCT yields each pending
        // document once: lines checked for transfer, made on the mobile, not yet saved and not yet
        // sent, with NULL counting as 0 in each test.
        qrySqlTemp.SQL.setText("SELECT DISTINCT BELGE_NO FROM TBLSTOKLPSSAYIM WHERE IFNULL(AKTAR_KONTROL, 0) = 1 AND IFNULL(MOBIL_FLAG, 0) = 1 AND IFNULL(ATIKSE_KAYIT, 0) = 0 AND IFNULL(AKTARILDI, 0) = 0")
        qrySqlTemp.Open()

        if (qrySqlTemp.Found()) {
            if (qrySqlTemp.Found()) {
                qrySqlTemp.First()
                for (x in 0 until qrySqlTemp.RecordCount()) {

                    var eskiBelgeNo = qrySqlTemp.FieldByName("BELGE_NO").AsString()
                    println("eskiBelgeNo ${eskiBelgeNo}")

                    var qryMikroBelge = BtQuery()
                    qryMikroBelge.btUseWebServis = true
                    // The procedure returns the new number in the OUTPUT variable, which the
                    // trailing SELECT turns into a row; the user ID is left-padded with zeros to
                    // three characters, so user 7 is passed as '007'.
                    qryMikroBelge.SQL.setText("DECLARE @BELGE_NO AYODBKOD=''" +
                            " EXEC PrgProcBtMasBelgeNo 'SY0','','','E','MOB'," +
                            "'${BasinaEkle(appInfo.appUserID.toString(), 3, '0')}',@BELGE_NO OUTPUT" +
                            " SELECT @BELGE_NO AS BELGE_NO")
                    qryMikroBelge.Open()
                    while (!qryMikroBelge.serviceCheck) Thread.sleep(50)
                    var yeniBelgeNo = ""
                    if (qryMikroBelge.Found()) {
                        yeniBelgeNo = qryMikroBelge.FieldByName("BELGE_NO").AsString()
                    }
                    var qryMasrafSqlTemp = BtQuery()
                    qryMasrafSqlTemp.SQL.setText("SELECT * FROM TBLSTOKLPSSAYIM " +
                            "WHERE IFNULL(AKTAR_KONTROL, 0) = 1 " +
                            "AND IFNULL(MOBIL_FLAG, 0) = 1 " +
                            "AND IFNULL(ATIKSE_KAYIT, 0) = 0 " +
                            "AND IFNULL(AKTARILDI, 0) = 0 " +
                            "AND BELGE_NO = '${eskiBelgeNo.replace("'", "''")}'")
                    qryMasrafSqlTemp.Open()




                    if (qryMasrafSqlTemp.Found()) {
                        if (qryMasrafSqlTemp.Found()) {
                            qryMasrafSqlTemp.First()
                            for (y in 0 until qryMasrafSqlTemp.RecordCount()) {

                                // kaydetSql collects the values and sqlInsert the column names,
                                // each appended in the same step, so every column lines up with
                                // its value.
                                var kaydetSql = "SELECT " + recDoldur()
                                var sqlInsert: String = "INSERT INTO TBLSTOKLPSSAYIM(" + recDondur()

                                for (item in lstAtarilacak) {

                                    // A column is left out when recKontrOl(item) is true or its
                                    // local value is empty.
                                    if (!recKontrOl(item) && qryMasrafSqlTemp.FieldByName(item).AsString().length >= 1) {
                                        if (item == "BELGE_NO") {
                                            println("eski belge no ")
                                            sqlInsert += "${item},"
                                            // The server-issued number replaces the local
                                            // BELGE_NO, so all lines of one local document go out
                                            // under the same new number.
                                            kaydetSql += "'${yeniBelgeNo.replace("'", "''")}', "


                                        } else {
                                            sqlInsert += "${item},"


                                            // alan tipine göre değer SQL'e yazılır
                                            when (qryMasrafSqlTemp.GetFieldType(item)) {
                                                // Type code 0 writes NULL, 1 an integer, 2 a float,
                                                // and 3 and 4 a quoted string with its quotes
                                                // doubled.
                                                0 -> kaydetSql += "NULL, "
                                                1 -> kaydetSql += "${qryMasrafSqlTemp.FieldByName(item).AsInteger()}, "
                                                2 -> kaydetSql += "${qryMasrafSqlTemp.FieldByName(item).AsFloat()}, "
                                                3 -> {

                                                    kaydetSql += "'${qryMasrafSqlTemp.FieldByName(item).AsString().replace("'", "''")}', "
                                                }
                                                4 -> kaydetSql += "'${qryMasrafSqlTemp.FieldByName(item).AsString().replace("'", "''")}', "
                                            }
                                        }

                                    }
                                }
                                // Removes the trailing ", " from the values and the trailing ","
                                // from the columns; with columns A and B this gives the column
                                // list ending "A,B)" and, on the next line, "SELECT" followed by
                                // the recDoldur text and then "'x', 5".
                                var kaydetSqlSon = kaydetSql.substring(0, kaydetSql.length - 2)
                                sqlInsert = sqlInsert.substring(0, sqlInsert.length - 1) + ")"

                                kaydetSqlSon = sqlInsert + "\n" + kaydetSqlSon
                                var qryOnlineSyncBtQuery = BtQuery()
                                qryOnlineSyncBtQuery.btUseWebServis = true
                                qryOnlineSyncBtQuery.SQL.setText(kaydetSqlSon)
                                qryOnlineSyncBtQuery.Open()
                                while (!qryOnlineSyncBtQuery.serviceCheck) Thread.sleep(50)

                                var sqlUpdateMobilKontrol =  BtQuery()

                                // REC_NO is read from the current local row before Next moves the
                                // cursor.
                                sqlUpdateMobilKontrol.SQL.setText("UPDATE  TBLSTOKLPSSAYIM SET AKTARILDI = 1" +
                                        " WHERE REC_NO = ${qryMasrafSqlTemp.FieldByName("REC_NO").AsInteger()}")
                                // Only the line the service took is marked sent; a refused one stays for the next transfer
                                if (qryOnlineSyncBtQuery.errorCode == "0") sqlUpdateMobilKontrol.Open()


                                qryMasrafSqlTemp.Next()
                            }
                        }
                    }
                    // Moves to the next document only after all lines of this one have been
                    // processed.
                    qrySqlTemp.Next()
                }
            }
        }

        var qryAktarilanSil = BtQuery()
        // Runs once after all documents and removes every line that the loop marked AKTARILDI = 1.
        qryAktarilanSil.SQL.setText("DELETE FROM TBLSTOKLPSSAYIM WHERE AKTARILDI = 1")
            qryAktarilanSil.Open()
        //endregion
        islemLog = "Sayım Aktarım"
        (appContext as BtAltForm?)?.ToastMessage("Sayım Belgelerinin Aktarımları tamamlandı.")
        VeriKaydetBool(true, "AnlıkAktarım")
        // The ?. skips the toast, and this test skips stopping the progress display, when
        // appContext is null.
        if (appContext != null) {
            (appContext!! as BtAltForm).PercentProgressStop()
        }
    }
}
