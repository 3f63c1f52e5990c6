package com.obvatia.bitekmobil

import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory
import java.io.StringReader

// Reads the service's XML: <NewDataSet><Table><COL>v</COL>…</Table></NewDataSet>
class BtXML {
    class Table { var veriler = HashMap<String, String>() }

    // column name -> type word, from the column-type XML of a reply
    fun BtXmlParse(xml: String) = Table().apply { BtXmlSatirlar(xml, 3).forEach { veriler.putAll(it) } }

    // one map per element at depth d-1, holding the texts of its children at depth d (absent child = no key, empty child = "")
    fun BtXmlSatirlar(xml: String, d: Int): ArrayList<LinkedHashMap<String, String>> {
        val list = ArrayList<LinkedHashMap<String, String>>()
        val xpp = XmlPullParserFactory.newInstance().newPullParser()
        xpp.setInput(StringReader(xml))
        var ad = ""
        while (xpp.next() != XmlPullParser.END_DOCUMENT) when (xpp.eventType) {
            XmlPullParser.START_TAG -> if (xpp.depth == d - 1) list.add(LinkedHashMap()) else if (xpp.depth == d && list.isNotEmpty()) { ad = xpp.name; list.last()[ad] = "" }
            XmlPullParser.TEXT -> if (ad.isNotEmpty()) list.last()[ad] = list.last()[ad] + xpp.text
            XmlPullParser.END_TAG -> ad = ""
        }
        return list
    }
}
