/*
 * Holds six string fields for one record, each defaulting to empty.
 */
package com.obvatia.atikerp.Libs

data class CariBilgi(
    var cariAdi: String = "",
    var cariKodu: String = "",
    var cariAlacak: String = "",
    var cariVerecek: String = "",
    var cariBakiye: String = "",
    var cariTel: String = ""
)
