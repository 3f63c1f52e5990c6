/*
 * Callbacks before and after post, click, delete and new-record actions, plus menu and guide
 * events, all empty by default.
 */
package com.obvatia.bitekmobil

interface BitekBtEventListener {

    fun BtAfterPost(){}
    @Throws(InterruptedException::class)
    fun BtAfterClick(){}
    fun BtBeforePost(){}
    fun BtBeforeClick(){}
    fun BtAfterDelete(){}
    fun BtBeforeDelete(){}
    fun BtBeforeNewRec(){}

   @Throws(InterruptedException::class)
   fun BtAfterMenuItemClick(menuItem:String){}
    fun BtAfterGuide(){}

}
