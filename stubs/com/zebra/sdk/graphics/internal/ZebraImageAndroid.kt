// Stand-in for the Zebra printer SDK's Android image (a device SDK, not served): a Bitmap seen as a ZebraImageI.
package com.zebra.sdk.graphics.internal

import android.graphics.Bitmap
import com.zebra.sdk.graphics.ZebraImageI

class ZebraImageAndroid(private val bitmap: Bitmap) : ZebraImageI {
    override val width get() = bitmap.width
    override val height get() = bitmap.height
    override fun getPixel(x: Int, y: Int) = bitmap.getPixel(x, y)
}
