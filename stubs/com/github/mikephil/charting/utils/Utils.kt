// Stand-in for MPAndroidChart's utils (library not served): colour sets, the SDK level and the view-port type the formatters receive.
package com.github.mikephil.charting.utils

import android.os.Build

object ColorTemplate {
    @JvmField val JOYFUL_COLORS = argb(0xD2465A, 0xF0A02D, 0xF5D23C, 0x5AB45A, 0x3C8CD2)
    @JvmField val MATERIAL_COLORS = argb(0x26A69A, 0xEF5350, 0xFFCA28, 0x42A5F5, 0xAB47BC)
    @JvmField val PASTEL_COLORS = argb(0xA0C8E6, 0xF5B4BE, 0xBEE6B4, 0xF5DCA0, 0xD2BEE6)
    @JvmField val COLORFUL_COLORS = argb(0xC80A3C, 0xFF8200, 0x00A078, 0x0050B4, 0x781E96)
    @JvmField val LIBERTY_COLORS = argb(0x6E96A0, 0x5A7882, 0x96BEBE, 0x466473, 0xB4D2D2)

    private fun argb(vararg rgb: Int) = IntArray(rgb.size) { rgb[it] or (0xFF shl 24) }
}

object Utils {
    @JvmStatic fun getSDKInt(): Int = Build.VERSION.SDK_INT
}

class ViewPortHandler
