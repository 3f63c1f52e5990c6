/*
 * A single click callback taking a title, group and optional sub-group that defaults to empty.
 */
package com.obvatia.atikerp.ozelRapor

interface onListViewClickListener {

    fun ListViewClick(baslik:String, grup:String, altGrup:String ="")

}
