/*
 * Mutable value holder for a stock record with codes, names, barcode, price and an optional
 * bitmap; recNo defaults to -1 and fiyat to 0.0.
 */
package com.obvatia.atikerp.adapters

import android.graphics.Bitmap

data class DepoTransferStok( var stokKodu: String = "",
                             var stokAdi: String = "",
                             var barkod: String = "",
                             var recNo: Int = -1,
                             var stokKisaAdi: String = "",
                             var stokAciklama: String = "",
                             var fiyat: Double = 0.0,
                             var bitmap: Bitmap? = null
)
