/*
 * Lists the stock lines of the document in belgeNo in a searchable grid and passes the chosen row
 * back through SiparisToIrsaliyeLib. The grid is filled on a worker thread from a procedure called
 * with belgeNo, and the REC_NO and BARKOD columns are hidden. Typing in the search box refreshes
 * the grid with the typed text. Double-clicking stores the clicked cell's index in
 * seciliStokIndex, sets stokDegisim and closes the screen.
 */
package com.obvatia.atikerp

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher

import com.obvatia.BitekTools.BtAltForm
import com.obvatia.atikerp.SiparisToIrsaliyeLib.belgeNo
import com.obvatia.atikerp.SiparisToIrsaliyeLib.seciliStokIndex
import com.obvatia.atikerp.SiparisToIrsaliyeLib.stokDegisim
import com.obvatia.bitekmobil.BtGridEventListener

import java.util.ArrayList

import kotlinx.android.synthetic.main.activity_sip_to_irs_stok_rehber.*

class SipToIrsStokRehber : BtAltForm() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sip_to_irs_stok_rehber)
        title = "Rehber - Stok Bilgileri"

        RehberDoldur()

        gridStok.setBtGridEventListener(object : BtGridEventListener
        {
            override fun BtAfterDblClick() {
                super.BtAfterDblClick()
                // The index of the clicked cell is stored rather than its text.
                seciliStokIndex = gridStok.clickedCellIndex
                stokDegisim = true
                finish()
            }
        })

        editArama.addTextChangedListener(object : TextWatcher
        {
            override fun afterTextChanged(s: Editable?)
            {
                gridStok.RefreshData(editArama.text.toString())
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
            // Single quotes in belgeNo are doubled so the value stays inside the quoted argument;
            // for example, A'1 becomes 'A''1'.
            var qry = "EXEC ZZ_MOB_SIPTOIRS_STOK '" + belgeNo.toString().replace("'", "''") + "'"
            gridStok.btSQL.text = qry

            // These columns stay in the query result but are left out of the visible headers.
            val baslikInvisible = ArrayList<String>()
            baslikInvisible.add("REC_NO")
            baslikInvisible.add("BARKOD")
            gridStok.baslikInvisibleList = baslikInvisible

            gridStok.Open()
            // Block this worker thread until the grid has its data
            while(!gridStok.serviceCheck)
            {
                Thread.sleep(50)
            }
        }.start()
    }
}
