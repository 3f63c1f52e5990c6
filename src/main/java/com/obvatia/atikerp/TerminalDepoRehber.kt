/*
 * Shows a searchable grid of warehouses and lets the user pick one by double-clicking. The list
 * comes from a stored procedure called with the user's warehouse and the branch code, loaded on a
 * worker thread. A double-click writes the chosen code into the shared TerminalDepoDepoLib object
 * and sets its selection flag. A second worker thread then looks up the warehouse name and closes
 * the screen, so the caller reads code, flag and name from that object afterwards.
 */
package com.obvatia.atikerp

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import com.obvatia.BitekTools.BtAltForm
import com.obvatia.bitekmobil.appInfo
import com.obvatia.bitekmobil.BtGridEventListener
import com.obvatia.bitekmobil.BtQuery
import kotlinx.android.synthetic.main.activity_terminal_depo_rehber.*

class TerminalDepoRehber : BtAltForm() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_terminal_depo_rehber)

        title = "Rehber - Depo Bilgileri"

        // Loading runs on a background thread, so onCreate returns before any rows have arrived.
        RehberDoldur()

        gridDepo.setBtGridEventListener(object : BtGridEventListener {
            override fun BtAfterDblClick() {
                super.BtAfterDblClick()

                Thread(Runnable {
                    runOnUiThread {
                        ProgressStart("Lütfen Bekleyiniz...")
                    }
                }).start()

                // The code must be stored before the next thread starts, because getDepoAdi takes
                // no parameter and reads depoKodu from the shared object.
                TerminalDepoDepoLib.depoKodu = gridDepo.clickedCellText

                TerminalDepoDepoLib.depoSecim = true

                Thread(Runnable {
                    TerminalDepoDepoLib.depoAdi = getDepoAdi()

                    runOnUiThread {
                        // finish runs only after depoAdi is filled, so the calling screen never
                        // sees the flag set with a missing name.
                        finish()
                    }
                }).start()
            }
        })

        editArama.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                // Each edit passes the whole current text to RefreshData, so clearing the box
                // sends an empty string.
                gridDepo.RefreshData(editArama.text.toString())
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
            // Single quotes in kullDepo are doubled so it stays one SQL literal: for example, A'B
            // becomes 'A''B'. The branch code follows unquoted as the second argument.
            val sql = "EXEC ZZ_MOBTERMINALDEPO '" + TerminalDepoDepoLib.kullDepo.replace("'", "''") + "'," + appInfo.appSube_Kodu

            gridDepo.getBtSQL().setText(sql)

            val baslikListe: ArrayList<String> = ArrayList<String>()
            gridDepo.clickCellBaslik = "DEPO_KODU"
            // An empty list hides no columns.
            gridDepo.baslikInvisibleList = baslikListe
            gridDepo.Open()

            // wait until the web service has delivered the data
            while (!gridDepo.serviceCheck) {
                // Polling blocks only this worker thread until the grid reports that the service
                // call has finished.
                Thread.sleep(50)
            }
        }).start()
    }

    // Blocks the calling thread while it polls the web service, which is why it is called from a
    // worker thread. It returns an empty string when no row matches depoKodu.
    fun getDepoAdi(): String {
        var depoAdi:String = ""

        val btSQL = BtQuery()
        btSQL.setBtUseWebServis(true)

        val sql = "SELECT DEPO_ADI FROM TBLSTOKDEPOSB WHERE DEPO_KODU = '" + TerminalDepoDepoLib.depoKodu.replace("'", "''") + "'"

        btSQL.getSQL().setText(sql)
        btSQL.Open()

        // wait until the web service has answered
        while (!btSQL.serviceCheck)
            Thread.sleep(50)

        if(btSQL.Found())
            depoAdi = btSQL.FieldByName("DEPO_ADI").AsString()

        return depoAdi
    }

    // Holds process-wide state shared between screens. The selection fields are written here for
    // the caller to read after this activity closes. verenDepoKodu feeds the stock list screen and
    // kullDepo feeds this screen's query.
    object TerminalDepoDepoLib {
        var depoSecim: Boolean = false
        var depoKodu:String = ""
        var depoAdi:String = ""
        var verenDepoKodu:String = ""
        var alanDepoKodu:String = ""
        var kullDepo:String = ""
    }
}
