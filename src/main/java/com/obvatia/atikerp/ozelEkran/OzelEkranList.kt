/*
 * Singleton shared by the screen-building functions: field definitions, id/tag counters, title
 * lists, key fields.
 */
package com.obvatia.atikerp.ozelEkran

object OzelEkranList {
    var list = ArrayList<OzelEkranComponentBilgi>()
    var id = 1
    var tag = 1
    var ozelEkran = OzelEkranData()
    val sahaBaslikSorgu = ArrayList<String>()
    val sahaBaslikText = ArrayList<String>()
    val gizliList = ArrayList<String>()
}
