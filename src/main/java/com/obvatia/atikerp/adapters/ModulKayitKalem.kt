/*
 * Mutable record of one row for ModulKayitKalemAdapter; recNo defaults to -1.
 */
package com.obvatia.atikerp.adapters

data class ModulKayitKalem(
        var modul: String = "",
        var isim: String = "",
        var borcAlacak: String = "",
        var tutar: Double = 0.0,
        var recNo: Int = -1)
