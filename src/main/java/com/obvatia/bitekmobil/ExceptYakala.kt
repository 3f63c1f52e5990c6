/*
 * Used as an uncaught-exception handler, it writes the form name, type, extra text and stack trace
 * to the log and to stored data under SonHata, then passes the crash to the handler it replaced.
 */
package com.obvatia.bitekmobil

import android.content.Context
import android.util.Log

// Yakalanmayan hatayı form adı ve ek bilgiyle kaydeder ("SonHata"), sonra önceki varsayılan işleyiciye bırakır.
class ExceptYakala(val context: Context? = null, val formAdi: String = "", val tip: Int = 0, val ekBilgi: String? = null) : Thread.UncaughtExceptionHandler {
    /**
     * When the current default is itself an ExceptYakala, its predecessor is taken instead, so
     * installing one per form never chains them.
     */
    private val oncekiHandler: Thread.UncaughtExceptionHandler? = Thread.getDefaultUncaughtExceptionHandler().let { if (it is ExceptYakala) it.oncekiHandler else it }

    override fun uncaughtException(t: Thread, e: Throwable) {
        val hata = "$formAdi (tip $tip) ${ekBilgi ?: ""}\n${Log.getStackTraceString(e)}"
        Log.e("ExceptYakala", hata)
        try {
            // A storage failure is swallowed so the crash still reaches the previous handler.
            VeriKaydetString(hata, "SonHata", context ?: appContext!!)
        } catch (ex: Exception) {
        }
        oncekiHandler?.uncaughtException(t, e)
    }
}
