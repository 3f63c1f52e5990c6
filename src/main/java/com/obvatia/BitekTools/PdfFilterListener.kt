/*
 * Handles the confirm click of a PDF export dialog. It passes the KOLON_LISTE list's BtDataText
 * and two single-quote characters to AradakileriGetir and keeps the non-empty results as columns.
 * It stops early when no column is picked or the PnlGridToPDF check fails. Otherwise it saves the
 * selected indexes under a screen-specific key, then starts BtGridPdfRunnable on a new thread with
 * a timestamped file name.
 */
package com.obvatia.BitekTools

import android.support.v7.app.AlertDialog
import android.view.View
import com.obvatia.bitekmobil.AradakileriGetir
import com.obvatia.bitekmobil.BitekBtEventListener
import com.obvatia.bitekmobil.BtMes
import com.obvatia.bitekmobil.R
import com.obvatia.bitekmobil.Rehber
import com.obvatia.bitekmobil.VeriKaydetString
import com.obvatia.bitekmobil.controlPanel
import com.obvatia.bitekmobil.rehberBtn
import java.text.SimpleDateFormat
import java.util.Calendar

class PdfFilterListener(private val view:View, private val grid:BtGrid,
                        private val dialogPdf: AlertDialog): BitekBtEventListener {
    override fun BtAfterClick() {
        val textList = AradakileriGetir(view.findViewById<BtListBox>(R.id.KOLON_LISTE).BtDataText(), '\'', '\'')
            .filter { it.isNotEmpty() }

        // With no column picked, a message is shown, nothing is saved and no PDF is started.
        if (textList.isEmpty()){
            BtMes("Hata","Lütfen Kolon Seçiniz...",context = view.context)
            return
        }

        // A failed BtCheckUnBoundFields check returns with nothing saved.
        if (!view.findViewById<BtPanel>(R.id.PnlGridToPDF).BtCheckUnBoundFields())
            return

        // Seçilen kolonlar ekrana özel bir anahtarla saklanıyor
        if (view.context.javaClass==Rehber::class.java)
            // Under Rehber the key is built from the controlPanel, rehberBtn and grid ids, and a
            // null controlPanel or rehberBtn puts the text "null" into the key. Other screens use
            // the context class and the grid id.
            VeriKaydetString(view.findViewById<BtListBox>(R.id.KOLON_LISTE).GetSelectionIndexList(),
                "${controlPanel?.id}_"+
                        "${rehberBtn?.id}_"+
                        "${grid.id}_PDFFiltre")
        else
            VeriKaydetString(view.findViewById<BtListBox>(R.id.KOLON_LISTE).GetSelectionIndexList(),
                "${view.context.javaClass}_${grid.id}_PDFFiltre")

        //PDF'e yazdır...
        val dateFormat = SimpleDateFormat("dd-MM-yyyy HH-mm-ss")
        val cal = Calendar.getInstance()
        val today = dateFormat.format(cal.time)
        // The name from PDF_ADI gets an underscore and the stamp. The pattern uses only hyphens
        // and a space as separators, so the stamp contains no ':' or '/'.
        val filePath = "${view.findViewById<BtEdit>(R.id.PDF_ADI).GetAsString()}_$today"
        // The PDF work runs on a new thread, so this click returns at once. The raw name is passed
        // alongside the stamped path.
        val thread = Thread(BtGridPdfRunnable(grid, dialogPdf, textList,filePath,view.findViewById<BtEdit>(R.id.PDF_ADI).GetAsString()))
        thread.start()
    }
}
