/*
 * Supplies data for printed receipts. firmaBilgiQuery reads the company title, phone, web site and
 * address for the current branch from ATBLPROGPRMS into a FirmaBilgileri. offlineCiktiTarih
 * formats the current time. Unlike the table loader, this query is opened without the web-service
 * flag and read straight after Open.
 */
package com.obvatia.atikerp.Libs

import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.Text
import com.obvatia.bitekmobil.appInfo
import java.text.SimpleDateFormat
import java.util.Calendar

fun firmaBilgiQuery():FirmaBilgileri
{
    val firma = FirmaBilgileri()

    val bilgiQrySql = BtQuery()

    // Only four PARAM keys are requested, filtered to appInfo.appSube_Kodu. IFNULL turns a missing
    // VALUE_STR into '-'.
    bilgiQrySql.SQL.Text = "SELECT PARAM,IFNULL(VALUE_STR,'-') AS VALUE_STR,VALUE_TEXT FROM ATBLPROGPRMS WHERE PARAM IN(" +
            " 'FIRMA_TICARI_UNVAN'," +
            "'FIRMA_WEB_SITESI'," +
            "'FIRMA_TELEFON'," +
            "'FIRMA_ADRES') AND SUBE_KODU = ${appInfo.appSube_Kodu}"

    bilgiQrySql.Open()

    if(bilgiQrySql.Found())
    {
        if(bilgiQrySql.Found()){

            bilgiQrySql.First()

            // Each row fills the field that matches its PARAM. The address comes from VALUE_TEXT,
            // which has no '-' fallback. Fields with no row keep their empty default.
            for (i in 0 until bilgiQrySql.RecordCount())
            {
                if(bilgiQrySql.FieldByName("PARAM").AsString() == "FIRMA_TICARI_UNVAN")
                    firma.unvan = bilgiQrySql.FieldByName("VALUE_STR").AsString()
                else if(bilgiQrySql.FieldByName("PARAM").AsString() == "FIRMA_WEB_SITESI")
                    firma.webSite = bilgiQrySql.FieldByName("VALUE_STR").AsString()
                else if(bilgiQrySql.FieldByName("PARAM").AsString() == "FIRMA_TELEFON")
                    firma.telefon = bilgiQrySql.FieldByName("VALUE_STR").AsString()
                else if(bilgiQrySql.FieldByName("PARAM").AsString() == "FIRMA_ADRES")
                    firma.adres = bilgiQrySql.FieldByName("VALUE_TEXT").AsString()

                bilgiQrySql.Next()
            }
        }
    }

    return firma
}


fun offlineCiktiTarih():String
{
    // Day/month/year with 24-hour time, using the device's default locale and time zone.
    val simpleDateFormat = SimpleDateFormat("dd/MM/yyyy HH:mm:ss")
    val c = Calendar.getInstance()

    return "${simpleDateFormat.format(c.time.time).toString()}"
}

fun onlineCiktiTarih(){

}
