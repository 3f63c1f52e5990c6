/*
 * Each extension passes its receiver as the first argument of the matching plain function and adds
 * no logic. The Context defaults read appContext with !! at call time, so calling one without a
 * context before appContext is set throws NullPointerException.
 */
package com.obvatia.bitekmobil

import android.content.Context
import com.obvatia.BitekTools.BtPanel

// Uzantı biçimleri (str.F()); düz biçimler BtStrLib.kt ve BitekLib.kt içinde.

fun String.BtDelimitter(chr: Char) = BtDelimitter(this, chr)

fun String.GetString(start: Int, len: Int) = GetString(this, start, len)

fun String.BasinaEkle(len: Int, chr: Char) = BasinaEkle(this, len, chr)

fun String.SonunaEkle(len: Int, chr: Char) = SonunaEkle(this, len, chr)

fun String.XeKadar(x: String) = XeKadar(this, x)

fun String.XdenSonra(x: String) = XdenSonra(this, x)

fun String.AradakileriGetir(open: Char, close: Char) = AradakileriGetir(this, open, close)

fun String.StringOrtala(genislik: Int, chr: Char) = StringOrtala(this, genislik, chr)

fun String.TurkceYap() = TurkceYap(this)

fun String.BtUpCase() = BtUpCase(this)

fun String.StrHexMi() = StrHexMi(this)

fun String.hexStringToByteArray() = hexStringToByteArray(this)

fun String.BtFloatToStrOnd(ondalik: Int = 2) = BtFloatToStrOnd(this, ondalik)

fun String.TarihDuzenle() = TarihDuzenle(this)

// "05".StrEkle("12", ".") = "05.12"
fun String.StrEkle(str: String, ayrac: String) = this + ayrac + str

/**
 * The receiver is the dp value, so 8f.DpToPx() converts 8 dp using appContext.
 */
fun Float.DpToPx(context: Context = appContext!!) = DpToPx(this, context)

fun String.VeriKaydetString(key: String, context: Context = appContext!!) = VeriKaydetString(this, key, context)

fun String.KayitliVeriString(context: Context = appContext!!) = KayitliVeriString(this, context)

fun Int.VeriKaydetInt(key: String, context: Context = appContext!!) = VeriKaydetInt(this, key, context)

fun String.DetayKelimeKontrol(kolonTipDataSet: BtXML.Table) = DetayKelimeKontrol(this, kolonTipDataSet)

fun BtPanel.BtFieldsToPanel(qry: BtQuery, qToFirst: Boolean = true) = BtFieldsToPanel(this, qry, qToFirst)

fun BtPanel.BtPanelToFields(qry: BtQuery) = BtPanelToFields(this, qry)

fun BtPanel.getChildsBtPanel() = getChildsBtPanel(this)
