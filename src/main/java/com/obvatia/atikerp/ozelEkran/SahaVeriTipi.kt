/*
 * Maps each field data kind to a fixed integer code, 0 to 4.
 */
package com.obvatia.atikerp.ozelEkran

enum class SahaVeriTipi(val fieldType: Int) {
    Alfabetik(0), Sayisal(1), Tarih(2), OtomatikNumara(3), Metin(4)
}
