/*
 * Shows a searchable grid of stock items held in the giving warehouse and lets the user pick one
 * by double-clicking. The grid is filled on a worker thread from a stored procedure that takes the
 * branch code and TerminalDepoDepoLib.verenDepoKodu. A pick stores the clicked cell's index and a
 * flag in TerminalDepoStokLib, then the screen closes at once.
 */
package com.obvatia.atikerp

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.Editable
import android.text.TextWatcher
import com.obvatia.bitekmobil.appInfo
import com.obvatia.bitekmobil.BtGridEventListener
import kotlinx.android.synthetic.main.activity_terminal_depo_stok_rehber.*

class TerminalDepoStokRehber : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_terminal_depo_stok_rehber)

        title = "Rehber - Stok Bilgileri"

        RehberDoldur()

        gridStok.setBtGridEventListener(object : BtGridEventListener{
            override fun BtAfterDblClick() {
                super.BtAfterDblClick()

                // Stores the position of the clicked cell rather than its text, so whoever reads
                // it must look it up in the same result set.
                TerminalDepoStokLib.stokKoduIndex = gridStok.clickedCellIndex

                TerminalDepoStokLib.stokSecim = true
                // No further lookup is needed, so the screen closes right away, unlike the
                // warehouse picker.
                finish()
            }
        })

        editArama.addTextChangedListener(object:TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                gridStok.RefreshData(editArama.text.toString())
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })
    }

    private fun RehberDoldur(){
        Thread(Runnable {
            // Here the branch code comes first and unquoted, and the warehouse code second with
            // its single quotes doubled. This is the reverse of the argument order in the
            // warehouse list query.
            val sql = "EXEC ZZProc_MOBTERMINALDEPOSTOK ${appInfo.appSube_Kodu},'${TerminalDepoRehber.TerminalDepoDepoLib.verenDepoKodu.replace("'", "''")}'"

            gridStok.getBtSQL().setText(sql)

            var baslikListe:ArrayList<String> = ArrayList()
            baslikListe.add("REC_NO")
            baslikListe.add("BARKOD")
            // REC_NO and BARKOD stay in the result but are hidden from the displayed columns.
            gridStok.baslikInvisibleList = baslikListe

            gridStok.Open()

            // wait until the web service has delivered the data
            while (!gridStok.serviceCheck) {
                // Keeps this worker thread alive until serviceCheck turns true, without blocking
                // the UI thread.
                Thread.sleep(50)
            }
        }).start()
    }


    // stokSecim tells the caller that a pick was made, and stokKoduIndex stays 0 until a
    // double-click sets it.
    object TerminalDepoStokLib {
        var stokKoduIndex:Int = 0
        var stokSecim:Boolean = false
    }

}
