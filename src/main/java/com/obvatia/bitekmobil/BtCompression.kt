/*
 * Converts text to gzip-compressed Base64 and back, and restores numbered XML tag names from a
 * dictionary. compress gzips the UTF-8 bytes and returns padded Base64 without line breaks.
 * decompress takes bytes that are already Base64-decoded and gunzips them into a UTF-8 string.
 */
package com.obvatia.bitekmobil

import android.util.Base64

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

class BtCompression {
        @Throws(IOException::class)
        fun compress(string: String): String {
            val os = ByteArrayOutputStream(string.length)
            val gos = GZIPOutputStream(os)
            gos.write(string.toByteArray())
            // Closing the gzip stream writes the remaining data and the trailer, so os must be
            // read only after this.
            gos.close()
            val compressed = os.toByteArray()
            os.close()
            // Without NO_WRAP the encoder inserts line breaks; Base64Length removes them and
            // restores the padding that NO_PADDING left out.
            var s = Base64.encodeToString(compressed, Base64.NO_PADDING)
           return  Base64Length(s)
        }

        @Throws(IOException::class)
        fun decompress(compressed: ByteArray): String {
            val BUFFER_SIZE = compressed.size + 1000
            val inputStream = ByteArrayInputStream(compressed)
            val gis = GZIPInputStream(inputStream, BUFFER_SIZE)
            // collect all bytes first so multi-byte characters are not split between reads
            val string = ByteArrayOutputStream()
            val data = ByteArray(BUFFER_SIZE)
            while (true) {
                val bytesRead = gis.read(data)
                if (bytesRead == -1) break
                string.write(data, 0, bytesRead)
            }
            gis.close()
            inputStream.close()
            return String(string.toByteArray())
        }

        // replaces numbered tags (<0>, <0 />, ...) with the names from the '&'-separated dictionary
        fun TagDecompress(xStr: String, dic: String): String {
            var xStr = xStr
            val list: List<String>
            list = BtDelimitter(dic, '&')
            // Example: with dic "Ad&Fiyat", <0> becomes <Ad> and <1 /> becomes <Fiyat />, while
            // other tag forms stay unchanged.
            for (i in 0..list.size - 1) {
                xStr = xStr.replace("<$i>",
                        "<" + list[i].toString() + ">").replace("<$i />",
                        "<" + list[i].toString() + " />")
            }
            return xStr
        }

        // strips line breaks and pads with '=' to a multiple of 4 characters
        fun Base64Length(xStr: String): String  {
            var  xStr = TekKarakterCikar(xStr,'\n')
            // Example: 10 gzip bytes encode to 14 characters, and 14 % 4 is 2, so two '=' are
            // added to make 16.
            var p = xStr.length % 4
            if( p == 0)
              return xStr
            var uz = 4 - p
            repeat(uz,{ xStr = xStr + "="})
            return xStr
        }
}
