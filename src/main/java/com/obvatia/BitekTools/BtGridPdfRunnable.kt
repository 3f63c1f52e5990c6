/*
 * Writes every grid row as "header: value" lines for the chosen fields, with dashes between rows.
 * It then builds and shares the PDF and dismisses the dialog on the UI thread. A BtAltForm context
 * also gets percent progress.
 */
package com.obvatia.BitekTools

import android.app.Activity
import android.support.v7.app.AlertDialog
import com.obvatia.bitekmobil.PDFOlustur
import com.obvatia.bitekmobil.PDFPaylas
import com.obvatia.bitekmobil.appContext

class BtGridPdfRunnable(private val grid: BtGrid, private val dialogPDF: AlertDialog?, private val fields: List<String>, private val pdfAdi: String, private val pdfBaslik: String) : Runnable {
    override fun run() {
        var PDFIcerik = ""
        val context = appContext

        if (context is BtAltForm) {
            val gridRecordCount = grid.dataSet2!!.size
            context.PercentProgressStart("PDF Oluşturuluyor", gridRecordCount + 1)
        }

        for (i in grid.dataSet2!!.indices) {
            val table = grid.dataSet2!![i]

            // Sleeps 10 ms per row, so 200 rows add about 2 seconds.
            Thread.sleep(10)

            for (j in fields!!.indices) {
                val alanIsmi = fields[j]
                // A field that is not in baslikSorguList gives -1, and the header lookup throws.
                val ix = grid.baslikSorguList!!.indexOf(alanIsmi)
                val alanText = grid.baslikTextList!![ix] + ": " + table.veriler[alanIsmi] + "\n"
                PDFIcerik += alanText
            }

            PDFIcerik += "\n-------------------------\n\n"

            if (context is BtAltForm) {
                context.PercentProgressUpdate()
            }
        }

        // Newlines become '|', the separator given to PDFOlustur, so "Name: x\n" arrives as "Name:
        // x|".
        PDFIcerik = PDFIcerik.replace("\n", "|")
        PDFOlustur(PDFIcerik, pdfAdi, pdfBaslik, '|')

        PDFPaylas(pdfAdi!!)

        if (context is BtAltForm) {
            context.PercentProgressStop()
        }

        (appContext as Activity).runOnUiThread(Runnable { dialogPDF?.dismiss() })
    }
}
