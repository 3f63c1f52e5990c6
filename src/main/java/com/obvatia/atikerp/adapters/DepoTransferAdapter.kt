/*
 * Builds the rows of a depot transfer stock list from HizliFaturaStok items, each with a shortened
 * name and an image. A caller registers a DepoTransferEventListener through
 * setDepoTransferEventListener, and tapping a row's image then reports that row's position through
 * StokClick. Items that carry a bitmap also get a long press that opens a popup with the larger
 * image, the name and the code.
 */
package com.obvatia.atikerp.adapters

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import com.obvatia.atikerp.R
import com.obvatia.bitekmobil.GetString
import com.obvatia.bitekmobil.getAppContext

class DepoTransferAdapter(
    activity: Activity,
    raporVeriler: ArrayList<HizliFaturaStok>
) : BaseAdapter() {
    /**
     * While this is null, image taps do nothing.
     */
    var mListener: DepoTransferEventListener? = null
    private val activity: Activity = activity
    private val raporVeriler: ArrayList<HizliFaturaStok> = raporVeriler
    private val layoutInflater: LayoutInflater =
        this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    override fun getCount(): Int {
        return raporVeriler.size
    }

    override fun getItem(position: Int): Any {
        return raporVeriler[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * A new row is inflated on every call and convertView is not reused.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val `satir` =
            layoutInflater.inflate(R.layout.depo_transfer_stoklar_adapter, null)

        val ivStok = satir.findViewById<ImageView>(R.id.ivStok)
        val tvStokKodu = satir.findViewById<TextView>(R.id.tvStokKodu)
        val tvStokAdi = satir.findViewById<TextView>(R.id.tvStokAdi)

        val data = raporVeriler[position]

        var StokAdi:String = ""

        // Prefer the short name when one is set
        if (data.stokKisaAdi.length > 0) StokAdi = data.stokKisaAdi else StokAdi = data.stokAdi

        // Names over 25 characters are cut with GetString(…, 0, 25) and followed by "..."; shorter
        // names show unchanged.
        tvStokAdi.text = if (StokAdi.length > 25) GetString(StokAdi, 0, 25) + "..." else StokAdi

        // Without a bitmap the image gets no long-press popup, but the tap listener below is still
        // attached.
        if (data.bitmap != null) {
            ivStok.setImageBitmap(data.bitmap)
            // Long press shows the stock image in a popup
            ivStok.setOnLongClickListener {
                val builder = AlertDialog.Builder(getAppContext())
                builder.setCancelable(false)
                val view: View = (getAppContext() as Activity).layoutInflater.inflate(
                    R.layout.hizli_fatura_image_popup,
                    null
                )
                builder.setView(view)
                val alertDialog = builder.create()
                val ivStokPopUP = view.findViewById<ImageView>(R.id.ivStokPopUp)
                ivStokPopUP.setImageBitmap(data.bitmap)
                val tvStokAdiPopUp = view.findViewById<TextView>(R.id.tvStokAdiPopUp)
                // The popup copies the row's already-shortened name, not the full stock name.
                tvStokAdiPopUp.text = tvStokAdi.text
                val tvStokKoduPopUp = view.findViewById<TextView>(R.id.tvStokKoduPopUp)
                tvStokKoduPopUp.text = data.stokKodu
                val btnClosePopup = view.findViewById<ImageButton>(R.id.ivClose)
                btnClosePopup.setOnClickListener { alertDialog.dismiss() }
                // The transparent window background leaves only the popup layout's own drawing
                // visible.
                alertDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                alertDialog.show()
                // Returning true consumes the long press, so the same touch does not also fire the
                // click listener.
                true
            }
        }

        // The position captured here is the row's index in raporVeriler when the view was built.
        ivStok.setOnClickListener {
            if (mListener != null) {
                mListener!!.StokClick(position)
            }
        }

        return satir
    }

    fun setDepoTransferEventListener(eventListener: DepoTransferEventListener) {
        this.mListener = eventListener
    }
}
