/*
 * Builds the SQL script that executes the report's stored procedure, filtre.stable, and starts the
 * report query with it. RaporlaBaslat starts it on the UI thread. It reads the procedure's
 * parameters from information_schema through the web service and waits for the answer on a
 * separate thread. It then goes back to the UI thread to assemble filtre.raporSorgu and hands over
 * to RaporlaEkranGuncelle.
 */
package com.obvatia.atikerp.ozelRapor

import com.obvatia.atikerp.R
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.StringArama
import com.obvatia.bitekmobil.XdenSonra
import com.obvatia.bitekmobil.XdenSonra2
import com.obvatia.bitekmobil.XeKadar
import com.obvatia.bitekmobil.getAppInfo

internal class RaporlaSorgula(private val baslat: RaporlaBaslat) : Runnable {
    override fun run() {
        // ProcFiltre is read here on the UI thread; its text is placed between the DECLARE block
        // and the extra SET lines.
        val s = baslat.filtre.ProcFiltre()
        val query = BtQuery()
        query.SQL.setText("SELECT DATA_TYPE\n,PARAMETER_NAME\n,CHARACTER_MAXIMUM_LENGTH\nFROM information_schema.parameters\nWHERE specific_name='" + sqlMetin(baslat.filtre.stable) + "'\nORDER BY ORDINAL_POSITION")
        query.btUseWebServis = true
        query.Open()
        Thread {
        // Wait until the web service has answered
        while (!query.serviceCheck) {
            Thread.sleep(50)
        }
        // The filter panel's views are read on the UI thread
        baslat.filtre.runOnUiThread {
        // If no parameters are found, raporSorgu keeps its old value and nothing further runs.
        if (query.Found()) {
            // Build the DECLARE block, the SET lines not covered by the filter panel and the parameter list
            var s1 = ""
            var s2 = ""
            var s3 = ""
            val recordCount = query.RecordCount()
            for (i in 0 until recordCount) {
                // For parameters @A of type int and @B of a type containing CHAR, this gives s1 =
                // "DECLARE @A int" and "DECLARE @B <type>(MAX)", one per line, and s3 = "@A ,@B".
                var str = s1 + "DECLARE " + query.getFieldByName("PARAMETER_NAME") + " " + query.getFieldByName("DATA_TYPE")
                if (StringArama(query.getFieldByName("DATA_TYPE"), "CHAR")) {
                    str += "(MAX)"
                }
                s1 = "$str\n"
                // A parameter's SET line is copied from dataSQL only when PnlOzelKisit has no
                // field named by XdenSonra of the parameter name and "@".
                if (baslat.filtre.dataSQL.contains("SET " + query.getFieldByName("PARAMETER_NAME")) && !baslat.filtre.findViewById<com.obvatia.BitekTools.BtPanel>(R.id.PnlOzelKisit).HasField(XdenSonra(query.getFieldByName("PARAMETER_NAME"), "@"))) {
                    val str1 = baslat.filtre.dataSQL
                    s2 += XeKadar(XdenSonra2(str1, "SET " + query.getFieldByName("PARAMETER_NAME") + " ="), "\n") + "\n"
                }
                s3 += query.getFieldByName("PARAMETER_NAME")
                if (i != query.RecordCount() - 1) {
                    s3 += " ,"
                }
                query.Next()
            }
            // @KULLANICI_NO takes the user ID; both @SUBE_KODU and @SUBEKODU take the branch code.
            val s4 = baslat.filtre.groupByText.replace("@KULLANICI_NO", getAppInfo().getAppUserID().toString()).replace("@SUBE_KODU", getAppInfo().getAppSube_Kodu().toString()).replace("@SUBEKODU", getAppInfo().getAppSube_Kodu().toString())
            // Final order: DECLAREs, filter text, extra SETs, grouping text, then EXEC
            // DBO.<stable> with the parameter list on the next line.
            baslat.filtre.raporSorgu = "$s1\n$s\n$s2\n$s4\nEXEC DBO.${baslat.filtre.stable}\n$s3"
            // Called directly rather than posted, since this block already runs on the UI thread.
            RaporlaEkranGuncelle(baslat.filtre).run()
        }
        }
        }.start()
    }

    /**
     * Doubles single quotes so the procedure name can sit inside the quoted WHERE literal; a null
     * gives the text null.
     */
    private fun sqlMetin(deger: Any?): String {
        return deger.toString().replace("'", "''")
    }
}
