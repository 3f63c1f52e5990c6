/*
 * Holds one record as fourteen mutable String fields, each defaulting to empty, so an instance can
 * be built without arguments and filled later.
 */
package com.obvatia.atikerp.adapters

/**
 * Equality, hashCode and copy cover every field, so changing a var after using an instance as a
 * hash key changes its hash.
 */
data class MetinBilgileri (var sira:String="",
                           var soruKod:String="",
                           var soruSekli:String="",
                           var soruTipi:String="",
                           var zorunluMu:String="",
                           var metinAciklama:String="",
                           var maliyeteDahil:String="",
                           var ozelTanim:String="",
                           var maliyetStokKoduRecId:String="",
                           var soruCevap:String="",
                           var cevapRec:String="",
                           var atamaRec:String="",
                           var soruRec:String="",
                           var soruComboItems:String=""
)
