/*
 * Handles a long press on a row of the collection report by opening a dialog with no title that
 * offers to print or delete that row's document. The row position indexes raporu.tahsilatList,
 * whose belgeNo and belgeTipAdi feed both actions. Deleting asks for confirmation, shows the
 * result, then reopens the report activity. Printing hands the dialog's own layout to
 * raporu.Yazdir.
 */
package com.obvatia.atikerp

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.view.Window
import android.widget.AdapterView
import android.widget.Button

import com.obvatia.atikerp.adapters.PlasiyerTahsilatBilgileri
import com.obvatia.bitekmobil.BtMes
import com.obvatia.bitekmobil.BtMesEventListener
import com.obvatia.bitekmobil.Sor
import com.obvatia.bitekmobil.appContext
import com.obvatia.bitekmobil.saatKisit

internal class TahsilatItemLongClickListener(private val raporu: PlasiyerTahsilatRaporu) : AdapterView.OnItemLongClickListener {

    override fun onItemLongClick(adapterView: AdapterView<*>, view: View, position: Int, id: Long): Boolean {

        println("tashkil : " + raporu.tahsilatList[position].belgeNo)


        val builder = AlertDialog.Builder(raporu)
        // This local view shadows the row view parameter, so the button lookups and the Yazdir
        // call below all use the dialog layout.
        val view = raporu.layoutInflater.inflate(R.layout.tahsilat_yazdir_sil, null)

        val dialog = builder.create()
        // The title feature is dropped before the dialog is shown, so the dialog displays only the
        // inflated layout.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        dialog.setView(view)

        // The delete button is hidden when saatKisit is set or the report lacks silmeYetkisi; its
        // listener is still attached below, but the user cannot tap it.
        if (saatKisit || !raporu.silmeYetkisi) {
            val btnSil = view.findViewById<Button>(R.id.btnTahsilatSil)
            btnSil.visibility = View.GONE
        }

        view.findViewById<Button>(R.id.btnTahsilatSil).setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View) {

                val listener = object : BtMesEventListener {
                    override fun BtMesEvetClick() {

                        val listener = object : BtMesEventListener {
                            override fun BtMesTamamClick() {
                                dialog.dismiss()
                                // Finishing and restarting the report activity reloads the list
                                // once the deletion result is acknowledged.
                                val intent = Intent(appContext, PlasiyerTahsilatRaporu::class.java)
                                raporu.finish()
                                raporu.startActivity(intent)
                            }
                        }

                        // This runs only after the user answers yes, and the text returned by
                        // belgeSil becomes the message shown next.
                        val belgeSil = raporu.belgeSil(raporu.tahsilatList[position].belgeNo, raporu.tahsilatList[position].belgeTipAdi)

                        BtMes(belgeSil, null, raporu, listener)
                    }
                }

                Sor("Onay", "Belge Silinecek Emin misiniz?", raporu, listener)
            }
        })

        view.findViewById<Button>(R.id.btnTahsilatYazdir).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                raporu.Yazdir(view, raporu.tahsilatList[position].belgeNo,
                        raporu.tahsilatList[position].belgeTipAdi)
                dialog.dismiss()
            }
        })

        dialog.show()
        // Returning true consumes the long press, so no normal item click follows.
        return true
    }
}
