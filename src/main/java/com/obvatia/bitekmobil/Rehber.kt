package com.obvatia.bitekmobil

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.Spinner
import com.obvatia.BitekTools.BtAltForm
import com.obvatia.BitekTools.BtGrid

/**
 * Lookup screen of the BitekBt guide buttons: lists RehberQuery in a BtGrid; a tapped row goes back
 * as RehberSonuc (KeyAlan fields, ';'-joined) and RehberExDataSonuc, then RehberKontrol ends the wait.
 */
open class Rehber : BtAltForm() {

    lateinit var grid: BtGrid

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        cikisKontrol = false
        isGuide = true
        title = KayitliVeriString("RehberTitle", this)
        val ll = LinearLayout(this)
        ll.orientation = LinearLayout.VERTICAL
        grid = BtGrid(this)
        grid.btUseWebServis = KayitliVeriBool("RehberUseWebServis", this)
        grid.redKosulField = KayitliVeriString("RedKosulField", this)
        grid.redKosulDeger = KayitliVeriString("RedKosulDeger", this)
        grid.baslikInvisibleList = BtDelimitter(KayitliVeriString("BaslikInvisibleList", this), ';', false)
        grid.btSQL.text = KayitliVeriString("RehberQuery", this)
        grid.btRun = true // a grid made in code has no BtRun attribute, so Open ran no query and the guide stayed empty
        grid.setBtGridEventListener(object : BtGridEventListener {
            override fun BtAfterDblClick() { grid.getRowByIndex(grid.clickedCellIndex)?.let { Sec(it) } }
        })
        // The combo offers the other lists ('|'-separated captions and their queries); entry 0 is the guide's own query
        if (KayitliVeriBool("RehberComboVarMi", this)) {
            val sorgular = arrayListOf(grid.btSQL.text) + BtDelimitter(KayitliVeriString("RehberComboRehberEx", this), '|')
            val cmb = Spinner(this)
            cmb.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, arrayListOf(title.toString()) + BtDelimitter(KayitliVeriString("RehberComboRehberItem", this), '|'))
            cmb.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    val sql = if (position == 0) sorgular[0] else SorguDuzenle(sorgular.getOrElse(position) { "" })
                    if (sql.isNotEmpty() && sql != grid.btSQL.text) { grid.btSQL.text = sql; grid.Open() }
                }
                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }
            ll.addView(cmb)
        }
        ll.addView(grid, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        setContentView(ll)
        grid.post { grid.Open() }
    }

    // Writes the picked row for RehberWaitTask and closes
    fun Sec(satir: HashMap<String, String>) {
        fun deger(alan: String) = satir.entries.firstOrNull { it.key.equals(alan, true) }?.value ?: ""
        VeriKaydetString(BtDelimitter(KayitliVeriString("KeyAlan", this), ';', false).joinToString(";") { deger(it) }, "RehberSonuc", this)
        VeriKaydetString(KayitliVeriString("RehberExData", this).let { if (it.isEmpty()) "" else deger(it) }, "RehberExDataSonuc", this)
        VeriKaydetBool(true, "RehberKontrol", this)
        finish()
    }

    // Leaving without a pick still ends the caller's wait, with an empty result
    override fun onBackPressed() {
        VeriKaydetString("", "RehberSonuc", this)
        VeriKaydetBool(true, "RehberKontrol", this)
        super.onBackPressed()
    }
}
