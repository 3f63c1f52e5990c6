/*
 * Runs one of three connection checks off the main thread, chosen by the first string parameter
 * "0", "1" or "2". Any other value does nothing, and executing with no parameters throws on
 * params[0].
 */
package com.obvatia.bitekmobil

import android.content.Context
import android.os.AsyncTask

class BitekWebServer(val context: Context = getAppContext()!!):AsyncTask<String,Void,Void>() {
    override fun doInBackground(vararg params: String): Void? {
        when(params[0]){
           "0"-> {
                BaglantiKontrol(context)
            }
            "1"-> {
                BaglantiKontrolCenter(context)
            }
            "2"-> {
                BaglantiKontrol2(context)
            }
        }
        return null
    }

}
