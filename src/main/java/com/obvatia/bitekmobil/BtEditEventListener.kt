/*
 * Edit-field callbacks with empty defaults; implementers override only the ones they need.
 */
package com.obvatia.bitekmobil

interface BtEditEventListener {
    fun BtEnter(){}
    fun BtExit(){}
    fun BtAfterChange(){}
    fun BtBeforeExit(){}
    fun BtOnEnterClick(){}
}
