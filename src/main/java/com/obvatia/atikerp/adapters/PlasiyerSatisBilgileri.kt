/*
 * Holds one sales document's fields (customer, document type, stock quantity and value, totals,
 * tax and description), all mutable and defaulting to empty strings or zero.
 */
package com.obvatia.atikerp.adapters

data class PlasiyerSatisBilgileri(
		var cariAdi: String = "",
		var belgeTipAdı: String = "",
		var belgeTip: Int = 0,
		var stokMiktar: String = "",
		var stokTutar: String = "",
		var belgeNo: String = "",
		var evrakNo: String = "",
		var cariKodu: String = "",
		var plasiyer: String = "",
		var genelToplam: String = "",
		var brutToplam: String = "",
		var mobUID: String = "",
		var belgeAciklama: String = "",
		var kdvTutari: String = "",
		var plasiyerAdi: String = ""
)
