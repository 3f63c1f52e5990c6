/*
 * Holds a grupKodu and grupAdi pair, both required and mutable, with data-class equality.
 */
package com.obvatia.atikerp.adapters

data class SoruGrup(

    var grupKodu:String,
    var grupAdi: String

)
