// Stand-in for the Zebra printer SDK's image type (a device SDK, not served): the size and pixels a printer reads.
package com.zebra.sdk.graphics

interface ZebraImageI {
    val width: Int
    val height: Int
    /** ARGB colour of pixel (x, y). */
    fun getPixel(x: Int, y: Int): Int
}
