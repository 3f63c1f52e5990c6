/*
 * Binds a list of StokKarti records to list rows. For each position it fills in the name, code,
 * balance, first price and in/out quantities, and decodes the record's stored image text into a
 * bitmap kept on the record itself. Each row wires three actions: tapping the image opens an image
 * dialog, the movement button saves the stock code and opens StokHareket, and the price button
 * opens a dialog listing whichever of the five stokFiyat and five stokAFiyat values differ from
 * zero. Both dialogs and the activity start go through the shared appContext, which must be an
 * Activity for the dialog casts to succeed.
 */
package com.obvatia.atikerp.adapters

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.obvatia.atikerp.R
import com.obvatia.atikerp.StokHareket
import com.obvatia.bitekmobil.StrHexMi
import com.obvatia.bitekmobil.VeriKaydetString
import com.obvatia.bitekmobil.appContext
import com.obvatia.bitekmobil.hexStringToByteArray

/**
 * Holds the list given by the caller and reads it by position. getCount reads its size on each
 * call, so rows follow later changes to that list once the list view is told to refresh.
 */
class StokTestAdapter(
    activity: Activity,
    stokBilgiler: ArrayList<StokKarti>
) : BaseAdapter() {
    /**
     * Taken from the activity passed in, so rows are inflated with that activity's context.
     */
    private var layoutInflater: LayoutInflater
    private var stokBilgiler: List<StokKarti>

    init {
        this.layoutInflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        this.stokBilgiler = stokBilgiler
    }

    override fun getCount(): Int {
        return stokBilgiler.size
    }

    /**
     * Returns the StokKarti at the position. An index outside 0 until getCount throws
     * IndexOutOfBoundsException.
     */
    override fun getItem(arg0: Int): Any {
        return stokBilgiler[arg0]
    }

    /**
     * The position doubles as the id, so ids shift whenever the list order changes.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(
        arg0: Int,
        arg1: View?,
        arg2: ViewGroup?
    ): View? {
        // A fresh row is inflated on every call and arg1 is not reused, so the lookups and
        // listeners below are set up anew each time. Passing null as parent means the root layout
        // params are not resolved against arg2.
        val satir = layoutInflater.inflate(
            R.layout.stok_test_adapter, null
        )

        val tvStokAdi = satir.findViewById<TextView>(R.id.tvStokAdi)
        val tvStokKodu = satir.findViewById<TextView>(R.id.tvStokKodu)
        val tvStokBakiye = satir.findViewById<TextView>(R.id.tvStokBakiye)
        val tvStokFiyat = satir.findViewById<TextView>(R.id.tvStokFiyat)
        val ivStok = satir.findViewById<ImageView>(R.id.ivStok)

        val tvStokGiren = satir.findViewById<TextView>(R.id.tvStokGiren)
        val tvStokCikan = satir.findViewById<TextView>(R.id.tvStokCikan)

        val btnStokHareket = satir.findViewById<Button>(R.id.btnStokHareket)
        val btnStokFiyatDetay = satir.findViewById<Button>(R.id.btnStokFiyatDetay)
        // Every view and listener below reads this one record, and the listeners capture it, so
        // clicks act on the record for this position.
        val karti = stokBilgiler[arg0]

        tvStokAdi.text = karti.stokAdi
        tvStokBakiye.text = karti.stokBakiye
        tvStokFiyat.text = karti.stokFiyat1

        tvStokGiren.text = karti.stokGiren
        tvStokCikan.text = karti.stokCikan
        tvStokKodu.text = karti.stokKodu

        // image data arrives either hex encoded or Base64 encoded
        if (karti.stokBitmap.isNotEmpty()) {
            // When StrHexMi accepts the text, it goes through hexStringToByteArray. Any other text
            // is handed to Base64 decoding.
            if(StrHexMi(karti.stokBitmap)){
                val bytBitmapHex = hexStringToByteArray(karti.stokBitmap)
                // decodeByteArray returns null when the bytes are not an image format it can read,
                // so karti.bitmap can end up null here.
                karti.bitmap =
                    BitmapFactory.decodeByteArray(bytBitmapHex, 0, bytBitmapHex.size)
            }else{
                // Flag 0 is Base64.DEFAULT. Text that is not valid Base64 makes decode throw
                // IllegalArgumentException.
                val imageBytes: ByteArray = Base64.decode(karti.stokBitmap, 0)
                karti.bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
            }
        }

        // The bitmap lives on the record, so when stokBitmap is empty, a bitmap set on an earlier
        // pass is still shown. With no bitmap at all, the image gets no content and no click
        // listener.
        if (karti.bitmap != null) {
            ivStok.setImageBitmap(karti.bitmap)

            ivStok.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val builder:AlertDialog.Builder = AlertDialog.Builder(appContext)
                    // The dialog is not cancelable, so back presses and outside touches leave it
                    // open; only ivClose dismisses it.
                    builder.setCancelable(false)

                    // If appContext is null or not an Activity when the image is tapped, this cast
                    // throws.
                    val popupView = (appContext as Activity).layoutInflater.inflate(R.layout.stok_resim_detay, null)

                    val dialog = builder.create()
                    // Must stay before show, since a window feature cannot be requested once the
                    // dialog's content has been installed.
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                    dialog.setView(popupView)

                    val ivStokPopUp:ImageView = popupView.findViewById(R.id.ivStokPopUp)
                    ivStokPopUp.setImageBitmap(karti.bitmap)

                    val tvStokAdiPopUp = popupView.findViewById<TextView>(R.id.tvStokAdiPopUp)
                    // Copies the name already written to the row, which came from karti.stokAdi.
                    tvStokAdiPopUp.text = tvStokAdi.text

                    val tvStokKoduPopUp = popupView.findViewById<TextView>(R.id.tvStokKoduPopUp)
                    tvStokKoduPopUp.text = karti.stokKodu

                    val ivClose = popupView.findViewById<ImageButton>(R.id.ivClose)
                    ivClose.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            dialog.dismiss()
                        }
                    })
                    // Clears the window's default background so only the popup layout's own
                    // drawing shows. The !! throws if the dialog has no window.
                    dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

                    dialog.show()
                }
            })
        }

        btnStokHareket.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The code is saved under this key before the activity starts, so it is already
                // stored when StokHareket begins.
                VeriKaydetString(
                    karti.stokKodu,
                    "Stoklar_STOK_KODU"
                )
                val intent = Intent(appContext, StokHareket::class.java)
                // Started from appContext rather than from the adapter's activity. The !! throws
                // if appContext is null.
                appContext!!.startActivity(intent)
            }
        })

        btnStokFiyatDetay.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val builder:AlertDialog.Builder = AlertDialog.Builder(appContext)
                builder.setCancelable(false)

                val popupView = (appContext as Activity).layoutInflater.inflate(R.layout.stok_fiyat_detay, null)

                val dialog = builder.create()
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                dialog.setView(popupView)

                val tvStokAdiPopUp = popupView.findViewById<TextView>(R.id.tvStokAdiPopUp)
                tvStokAdiPopUp.text = tvStokAdi.text

                val tvStokKoduPopUp = popupView.findViewById<TextView>(R.id.tvStokKoduPopUp)
                tvStokKoduPopUp.text = karti.stokKodu

                // Every label and value is hidden first and revealed below only for prices that
                // pass the check. As a result, an entry appears only as a label shown together
                // with its value.
                popupView.findViewById<TextView>(R.id.tvSatis1).visibility = View.GONE
                popupView.findViewById<TextView>(R.id.tvSatis2).visibility = View.GONE
                popupView.findViewById<TextView>(R.id.tvSatis3).visibility = View.GONE
                popupView.findViewById<TextView>(R.id.tvSatis4).visibility = View.GONE
                popupView.findViewById<TextView>(R.id.tvSatis5).visibility = View.GONE


                popupView.findViewById<TextView>(R.id.tvAlis1).visibility = View.GONE
                popupView.findViewById<TextView>(R.id.tvAlis2).visibility = View.GONE
                popupView.findViewById<TextView>(R.id.tvAlis3).visibility = View.GONE
                popupView.findViewById<TextView>(R.id.tvAlis4).visibility = View.GONE
                popupView.findViewById<TextView>(R.id.tvAlis5).visibility = View.GONE

                popupView.findViewById<TextView>(R.id.a1).visibility=View.GONE
                popupView.findViewById<TextView>(R.id.a2).visibility=View.GONE
                popupView.findViewById<TextView>(R.id.a3).visibility=View.GONE
                popupView.findViewById<TextView>(R.id.a4).visibility=View.GONE
                popupView.findViewById<TextView>(R.id.a5).visibility=View.GONE

                popupView.findViewById<TextView>(R.id.s1).visibility=View.GONE
                popupView.findViewById<TextView>(R.id.s2).visibility=View.GONE
                popupView.findViewById<TextView>(R.id.s3).visibility=View.GONE
                popupView.findViewById<TextView>(R.id.s4).visibility=View.GONE
                popupView.findViewById<TextView>(R.id.s5).visibility=View.GONE

                // Text is set on all ten value views even while they are hidden, so visibility
                // alone decides what the user sees.
                popupView.findViewById<TextView>(R.id.tvSatis1).text=karti.stokFiyat1
                popupView.findViewById<TextView>(R.id.tvSatis2).text=karti.stokFiyat2
                popupView.findViewById<TextView>(R.id.tvSatis3).text=karti.stokFiyat3
                popupView.findViewById<TextView>(R.id.tvSatis4).text=karti.stokFiyat4
                popupView.findViewById<TextView>(R.id.tvSatis5).text=karti.stokFiyat5

                popupView.findViewById<TextView>(R.id.tvAlis1).text=karti.stokAFiyat1
                popupView.findViewById<TextView>(R.id.tvAlis2).text=karti.stokAFiyat2
                popupView.findViewById<TextView>(R.id.tvAlis3).text=karti.stokAFiyat3
                popupView.findViewById<TextView>(R.id.tvAlis4).text=karti.stokAFiyat4
                popupView.findViewById<TextView>(R.id.tvAlis5).text=karti.stokAFiyat5

                // only non-zero prices are shown
                if (karti.stokFiyat1 != "0,00 TL"){
                    popupView.findViewById<TextView>(R.id.s1).visibility = View.VISIBLE
                    popupView.findViewById<TextView>(R.id.tvSatis1).visibility = View.VISIBLE
                }
                // The check compares the exact formatted text. For example, a stokFiyat2 of "12,50
                // TL" reveals the views s2 and tvSatis2, while "0,00 TL" leaves both hidden.
                if (karti.stokFiyat2 != "0,00 TL"){
                    popupView.findViewById<TextView>(R.id.s2).visibility = View.VISIBLE
                    popupView.findViewById<TextView>(R.id.tvSatis2).visibility = View.VISIBLE
                }
                if (karti.stokFiyat3 != "0,00 TL"){
                    popupView.findViewById<TextView>(R.id.s3).visibility = View.VISIBLE
                    popupView.findViewById<TextView>(R.id.tvSatis3).visibility = View.VISIBLE
                }
                if (karti.stokFiyat4 != "0,00 TL"){
                    popupView.findViewById<TextView>(R.id.s4).visibility = View.VISIBLE
                    popupView.findViewById<TextView>(R.id.tvSatis4).visibility = View.VISIBLE
                }
                if (karti.stokFiyat5 != "0,00 TL"){
                    popupView.findViewById<TextView>(R.id.s5).visibility = View.VISIBLE
                    popupView.findViewById<TextView>(R.id.tvSatis5).visibility = View.VISIBLE
                }

                // Applies the same pairing to the stokAFiyat values, revealing the views a1 to a5
                // alongside tvAlis1 to tvAlis5.
                if (karti.stokAFiyat1 != "0,00 TL"){
                    popupView.findViewById<TextView>(R.id.a1).visibility = View.VISIBLE
                    popupView.findViewById<TextView>(R.id.tvAlis1).visibility = View.VISIBLE
                }
                if (karti.stokAFiyat2 != "0,00 TL"){
                    popupView.findViewById<TextView>(R.id.a2).visibility = View.VISIBLE
                    popupView.findViewById<TextView>(R.id.tvAlis2).visibility = View.VISIBLE
                }
                if (karti.stokAFiyat3 != "0,00 TL"){
                    popupView.findViewById<TextView>(R.id.a3).visibility = View.VISIBLE
                    popupView.findViewById<TextView>(R.id.tvAlis3).visibility = View.VISIBLE
                }
                if (karti.stokAFiyat4 != "0,00 TL"){
                    popupView.findViewById<TextView>(R.id.a4).visibility = View.VISIBLE
                    popupView.findViewById<TextView>(R.id.tvAlis4).visibility = View.VISIBLE
                }
                if (karti.stokAFiyat5 != "0,00 TL"){
                    popupView.findViewById<TextView>(R.id.a5).visibility = View.VISIBLE
                    popupView.findViewById<TextView>(R.id.tvAlis5).visibility = View.VISIBLE
                }

                val ivClose = popupView.findViewById<ImageButton>(R.id.ivClose)
                ivClose.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        dialog.dismiss()
                    }
                })
                // As in the image dialog, the window background is transparent and the dialog
                // closes only through ivClose, since it is not cancelable.
                dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

                dialog.show()
            }
        })

        // The row is returned with all listeners bound, so callers receive a new View on every
        // call.
        return satir
    }
}
