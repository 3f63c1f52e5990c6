/*
 * Mutable string holder for one line item; every field defaults to empty.
 */
package com.obvatia.atikerp.adapters

data class DATBelgeKalemBilgileri(
        var stokKodu: String= "" ,
        var stokAdi: String= "" ,
        var miktar: String= "" ,
        var recNo: String= ""
)
