/*
 * Holds one row of a warehouse remaining-balance list; DepoTransferKalanBakiyeAdapter reads it to
 * draw either an item row or a total row, chosen by stokToplamFiyatMi.
 */
package com.obvatia.atikerp.adapters

data class DepoKalanBakiyeBilgileri(
    var stokKodu: String = "",
    var stokAdi: String = "",
    var stokMiktar: String = "",
    var stokBirim: String = "",
    var stokSatisFiyat: Double = 0.0,
    var stokSecim: Boolean = true,
    var stokToplamFiyatMi: Boolean = false,
    var stokBarkod: String = "",
    var stokOTV: Double = 0.0,
    var stokOIV: Double = 0.0,
    var plasiyer: String = "",
    var plasiyerKalanBakiye: Double = 0.0,
    var tarih: String = "",
    var stokStok: Boolean = false
)
