/*
 * Runs dbCreateWithCorBlock to completion on the calling thread, ignores its exceptions, and
 * always sets dbServiceCheck afterwards.
 */
package com.obvatia.atikerp.Libs

import kotlinx.coroutines.runBlocking

object DBCreateWithCorRunnable : Runnable {
    override fun run() {
        try {
            runBlocking {
                dbCreateWithCorBlock()
            }
        } catch (ignored: Exception) {

        }finally {
            dbServiceCheck = true
        }

    }

}
