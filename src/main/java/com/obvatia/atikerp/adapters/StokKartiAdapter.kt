/*
 * Shows a list of StokKarti records in a RecyclerView, one row per list entry, and lets each row
 * open two detail pop-ups or start the StokHareket screen. The adapter only forwards positions to
 * StokKartiItemViewHolder.bindItem. That method fills the row's text views, decodes the stored
 * image string into item.bitmap, and installs click listeners that capture the bound item. The
 * image pop-up and the price pop-up are built on each click from their own layouts through
 * getAppContext, which is cast to Activity, so both rely on that context being an Activity. Both
 * pop-ups are non-cancelable and close only through their ivClose button.
 */
package com.obvatia.atikerp.adapters

import android.app.Activity
import android.app.AlertDialog
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.support.v7.widget.RecyclerView
import android.util.Base64
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import com.obvatia.atikerp.R
import com.obvatia.atikerp.StokHareket
import com.obvatia.bitekmobil.StrHexMi
import com.obvatia.bitekmobil.hexStringToByteArray
import com.obvatia.bitekmobil.getAppContext
import com.obvatia.bitekmobil.VeriKaydetString

/**
 * Holds the caller's list by reference, and the item count and each bind read it live, so changes
 * to stokListesi appear only after the caller notifies the adapter.
 */
