/*
 * Opens a query through the web service, waits for the call to finish, then steps from the first
 * record through RecordCount rows.
 */
package com.obvatia.atikerp.hizliFatura

import com.obvatia.bitekmobil.BtQuery

fun cariRahberSorgu(){
    val query = BtQuery()
    query.SQL.text = ""
    query.btUseWebServis = true
    query.Open()
    // Wait until the web service call has completed
    while (!query.serviceCheck){
        // Blocks the calling thread in 50 ms steps; the loop ends only once serviceCheck turns
        // true.
        Thread.sleep(50)
    }
    if (query.Found()){
        if (query.Found()){
            query.First()
            val kayitSayi = query.RecordCount()
            for (i in 0 until kayitSayi){
                query.Next()
            }
        }
    }
}
