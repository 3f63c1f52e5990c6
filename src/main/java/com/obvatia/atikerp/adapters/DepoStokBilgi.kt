/*
 * Pairs a stock value with a quantity, both kept as strings.
 */
package com.obvatia.atikerp.adapters

data class DepoStokBilgi(var stok: String = "", var miktar: String = "")
