/*
 * Checks that a Bluetooth adapter exists and is on, closes the printer dialog, then shows the
 * names of the bonded devices in a list dialog built from the yazici_liste layout. Tapping a name
 * resolves it back to a device, starts the progress indicator and launches a background thread.
 * That thread opens an RFCOMM socket, turns the text into upper-case ASCII and writes it line by
 * line. Progress is stopped and the socket is closed in finally, whatever the outcome. appContext
 * must be a BtAltForm activity throughout, since it is cast for the enable request, the adapter
 * and the progress calls.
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
import com.obvatia.bitekmobil.BtMes
import com.obvatia.bitekmobil.Sor
import com.obvatia.bitekmobil.appContext
import com.obvatia.bitekmobil.BtDelimitter
import java.io.InputStream
import java.io.OutputStream
import java.util.Locale
import java.util.UUID

/**
 * Sends yaziciStr to a paired Bluetooth printer chosen from a list.
 */
class BanKrediKartPosFisYazdirClickListener(private val kart: BanKrediKart,private var  yaziciDialog: AlertDialog,private var yaziciStr:String):View.OnClickListener {
    override fun onClick(view: View) {

        // These are declared outside the listener so the item-click handler and its print thread
        // can assign them. They are shared by every tap on the same list, so a later tap
        // overwrites them.
        var mmDevice: BluetoothDevice? = null
        var mmSocket: BluetoothSocket? = null
        var mmOutputStream: OutputStream? = null
        var mmInputStream: InputStream? = null

        // This try only covers the setup done on the UI thread. Exceptions thrown inside the print
        // thread are handled by that thread's own catch.
        try
        {
            // getDefaultAdapter returns null on devices without Bluetooth hardware, which leads to
            // the information message and no list.
            val mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
            if (mBluetoothAdapter == null)
            {
                BtMes(appContext!!.getString(R.string.Bilgi),appContext!!.getString(R.string.Bluetooth_Adapter_Bulunamadi))
            }
            else {
                // If Bluetooth is off, the enable request is started and nothing is printed; the
                // user has to tap again once it is on.
                if (!mBluetoothAdapter.isEnabled())
                {
                    val enableBluetooth = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                    (appContext!! as BtAltForm).startActivityForResult(enableBluetooth, 0)
                }
                else
                {
                    // The printer dialog closes before the device list opens, so on any later
                    // failure it is not shown again.
                    yaziciDialog.dismiss()
                    // Only devices already paired in the system settings are listed, so an
                    // unpaired printer never appears.
                    val pairedDevices: Set<BluetoothDevice?>? = mBluetoothAdapter.getBondedDevices()
                    if (pairedDevices!!.size <= 0)
                        BtMes(appContext!!.getString(R.string.Bilgi),appContext!!.getString(R.string.Eslestirilmis_Bluetooth_Cihazi_Bulunamadi))
                    else
                    {
                        // Names are added in the set's iteration order, so a list position maps
                        // back to a name, not straight to a device.
                        val pairedDevicesStr = ArrayList<String?>()
                        for (dev in pairedDevices)
                            pairedDevicesStr.add(dev!!.getName())
                        val dialogBTCihazListesi1:AlertDialog.Builder = AlertDialog.Builder(appContext!!)
                        val viewBTCihazListesi1 = kart.getLayoutInflater().inflate(com.obvatia.atikerp.R.layout.yazici_liste, null)

                        val dialogBTCihazListesi:AlertDialog = dialogBTCihazListesi1.create()
                        dialogBTCihazListesi.requestWindowFeature(Window.FEATURE_NO_TITLE)
                        dialogBTCihazListesi.setView(viewBTCihazListesi1)

                        // The adapter shows the collected names, so list position arg2 indexes
                        // pairedDevicesStr.
                        val adapterLw: ArrayAdapter<String?> = ArrayAdapter<String?>(appContext!! as Activity, android.R.layout.simple_expandable_list_item_1, pairedDevicesStr  as MutableList<String?>)

                        viewBTCihazListesi1.findViewById<ListView>(R.id.lvYaziciListe).adapter = adapterLw

                        viewBTCihazListesi1.findViewById<ListView>(R.id.lvYaziciListe).onItemClickListener =
                             object : AdapterView.OnItemClickListener {
                                 // This runs on the UI thread when a name is tapped. The progress
                                 // starts here, before the thread, and is stopped from the thread
                                 // through runOnUiThread.
                                 override fun onItemClick(
                                     arg0: AdapterView<*>?,
                                     arg1: View?,
                                     arg2: Int,
                                     arg3: Long
                                 ) {
                                     (appContext!! as BtAltForm).ProgressStart(appContext!!.getString(R.string.Lutfen_Bekleyiniz))
                                     // Devices are matched by display name, so with two paired
                                     // devices of the same name the first one wins.
                                     for (device in pairedDevices) {
                                         if (pairedDevicesStr[arg2] == device!!.getName()) {
                                             mmDevice = device
                                             break
                                         }
                                     }
                                     // Connecting and writing block, so they run off the UI
                                     // thread. Every UI change from here is posted back with
                                     // runOnUiThread.
                                     Thread {
                                     try {
                                         val uuid =
                                             UUID.fromString("00001101-0000-1000-8000-00805f9b34fb") //Standard SerialPortService ID
                                         // If no name matched, mmDevice is null and the !! throws.
                                         // The catch below then shows the same connection error as
                                         // a failed connect.
                                         mmSocket =
                                             mmDevice!!.createRfcommSocketToServiceRecord(uuid)
                                         // connect() blocks until the link is up or fails; a
                                         // failure lands in the catch below and shows the
                                         // connection error.
                                         mmSocket!!.connect()
                                         mmOutputStream = mmSocket!!.outputStream
                                         mmInputStream = mmSocket!!.inputStream
                                         // The Turkish letters are swapped for ASCII ones.
                                         // Lower-case replacements are fine here because the whole
                                         // text is upper-cased at the end.
                                         var OE_DOVIZ_SEMBOL_TMP = yaziciStr.replace("ş", "s").replace(
                                             "Ş",
                                             "s"
                                         )
                                         OE_DOVIZ_SEMBOL_TMP =
                                             OE_DOVIZ_SEMBOL_TMP.replace("ü", "u").replace("ö", "o")
                                         OE_DOVIZ_SEMBOL_TMP =
                                             OE_DOVIZ_SEMBOL_TMP.replace("ğ", "g").replace("ç", "c")
                                         OE_DOVIZ_SEMBOL_TMP =
                                             OE_DOVIZ_SEMBOL_TMP.replace("Ü", "u").replace("Ö", "o")
                                         OE_DOVIZ_SEMBOL_TMP =
                                             OE_DOVIZ_SEMBOL_TMP.replace("Ğ", "g").replace("Ç", "c")
                                         // Every i becomes dotless ı because "ı".uppercase is "I"
                                         // in every locale, while "i" becomes "İ" under a Turkish
                                         // locale. For example, "Çiğ köfte" becomes "cıg kofte",
                                         // which upper-cases to "CIG KOFTE".
                                         OE_DOVIZ_SEMBOL_TMP =
                                             OE_DOVIZ_SEMBOL_TMP.replace("i", "ı").replace("İ", "ı")
                                         // The text is all ASCII letters by now, so windows-1254
                                         // writes one byte per character.
                                         OE_DOVIZ_SEMBOL_TMP = OE_DOVIZ_SEMBOL_TMP.uppercase(Locale.getDefault())
                                         val yzMetin = BtDelimitter(OE_DOVIZ_SEMBOL_TMP,'\n')
                                         for (str in yzMetin)
                                         {
                                             // windows-1254 is the Turkish single-byte code page,
                                             // so each character is sent as one byte.
                                             mmOutputStream!!.write(str.toByteArray(charset("windows-1254")))
                                             // Each line ends with CR (13) followed by LF.
                                             mmOutputStream!!.write(13)
                                             mmOutputStream!!.write("\n".toByteArray(charset("windows-1254")))
                                         }

                                         (appContext!! as Activity).runOnUiThread {
                                             (appContext!! as BtAltForm).ProgressStop()
                                             // The device list closes only after a successful send.
                                             // After an error it stays open so another device can be
                                             // picked.
                                             dialogBTCihazListesi.dismiss()
                                         }
                                     }
                                     catch (e:Exception)
                                     {
                                         (appContext!! as Activity).runOnUiThread {
                                             BtMes(appContext!!.getString(R.string.Hata),appContext!!.getString(R.string.Bluetooth_Baglanti_Hata))
                                         }
                                     }
                                     finally {
                                         // The socket is closed after both success and failure.
                                         // Errors from close are ignored so that ProgressStop
                                         // below still runs.
                                         try { mmSocket?.close() } catch (ce: Exception) { }
                                         (appContext!! as Activity).runOnUiThread {
                                             (appContext!! as BtAltForm).ProgressStop()
                                         }
                                     }
                                     }.start()
                                 }
                             }
                        // show only displays the list. Printing happens later, in the item click,
                        // after onClick has already returned.
                        dialogBTCihazListesi.show()


                    }
                }
            }
        }
        catch (e:Exception)
        {
            // Errors outside the print step are written to the console and shown to the user.
            println(">>" + e!!.message)
            BtMes(appContext!!.getString(R.string.Hata),appContext!!.getString(R.string.Bluetooth_Baglanti_Hata))
        }
    }
}
