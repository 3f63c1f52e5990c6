// Stand-in for the Zebra printer SDK's printer (a Bluetooth device, absent here): turns commands and images into CPCL bytes on the connection.
package com.zebra.sdk.printer

import com.zebra.sdk.comm.Connection
import com.zebra.sdk.graphics.ZebraImageI

enum class PrinterLanguage { CPCL }

interface ZebraPrinter {
    fun sendCommand(command: String)
    fun printImage(image: ZebraImageI, x: Int, y: Int, width: Int, height: Int, insideFormat: Boolean)
}

object ZebraPrinterFactory {
    @JvmStatic fun getInstance(language: PrinterLanguage, connection: Connection): ZebraPrinter = CpclPrinter(connection)
}

private class CpclPrinter(private val connection: Connection) : ZebraPrinter {
    override fun sendCommand(command: String) = connection.write(command.toByteArray(Charsets.US_ASCII))

    /** A width or height below 1 keeps the image's own; the image is scaled to the size and sent as a 1-bit EG graphic. */
    override fun printImage(image: ZebraImageI, x: Int, y: Int, width: Int, height: Int, insideFormat: Boolean) {
        val w = if (width > 0) width else image.width
        val h = if (height > 0) height else image.height
        val rowBytes = (w + 7) / 8
        val hex = StringBuilder(rowBytes * h * 2)
        for (r in 0 until h) for (b in 0 until rowBytes) {
            var v = 0
            for (bit in 0 until 8) {
                val c = b * 8 + bit
                if (c < w && dark(image.getPixel(c * image.width / w, r * image.height / h))) v = v or (0x80 shr bit)
            }
            hex.append(String.format("%02X", v))
        }
        val eg = "EG $rowBytes $h $x $y $hex\r\n"
        connection.write((if (insideFormat) eg else "! 0 200 200 ${y + h} 1\r\n${eg}PRINT\r\n").toByteArray(Charsets.US_ASCII))
    }

    private fun dark(argb: Int): Boolean {
        val lum = ((argb shr 16 and 0xFF) * 299 + (argb shr 8 and 0xFF) * 587 + (argb and 0xFF) * 114) / 1000
        return (argb ushr 24) >= 128 && lum < 128
    }
}
