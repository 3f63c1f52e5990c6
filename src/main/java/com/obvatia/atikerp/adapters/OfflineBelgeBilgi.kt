/*
 * Mutable record for one offline document row; every field has a default, so OfflineBelgeBilgi()
 * yields an empty record.
 */
package com.obvatia.atikerp.adapters

data class OfflineBelgeBilgi(

    var belgeNo: String = "",
    var cariAdi: String = "",
    var cariKodu: String = "",
    var islemTarih: String = "",
    var genelToplam: String =  "",
    var belgeTipi:String = "",
    var belgeTablo:String = "",
    var belgeTip: Int = 0,
    var aktarKontrol: Boolean = false


)
