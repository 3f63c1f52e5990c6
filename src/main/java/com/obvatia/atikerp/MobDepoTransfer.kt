package com.obvatia.atikerp

import com.obvatia.bitekmobil.appInfo

/**
 * File-level state, kept for the whole process and shared by every screen using it.
 */
var işlemTipi: String = ""
var alanDepo : String = ""
var verenDepoKodu : String = ""
var verenCariKodu : String = ""
var belgeNo : String = ""
var belgeTarihi : String = ""
var kullaniciAcikSubeler : String = ""
var kullaniciAcikDepolar : String = ""
var alanSubeKodu : Int = 0
var verenSubeKodu : Int = 0
var plasiyerKodu : String = ""
/**
 * Private, so visible only inside this file.
 */
private var yarimBelge : Boolean = false
private var eIrsaliye : Boolean = false
var evrakNo : String = ""
/**
 * Read from appInfo once, when this file's properties are first initialized. Later user-setting
 * changes are not picked up.
 */
var kullaniciPlasiyerKodu : String = appInfo.userSettings.rec_PLASIYER_KODU

var kullanciTekDepoMu: Boolean = true

internal var comboSubeItem: String = ""
internal var comboSubeEx: String = ""
private var comboAlanDepoItem: String = ""
private var comboAlanDepoEx: String = ""
internal var comboVerenDepoItem: String = ""
internal var comboVerenDepoEx: String = ""

internal var cariAdi: String = ""
internal var ettnNo: String = ""
internal var yaziciStoklar: String = ""
