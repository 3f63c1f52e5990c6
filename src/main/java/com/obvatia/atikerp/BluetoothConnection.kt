/*
 * Opens an RFCOMM Bluetooth connection on a background thread and stores the socket in a shared
 * companion field for other code. It reports success or failure through ConnectionListener on the
 * main thread. Callers should read bluetoothSocket only after onConnected.
 */
package com.obvatia.atikerp

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.os.AsyncTask
import android.os.Handler
import android.os.Looper
import java.util.UUID

class BluetoothConnection {

    companion object {
        /**
         * Reading this before the first connectDevice assigns it throws
         * UninitializedPropertyAccessException. It is assigned before connect, so after a failed
         * attempt it holds the closed socket.
         */
        lateinit var bluetoothSocket: BluetoothSocket

        fun connectDevice(device: BluetoothDevice, connectionListener: ConnectionListener) {

            AsyncTask.execute {
                var socket: BluetoothSocket? = null
                try {
                    device.fetchUuidsWithSdp()
                    // Only the first UUID the device reports is used. A missing or empty UUID list
                    // throws, which leads to onConnectionError.
                    val uuid: UUID = device.uuids[0].uuid
                    socket = device.createRfcommSocketToServiceRecord(uuid)
                    bluetoothSocket = socket
                    bluetoothSocket.connect()

                    // Posting to the main looper lets listeners touch the UI.
                    Handler(Looper.getMainLooper()).post {
                        connectionListener.onConnected()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    // A failed close is only logged and does not stop the error callback.
                    try {
                        socket?.close()
                    } catch (closeError: Exception) {
                        closeError.printStackTrace()
                    }
                    Handler(Looper.getMainLooper()).post {
                        connectionListener.onConnectionError()
                    }
                }
            }
        }

    }

    interface ConnectionListener {
        fun onConnected()
        fun onConnectionError()
    }
}
