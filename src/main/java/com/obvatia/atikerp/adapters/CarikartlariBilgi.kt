/*
 * Holds one record of text and numeric fields, all mutable and defaulted so an instance can be
 * created empty and filled in field by field.
 */
package com.obvatia.atikerp.adapters

/**
 * alacak, borc, bakiye and risk are Float values starting at 0, and nothing here keeps bakiye
 * consistent with the others.
 */
data class CarikartlariBilgi(var recNo: Int = 0,
                             var ad: String = "",
                             var kod: String = "",
                             var adres: String = "",
                             var telefon: String = "",
                             var ePosta: String = "",
                             var alacak: Float = 0f,
                             var borc: Float = 0f,
                             var bakiye: Float = 0f,
                             var risk: Float = 0f)