class StokKartiAdapter(val stokListesi: ArrayList<StokKarti>) : RecyclerView.Adapter<StokKartiAdapter.StokKartiItemViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StokKartiItemViewHolder {
        // Inflates with attachToRoot false because RecyclerView attaches the row itself; parent is
        // still passed so the row's layout params are resolved against it.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.stok_test_adapter, parent, false)
        return StokKartiItemViewHolder(view)
    }

    override fun onBindViewHolder(holder: StokKartiItemViewHolder, position: Int) {
        // Position is expected to lie within stokListesi, which holds as long as getItemCount and
        // the list agree.
        holder.bindItem(stokListesi[position])
    }

    override fun getItemCount(): Int {
        return stokListesi.size
    }

    /**
     * Looks up every row view once at creation so bindItem can reuse them each time the holder is
     * recycled for another item.
     */
    class StokKartiItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvStokAdi = view.findViewById<TextView>(R.id.tvStokAdi)
        val tvStokKodu = view.findViewById<TextView>(R.id.tvStokKodu)
        val tvBakiye = view.findViewById<TextView>(R.id.tvStokBakiye)
        val tvFiyat1 = view.findViewById<TextView>(R.id.tvStokFiyat)
        val ivStok = view.findViewById<ImageView>(R.id.ivStok)
        val tvStokGiren = view.findViewById<TextView>(R.id.tvStokGiren)
        val tvStokCikan = view.findViewById<TextView>(R.id.tvStokCikan)
        val btnStokHareket = view.findViewById<Button>(R.id.btnStokHareket)
        val btnStokFiyatDetay = view.findViewById<Button>(R.id.btnStokFiyatDetay)

        /**
         * Sets all row texts from the item and rewires both button listeners on every bind, so a
         * reused holder never keeps the button actions of an earlier item.
         */
        fun bindItem(item: StokKarti) {
            tvStokAdi.text = item.stokAdi
            tvBakiye.text = item.stokBakiye
            tvFiyat1.text = item.stokFiyat1
            tvStokGiren.text = item.stokGiren
            tvStokCikan.text = item.stokCikan
            tvStokKodu.text = item.stokKodu

            // The image is stored either as a hex string or as Base64
            if (!item.stokBitmap.isEmpty()) {
                // When StrHexMi accepts the string, hexStringToByteArray turns it into bytes;
                // otherwise Base64.decode with flag 0, the default alphabet, is used. The result
                // replaces item.bitmap on every bind, and BitmapFactory returns null for bytes it
                // cannot decode.
                if (StrHexMi(item.stokBitmap)) {
                    var imageAsBytes = hexStringToByteArray(item.stokBitmap)
                    item.bitmap = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.size)
                } else {
                    var imageAsBytes = Base64.decode(item.stokBitmap, 0)
                    item.bitmap = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.size)
                }
            }

            // An empty stokBitmap leaves item.bitmap as it was, and a failed decode leaves it
            // null; in either null case no image or click listener is set on ivStok here.
            if (item.bitmap != null)
            {
                ivStok.setImageBitmap(item.bitmap)
                ivStok.setOnClickListener {
                    // The dialog is built fresh on each click, so every tap on the image makes a
                    // new pop-up showing the item's current bitmap.
                    val dialogBuilder: AlertDialog.Builder = AlertDialog.Builder(getAppContext())
                    dialogBuilder.setCancelable(false)
                    val inflater: LayoutInflater = (getAppContext() as Activity).layoutInflater
                    val dialogView: View = inflater.inflate(R.layout.stok_resim_detay, null)
                    val dialog: android.app.AlertDialog = dialogBuilder.create()
                    // Must run before show(), since Android rejects window features once content
                    // has been added.
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

                    dialog.setView(dialogView)

                    val popUpImage: ImageView = dialogView.findViewById(R.id.ivStokPopUp)
                    popUpImage.setImageBitmap(item.bitmap)

                    val tvDialogStokAdi: TextView = dialogView.findViewById(R.id.tvStokAdiPopUp)
                    // The name is copied from the row's view rather than the item; both hold
                    // item.stokAdi once bindItem has run.
                    tvDialogStokAdi.text = tvStokAdi.text
                    val tvDialogStokKodu: TextView = dialogView.findViewById(R.id.tvStokKoduPopUp)
                    tvDialogStokKodu.text = item.stokKodu

                    val closeBtn: ImageButton = dialogView.findViewById(R.id.ivClose)
                    closeBtn.setOnClickListener {
                        dialog.dismiss()
                    }

                    val layout =  dialog.window
                    // A transparent window background leaves only the inflated layout's own
                    // background visible around the pop-up.
                    layout!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT));
                    dialog.show()
                }
            }

            btnStokHareket.setOnClickListener {
                // The code is stored under the key Stoklar_STOK_KODU before the activity starts;
                // the Intent carries no extras, so this stored value is the only way the shown
                // code passes the stock code on.
                VeriKaydetString(item.stokKodu, "Stoklar_STOK_KODU")
                val intent = Intent(getAppContext(), StokHareket::class.java)
                getAppContext()!!.startActivity(intent)
            }

            // Builds a price dialog holding five sale prices, stokFiyat1 to stokFiyat5, and five
            // purchase prices, stokAFiyat1 to stokAFiyat5, each in its own pair of views.
            btnStokFiyatDetay.setOnClickListener {
                val dialogBuilder: AlertDialog.Builder = AlertDialog.Builder(getAppContext())
                dialogBuilder.setCancelable(false)
                val inflater: LayoutInflater = (getAppContext() as Activity).layoutInflater
                val dialogView: View = inflater.inflate(R.layout.stok_fiyat_detay, null)
                val dialog: android.app.AlertDialog = dialogBuilder.create()
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

                dialog.setView(dialogView)

                val tvDialogStokAdi: TextView = dialogView.findViewById(R.id.tvStokAdiPopUp)
                tvDialogStokAdi.text = tvStokAdi.text
                val tvDialogStokKodu: TextView = dialogView.findViewById(R.id.tvStokKoduPopUp)
                tvDialogStokKodu.text = item.stokKodu

                // Every price view and its paired s or a view start hidden; the checks below
                // re-show only the pairs whose value is non-zero, so hiding must come first.
                dialogView.findViewById<TextView>(R.id.tvSatis1).visibility = View.GONE
                dialogView.findViewById<TextView>(R.id.tvSatis2).visibility = View.GONE
                dialogView.findViewById<TextView>(R.id.tvSatis3).visibility = View.GONE
                dialogView.findViewById<TextView>(R.id.tvSatis4).visibility = View.GONE
                dialogView.findViewById<TextView>(R.id.tvSatis5).visibility = View.GONE

                dialogView.findViewById<TextView>(R.id.tvAlis1).visibility = View.GONE
                dialogView.findViewById<TextView>(R.id.tvAlis2).visibility = View.GONE
                dialogView.findViewById<TextView>(R.id.tvAlis3).visibility = View.GONE
                dialogView.findViewById<TextView>(R.id.tvAlis4).visibility = View.GONE
                dialogView.findViewById<TextView>(R.id.tvAlis5).visibility = View.GONE

                dialogView.findViewById<TextView>(R.id.a1).visibility = View.GONE
                dialogView.findViewById<TextView>(R.id.a2).visibility = View.GONE
                dialogView.findViewById<TextView>(R.id.a3).visibility = View.GONE
                dialogView.findViewById<TextView>(R.id.a4).visibility = View.GONE
                dialogView.findViewById<TextView>(R.id.a5).visibility = View.GONE

                dialogView.findViewById<TextView>(R.id.s1).visibility = View.GONE
                dialogView.findViewById<TextView>(R.id.s2).visibility = View.GONE
                dialogView.findViewById<TextView>(R.id.s3).visibility = View.GONE
                dialogView.findViewById<TextView>(R.id.s4).visibility = View.GONE
                dialogView.findViewById<TextView>(R.id.s5).visibility = View.GONE

                // Texts are set regardless of visibility; whether a row is shown is decided only
                // by the string comparisons below.
                dialogView.findViewById<TextView>(R.id.tvSatis1).text = item.stokFiyat1
                dialogView.findViewById<TextView>(R.id.tvSatis2).text = item.stokFiyat2
                dialogView.findViewById<TextView>(R.id.tvSatis3).text = item.stokFiyat3
                dialogView.findViewById<TextView>(R.id.tvSatis4).text = item.stokFiyat4
                dialogView.findViewById<TextView>(R.id.tvSatis5).text = item.stokFiyat5

                dialogView.findViewById<TextView>(R.id.tvAlis1).text = item.stokAFiyat1
                dialogView.findViewById<TextView>(R.id.tvAlis2).text = item.stokAFiyat2
                dialogView.findViewById<TextView>(R.id.tvAlis3).text = item.stokAFiyat3
                dialogView.findViewById<TextView>(R.id.tvAlis4).text = item.stokAFiyat4
                dialogView.findViewById<TextView>(R.id.tvAlis5).text = item.stokAFiyat5

                // Only non-zero prices are shown
                if (item.stokFiyat1 != "0,00 TL") {
                    dialogView.findViewById<TextView>(R.id.s1).visibility = View.VISIBLE
                    dialogView.findViewById<TextView>(R.id.tvSatis1).visibility = View.VISIBLE
                }
                if (item.stokFiyat2 != "0,00 TL") {
                    dialogView.findViewById<TextView>(R.id.s2).visibility = View.VISIBLE
                    dialogView.findViewById<TextView>(R.id.tvSatis2).visibility = View.VISIBLE
                }
                if (item.stokFiyat3 != "0,00 TL") {
                    dialogView.findViewById<TextView>(R.id.s3).visibility = View.VISIBLE
                    dialogView.findViewById<TextView>(R.id.tvSatis3).visibility = View.VISIBLE
                }
                if (item.stokFiyat4 != "0,00 TL") {
                    dialogView.findViewById<TextView>(R.id.s4).visibility = View.VISIBLE
                    dialogView.findViewById<TextView>(R.id.tvSatis4).visibility = View.VISIBLE
                }
                if (item.stokFiyat5 != "0,00 TL") {
                    dialogView.findViewById<TextView>(R.id.s5).visibility = View.VISIBLE
                    dialogView.findViewById<TextView>(R.id.tvSatis5).visibility = View.VISIBLE
                }

                // Purchase prices follow the same exact-match rule, pairing aN with tvAlisN.
                if (item.stokAFiyat1 != "0,00 TL") {
                    dialogView.findViewById<TextView>(R.id.a1).visibility = View.VISIBLE
                    dialogView.findViewById<TextView>(R.id.tvAlis1).visibility = View.VISIBLE
                }
                if (item.stokAFiyat2 != "0,00 TL") {
                    dialogView.findViewById<TextView>(R.id.a2).visibility = View.VISIBLE
                    dialogView.findViewById<TextView>(R.id.tvAlis2).visibility = View.VISIBLE
                }
                if (item.stokAFiyat3 != "0,00 TL") {
                    dialogView.findViewById<TextView>(R.id.a3).visibility = View.VISIBLE
                    dialogView.findViewById<TextView>(R.id.tvAlis3).visibility = View.VISIBLE
                }
                if (item.stokAFiyat4 != "0,00 TL") {
                    dialogView.findViewById<TextView>(R.id.a4).visibility = View.VISIBLE
                    dialogView.findViewById<TextView>(R.id.tvAlis4).visibility = View.VISIBLE
                }
                if (item.stokAFiyat5 != "0,00 TL") {
                    dialogView.findViewById<TextView>(R.id.a5).visibility = View.VISIBLE
                    dialogView.findViewById<TextView>(R.id.tvAlis5).visibility = View.VISIBLE
                }

                // Because the dialog is not cancelable, this button is the only shown way to close
                // it.
                val closeBtn: ImageButton = dialogView.findViewById(R.id.ivClose)
                closeBtn.setOnClickListener {
                    dialog.dismiss()
                }

                val layout =  dialog.window
                layout!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT));
                dialog.show()
            }
        }

    }
}
