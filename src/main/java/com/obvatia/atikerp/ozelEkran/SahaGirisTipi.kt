/*
 * Maps each field input kind to a fixed integer code, 0 to 2.
 */
package com.obvatia.atikerp.ozelEkran

enum class SahaGirisTipi(val fieldType: Int) {
    MetinKutusu(0), CekmeListe(1), GenisMetin(2);
}
