/*
 * Holds one entry's cariAdi, which CarilerAdapter displays, and cariKodu, which it does not read.
 */
package com.obvatia.atikerp.adapters

data class CarilerData (var cariAdi: String = "",
                          var cariKodu: String = "")
