/*
 * Four message-box button callbacks, each with an empty default body.
 */
package com.obvatia.bitekmobil

interface BtMesEventListener {
    fun BtMesTamamClick() {}
    fun BtMesIptalClick() {}
    fun BtMesEvetClick()  {}
    fun BtMesHayirClick() {}
}
