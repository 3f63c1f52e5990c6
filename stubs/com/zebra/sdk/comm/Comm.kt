// Stand-in for the Zebra printer SDK's connections (a Bluetooth device, absent here): each connection records the bytes it was sent.
package com.zebra.sdk.comm

import java.io.ByteArrayOutputStream
import java.util.Collections

class ConnectionException(message: String) : Exception(message)

interface Connection {
    fun open()
    fun write(data: ByteArray)
    fun close()
}

class BluetoothConnection(val macAddress: String) : Connection {
    private val sent = ByteArrayOutputStream()
    var isConnected = false
        private set

    override fun open() {
        isConnected = true
        opened.add(this)
    }

    override fun write(data: ByteArray) {
        if (!isConnected) throw ConnectionException("Connection is not open")
        sent.write(data)
    }

    override fun close() { isConnected = false }

    /** Everything written to this connection so far, in order. */
    fun sentBytes(): ByteArray = sent.toByteArray()

    companion object {
        /** Every connection opened, in order, so a print job can be followed. */
        @JvmField val opened: MutableList<BluetoothConnection> = Collections.synchronizedList(mutableListOf())
    }
}
