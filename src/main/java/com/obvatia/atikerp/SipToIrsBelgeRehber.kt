/*
 * Lists order documents for the current user and branch in a searchable grid and passes the chosen
 * document number back through SiparisToIrsaliyeLib. The query is built and the grid opened on a
 * worker thread. Typing in the search box refreshes the grid with the typed text. Double-clicking
 * a row stores its BELGE_NO cell in belgeNo, sets belgeNoDegisim and closes the screen.
 */
package com.obvatia.atikerp

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher

import com.obvatia.BitekTools.BtAltForm
import com.obvatia.atikerp.SiparisToIrsaliyeLib.belgeNo
import com.obvatia.atikerp.SiparisToIrsaliyeLib.belgeNoDegisim
import com.obvatia.bitekmobil.BtGridEventListener
import com.obvatia.bitekmobil.appInfo

import kotlinx.android.synthetic.main.activity_siparis_to_irsaliye_belge_rehber.*

class SipToIrsBelgeRehber : BtAltForm() {
    private var qry: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_siparis_to_irsaliye_belge_rehber)
        title = "Rehber - Sipariş Belgeleri"

        RehberDoldur()

        gridBelgeNo.setBtGridEventListener(object : BtGridEventListener
        {
            override fun BtAfterDblClick() {
                super.BtAfterDblClick()
                belgeNo = gridBelgeNo.clickedCellText
                // Setting the flag together with belgeNo marks that a new document was picked.
                belgeNoDegisim = true
                finish()
            }
        })

        editArama.addTextChangedListener(object : TextWatcher
        {
            override fun afterTextChanged(s: Editable?)
            {
                gridBelgeNo.RefreshData(editArama.text.toString())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int)
            {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int)
            {
            }
        })
    }

    private fun RehberDoldur() {
        Thread()
        {
            // The procedure receives the user ID and branch code as two comma-separated arguments.
            qry = "EXEC ZZ_PROC_SIPARMOBLIST " + appInfo.appUserID + "," + appInfo.appSube_Kodu

            // This makes clickedCellText return the BELGE_NO column of the double-clicked row.
            gridBelgeNo.clickCellBaslik = "BELGE_NO"
            gridBelgeNo.btSQL.text = qry
            gridBelgeNo.Open()
            // Block this worker thread until the grid has its data
            while(!gridBelgeNo.serviceCheck)
            {
                Thread.sleep(50)
            }
        }.start()
    }
}
