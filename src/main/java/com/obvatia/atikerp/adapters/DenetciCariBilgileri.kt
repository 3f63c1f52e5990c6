package com.obvatia.atikerp.adapters

/** One customer (or salesperson) row of the inspector's customer picker (CariRehberList). */
data class DenetciCariBilgileri(
    var cariRec: String = "",
    var cariAdi: String = "",
    var cariKodu: String = "",
    var cariAciklama: String = ""
)
