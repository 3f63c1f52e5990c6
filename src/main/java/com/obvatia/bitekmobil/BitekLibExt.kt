package com.obvatia.bitekmobil

import android.content.Context
import android.location.Location
import bsh.Interpreter
import com.obvatia.BitekTools.BitekBt
import com.obvatia.BitekTools.BtPanel

// appContext / appInfo / getLastKnownLocation için öbür biçimler ve Rehber ile betik ortak durumu.

fun getAppContext(): Context? = appContext

fun setAppContext(c: Context?) { appContext = c }

fun getAppInfo() = appInfo

val lastKnownLocation: Location get() = getLastKnownLocation()

// Rehberi açık olan BitekBt ve onun bulunduğu panel.
var controlPanel: BtPanel? = null
var rehberBtn: BitekBt? = null

// Formların ve bileşenlerin vbsScript betiklerini çalıştırır (VBSLib bileşenleri adlarıyla tanıtır).
val interpreter = Interpreter()
