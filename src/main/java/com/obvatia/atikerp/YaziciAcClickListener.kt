/*
 * Sends the text in yaziciStr to a paired Bluetooth printer when a view is clicked. The click
 * first checks that a Bluetooth adapter exists and is switched on, and asks the system to enable
 * it if it is not. Otherwise it closes the print dialog and lists the names of the bonded devices
 * in a second dialog. Picking a name maps it back to a device, and a background thread then opens
 * an RFCOMM socket, converts the text and writes it line by line. The device, socket and streams
 * are locals captured by the item callback, so each pick overwrites them.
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

class YaziciAcClickListener(private val kasaIslemHR: KasaIslemHR,
                            private val yaziciDialog: AlertDialog,
                            private val yaziciStr: String) : View.OnClickListener{
    override fun onClick(p0: View?) {
        // These are nullable vars declared outside the item callback so that the callback, and the
        // worker thread it starts, can assign them.
        var mmDevice: BluetoothDevice? = null
        var mmSocket: BluetoothSocket? = null
        var mmOutputStream: OutputStream? = null
        var mmInputStream: InputStream? = null
        try{
            val mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
            if (mBluetoothAdapter == null) {            //Bluetooth Adaptörü Yok..
                BtMes(appContext!!.getString(R.string.Bilgi),appContext!!.getString(R.string.Bluetooth_Adapter_Bulunamadi))
            } else {                                    //Bluetooth açık mı?
                // The click ends after the enable request and does not go on to list devices.
                if (!mBluetoothAdapter.isEnabled) {         //değilse açmağa çalış
                    val intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                    (appContext as BtAltForm).startActivityForResult(intent, 0)
                } else {                                    //Açıksa Eşleşen cihazları bul...
                    // The print dialog closes before the bonded set is read, so it is gone even
                    // when no device is paired and only the message appears.
                    yaziciDialog.dismiss()
                    val pairedDevices = mBluetoothAdapter.bondedDevices
                    if (pairedDevices.size > 0) {           //Eşleşmiş cihaz varsa
                        val ArrayDevices = arrayListOf<String>()
                        for (device in pairedDevices) {     //Arrayliste doldur. ekrana yansıtmak için.
                            // Names are the only link back to a device, so two bonded devices that
                            // share a name both resolve to the first match in the later search.
                            ArrayDevices.add(device.name)
                        }
                        val listDialogBuilder = AlertDialog.Builder(appContext)
                        val listDialogLayout = kasaIslemHR.layoutInflater.inflate(R.layout.yazici_liste,null)
                        val listDialog : AlertDialog = listDialogBuilder.create()
                        listDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                        listDialog.setView(listDialogLayout)
                        val arrayAdapter = ArrayAdapter<String>(appContext as Activity,
                                                                android.R.layout.simple_expandable_list_item_1,
                                                                ArrayDevices)
                        val lv = listDialogLayout.findViewById<ListView>(R.id.lvYaziciListe)
                        lv.adapter = arrayAdapter
                        listDialogLayout.findViewById<ListView>(R.id.lvYaziciListe)!!.onItemClickListener =
                                AdapterView.OnItemClickListener { _, _, yaziciIndis, l ->
                                    (appContext as BtAltForm).ProgressStart(appContext!!.getString(R.string.Lutfen_Bekleyiniz))
                                    for (device in pairedDevices) {
                                        if (ArrayDevices[yaziciIndis] == device.name){
                                            mmDevice = device
                                            break
                                        }
                                    }
                                    // The socket connect and the writes block, so they run off the
                                    // UI thread; dialog and progress updates are posted back with
                                    // runOnUiThread.
                                    Thread {
                                    try {
                                        //Bluetooth Printer UUID.
                                        val uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb")
                                        // The UUID is the standard Serial Port Profile id, so the
                                        // printer is reached as a plain serial byte stream.
                                        mmSocket = mmDevice!!.createRfcommSocketToServiceRecord(uuid)
                                        mmSocket!!.connect()
                                        mmOutputStream = mmSocket!!.outputStream
                                        mmInputStream = mmSocket!!.inputStream
                                        //Türkçe karakterleri yazıcıya gönderilecek karşılıklarına çevir.
                                        val yazici = yaziciStr.replace("ş","s").replace("Ş","s").replace("ü","u").replace("ö","o").replace("ğ","g").replace("ç","c")
                                                              .replace("Ü","u").replace("Ö","o").replace("Ğ","g").replace("Ç","c")
                                                              .replace("i","ı").replace("İ","ı")
                                                              .toUpperCase()
                                        // After the replacements and upper-casing, "Şişli" becomes
                                        // "SISLI": Ş becomes s, each i becomes ı, and ı
                                        // upper-cases to I. Because every i is already dotless,
                                        // toUpperCase cannot produce İ in any locale.
                                        BtDelimitter(yazici,'\n').forEach {
                                            // Each piece that BtDelimitter returns for '\n' is
                                            // encoded as windows-1254 and followed by a CR byte
                                            // and an LF, so the printer gets CR LF line endings.
                                            val bytes = it.toByteArray(Charset.forName("windows-1254"))
                                            mmOutputStream!!.write(bytes)
                                            mmOutputStream!!.write('\r'.code)
                                            mmOutputStream!!.write("\n".toByteArray(Charset.forName("windows-1254")))
                                        }
                                        (appContext as Activity).runOnUiThread {
                                            (appContext as BtAltForm).ProgressStop()
                                            // The list dialog is dismissed only on success; after
                                            // a failure it stays open so another device can be
                                            // picked.
                                            listDialog.dismiss()
                                        }
                                    }
                                    catch (e: Exception) {
                                        (appContext as Activity).runOnUiThread {
                                            BtMes(appContext!!.getString(R.string.Hata),appContext!!.getString(R.string.Bluetooth_Baglanti_Hata))
                                        }
                                    }finally {
                                        // The socket is closed after every attempt, whether it
                                        // succeeded or failed, and errors from close are swallowed
                                        // so the progress indicator is still stopped.
                                        try { mmSocket?.close() } catch (e: Exception) { }
                                        (appContext as Activity).runOnUiThread {
                                            (appContext as BtAltForm).ProgressStop()
                                        }
                                    }
                                    }.start()
                                }
                        listDialog.show()
                    }
                    else {
                        BtMes(appContext!!.getString(R.string.Bilgi),appContext!!.getString(R.string.Eslestirilmis_Bluetooth_Cihazi_Bulunamadi))
                    }
                }
            }
        }
        catch (e: Exception){
            // This catches failures in the synchronous part, such as adapter access or building
            // the dialog; errors on the worker thread go to that thread's own catch.
            println(">>"+e.message)
            BtMes(appContext!!.getString(R.string.Hata),appContext!!.getString(R.string.Bluetooth_Baglanti_Hata))
        }
    }
}
