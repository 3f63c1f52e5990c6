/*
 * One list row's stock code, name, quantity text and record number, all kept as strings.
 */
package com.obvatia.atikerp.adapters

data class StSayGirKalem(
    var stokKodu: String = "",
    var stokAdi: String = "",
    var gcmik: String = "",
    var recNo: String = ""
)
