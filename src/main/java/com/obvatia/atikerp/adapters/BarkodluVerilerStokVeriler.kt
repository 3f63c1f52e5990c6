/*
 * Mutable record of barkodKodu, stokKodu, stokAdi, miktar and gcAdet strings; recNo defaults to
 * -1.
 */
package com.obvatia.atikerp.adapters

data class BarkodluVerilerStokVeriler (

    var barkodKodu: String = "",
    var stokKodu: String = "",
    var stokAdi: String = "",
    var miktar: String = "",
    var gcAdet: String = "",
    var recNo: Int = 0xffffffff.toInt()
)
