/*
 * Wraps one string so ListViewAdapter can show it as a row.
 */
package com.obvatia.atikerp.adapters

data class ListViewData (var item: String)
