/*
 * Holds one bank transaction row as plain strings, each defaulting to empty.
 */
package com.obvatia.atikerp.adapters

data class BankaIslemHRKalem(
    var bankaHesapKodu: String = "",
    var bankaHesapIsim: String = "",
    var belgeTipi: String = "",
    var gc: String = "",
    var cmbkIsim: String = "",
    var gcTutar: String = "",
    var recNo: String = "",
    var cmbkKodu: String = "",
)
