/*
 * Prints a text to a paired Bluetooth printer when a view is clicked. onClick checks the adapter
 * and asks to switch it on if it is off. Otherwise it lists the bonded device names in a dialog.
 * Picking a name looks the device up and starts a background thread that opens an RFCOMM socket,
 * rewrites the text and writes it line by line. The chosen device and the socket are locals of
 * onClick, captured by the item listener and the thread, and the thread's UI work goes back
 * through runOnUiThread on appContext, which must be both an Activity and a BtAltForm.
 */
package com.obvatia.atikerp

import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Intent
import android.view.View
import android.view.Window
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import com.obvatia.BitekTools.BtAltForm
import com.obvatia.bitekmobil.BtDelimitter
import com.obvatia.bitekmobil.BtMes
import com.obvatia.bitekmobil.appContext
import java.io.InputStream
import java.io.OutputStream
import java.nio.charset.Charset
import java.util.UUID

class YazdirBluetoothClickListener(private val raporu: PlasiyerTahsilatRaporu, private val yaziciDialog: AlertDialog, private val yaziciStr: String) : View.OnClickListener {
    override fun onClick(view: View?) {
        var mmDevice: BluetoothDevice? = null
        var mmSocket: BluetoothSocket? = null
        var mmOutputStream: OutputStream? = null
        var mmInputStream: InputStream? = null

        try {
            val mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
            if(mBluetoothAdapter == null) {
                BtMes(appContext!!.getString(R.string.Bilgi), appContext!!.getString(R.string.Bluetooth_Adapter_Bulunamadi))
            } else {
                // When Bluetooth is off, only the enable request is sent; the printer dialog stays
                // open, and the user has to click again once the adapter is on.
                if(!mBluetoothAdapter.isEnabled) {
                    val enableAdapter = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                    (appContext as BtAltForm).startActivityForResult(enableAdapter, 0)
                } else {
                    yaziciDialog.dismiss()
                    val pairedDevices = mBluetoothAdapter.bondedDevices
                    // With no bonded devices there is nothing to list, so a message is shown and
                    // no selection dialog opens.
                    if(pairedDevices.size <= 0) {
                        BtMes(appContext!!.getString(R.string.Bilgi), appContext!!.getString(R.string.Eslestirilmis_Bluetooth_Cihazi_Bulunamadi))
                    } else {
                        // Names are added in the iteration order of bondedDevices, and a tapped
                        // position is mapped back to a device by its name, not by its index.
                        val eslesenlerListe = ArrayList<String>()
                        for (device in pairedDevices) {
                            eslesenlerListe.add(device.name)
                        }
                        val builderSingle = AlertDialog.Builder(raporu)
                        val myView = raporu.layoutInflater.inflate(R.layout.yazici_liste, null)
                        val alertD = builderSingle.create()
                        alertD.requestWindowFeature(Window.FEATURE_NO_TITLE)
                        alertD.setView(myView)
                        val arrayAdapter = ArrayAdapter<String>((
                                appContext as Activity), android.R.layout.simple_expandable_list_item_1, eslesenlerListe)
                        val lvYaziciList: ListView = myView.findViewById(R.id.lvYaziciListe)
                        lvYaziciList!!.adapter = arrayAdapter

                        lvYaziciList!!.onItemClickListener = object : AdapterView.OnItemClickListener {
                            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                                (appContext as BtAltForm).ProgressStart(appContext!!.getString(R.string.Lutfen_Bekleyiniz))
                                // The tapped name is compared with each bonded device and the
                                // first equal name wins, so two devices with the same name always
                                // resolve to the earlier one.
                                for (device in pairedDevices) {
                                    val selectedItem = eslesenlerListe[position]
                                    if (selectedItem == device.name) {
                                        mmDevice = device
                                        break
                                    }
                                }

                                // Connecting and writing block, so they run off the UI thread; the
                                // selection dialog is dismissed only after every line has been
                                // written.
                                Thread {
                                try {
                                    // Seri port (SPP) profili
                                    val uuidSport = UUID
                                            .fromString("00001101-0000-1000-8000-00805f9b34fb")
                                    mmSocket = mmDevice!!.createRfcommSocketToServiceRecord(uuidSport)
                                    mmSocket!!.connect()
                                    mmOutputStream = mmSocket!!.outputStream
                                    mmInputStream = mmSocket!!.inputStream
                                    val text = yaziciStr.replace("ş", "s").replace("Ş", "s").replace("ü", "u").replace("ö", "o").replace("ğ", "g").replace("ç", "c").replace("Ü", "u").replace("Ö", "o").replace("Ğ", "g").replace("Ç", "c").replace("i", "ı").replace("İ", "ı")
                                    val data = text.toUpperCase()
                                    var textArray: ArrayList<String>
                                    textArray = BtDelimitter(data, '\n')

                                    for (j in 0 until textArray.size) {
                                        // Each line is encoded as windows-1254 and followed by CR
                                        // (13) and LF, so the text "A\nB" goes out as A CR LF B CR
                                        // LF.
                                        mmOutputStream!!.write(textArray[j].toByteArray(Charset.forName("windows-1254")))
                                        mmOutputStream!!.write(13) //Carriage Return
                                        mmOutputStream!!.write("\n".toByteArray(Charset.forName("windows-1254"))) //New Line
                                    }
                                    (appContext as Activity).runOnUiThread {
                                        (appContext as BtAltForm).ProgressStop()
                                        alertD.dismiss()
                                    }
                                } catch (ex: Exception) {
                                    (appContext as Activity).runOnUiThread {
                                        BtMes(appContext!!.getString(R.string.Hata), appContext!!.getString(R.string.Bluetooth_Baglanti_Hata))
                                    }
                                } finally {
                                    // The socket is closed whether printing succeeded or failed,
                                    // and errors from close are ignored; the progress indicator is
                                    // stopped on both paths.
                                    try { mmSocket?.close() } catch (e: Exception) { }
                                    (appContext as Activity).runOnUiThread {
                                        (appContext as BtAltForm).ProgressStop()
                                    }
                                }
                                }.start()
                            }
                        }
                        alertD.show()
                    }
                }
            }
        } catch (ex: Exception) {
            // Errors outside the item click are printed to stdout and shown to the user.
            println(">>" + ex.message)
            BtMes(appContext!!.getString(R.string.Hata), appContext!!.getString(R.string.Bluetooth_Baglanti_Hata))
        }
    }
}
