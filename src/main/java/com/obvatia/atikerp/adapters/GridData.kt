/*
 * Holds one grid cell's label, image string and a kirilim flag.
 */
package com.obvatia.atikerp.adapters

data class GridData(
    var text: String,
    var imageStr: String,
    var kirilim: Boolean = false
)
