package com.obvatia.atikerp.Libs

import android.util.Log

var TAG = "DATABASE Thread"
@Volatile
internal var threadFinish: Boolean = false
var dbThread: Thread? = null
var refreshTime: Long = 60

var baslangictaCalis = false //Başlangıçta çalışsın mı?
var dbServiceCheck = true   //Başlangıç için kullanılacak checkservice değişkeni

var withProgress = false //Progress göstersin mi?

var dbEsitleErrorKontrol = false
var hataEx = ""

fun DBThreadStart() {
    if (threadFinish) {
        DBThreadCreate()
    }
    threadFinish = false
    dbThread?.let {
        dbThread?.start()
    }
    Log.d(TAG, "Start..")
}

fun DBThreadStop() {
    threadFinish = true
    Log.d(TAG, "Stop..")
}

fun DBThreadCreate() {
    dbThread = Thread(DBThreadCreateRunnable)
}

fun DBCreateWithCor() {
    dbServiceCheck = false
    Thread(DBCreateWithCorRunnable).start()
}
