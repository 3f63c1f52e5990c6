/*
 * Renders HizliFaturaStok items as list rows, each showing a name, a description, a price and an
 * optional image. getView inflates every row anew and fills it from the item at its position. Each
 * tappable part of the row reports that same position to StokClick on the registered
 * HizliFaturaEventListener. When an item carries a bitmap, a long press on its image opens a
 * dialog with the picture, stock code, description and price.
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
import com.obvatia.bitekmobil.BtFloatToStrOnd
import com.obvatia.bitekmobil.GetString
import com.obvatia.bitekmobil.appContext

class HizliFaturaAdapter(
    private val activity: Activity,
    private val raporVeriler: ArrayList<HizliFaturaStok>
) : BaseAdapter() {
    private val layoutInflater: LayoutInflater =
        activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    /**
     * Public, so it can be set directly or through setHizliFaturaEventListener; it is read at tap
     * time, and while it is null taps do nothing.
     */
    var mListener: HizliFaturaEventListener? = null

    override fun getItem(position: Int): Any {
        return raporVeriler[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return raporVeriler.size
    }

    fun setHizliFaturaEventListener(eventListener: HizliFaturaEventListener) {
        mListener = eventListener
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // A new row is inflated on every call and convertView is not reused.
        val satirView = layoutInflater.inflate(R.layout.hizli_fatura_adapter, null)
        val ivStok = satirView.findViewById<ImageView>(R.id.ivStok)
        val tvStokFiyatText = satirView.findViewById<TextView>(R.id.tvStokFiyatText)
        val tvStokFiyat = satirView.findViewById<TextView>(R.id.tvStokFiyat)
        val tvStokAdi = satirView.findViewById<TextView>(R.id.tvStokAdi)
        val tvStokAciklama = satirView.findViewById<TextView>(R.id.tvStokAciklama)
        val data = raporVeriler[position]
        // Prefer the short name; fall back to the full name and cut it at 25 characters
        var name = ""
        if (data.stokKisaAdi!!.length > 0) name = data.stokKisaAdi else name = data.stokAdi
        // Only names longer than 25 characters are cut: GetString(name, 0, 25) plus "..." is
        // shown, while a name of exactly 25 stays as it is.
        if (name!!.length > 25) name = GetString(name, 0, 25) + "..."
        tvStokAdi.setText(name)
        tvStokAciklama.setText(data.stokAciklama)
        // Both branches show the same formatted price and only the label differs: it is empty when
        // the price is exactly 0.0, for example, and "Bakiye" for 12.5.
        if (data.fiyat == 0.0) {
            tvStokFiyatText.setText("")
            tvStokFiyat.setText(
                BtFloatToStrOnd(
                    java.lang.String.valueOf(
                        data.fiyat
                    )
                )
            )
        } else {
            tvStokFiyatText.setText("Bakiye")
            tvStokFiyat.setText(
                BtFloatToStrOnd(
                    java.lang.String.valueOf(
                        data.fiyat
                    )
                )
            )
        }
        // Items without a bitmap keep the layout's default image and get no long-press popup.
        if (data.bitmap != null) {
            ivStok.setImageBitmap(data.bitmap)
            // Long press shows the stock image with its details in a popup
            ivStok.setOnLongClickListener(object : View.OnLongClickListener {
                override fun onLongClick(v: View?): Boolean {
                    // The dialog is built on appContext, which is then cast to Activity for its
                    // inflater, so appContext must be an Activity when the press happens or the
                    // cast throws.
                    val dialogBuilder = AlertDialog.Builder(appContext)
                    // Back presses and outside taps do not close it; the ivClose button dismisses
                    // it.
                    dialogBuilder.setCancelable(false)
                    val inflater: LayoutInflater =
                        (appContext as Activity).getLayoutInflater()
                    val dialogView = inflater.inflate(R.layout.hizli_fatura_image_popup, null)
                    dialogBuilder.setView(dialogView)
                    val alertDialog = dialogBuilder.create()
                    val ivPopUp = dialogView.findViewById<ImageView>(R.id.ivStokPopUp)
                    ivPopUp.setImageBitmap(data.bitmap)
                    val tvStokAdiPopUp = dialogView.findViewById<TextView>(R.id.tvStokAdiPopUp)
                    // The popup copies the row's already rendered texts, so its description and
                    // price match what the row shows.
                    tvStokAdiPopUp.setText(tvStokAciklama.text)
                    val tvStokKoduPopUp = dialogView.findViewById<TextView>(R.id.tvStokKoduPopUp)
                    tvStokKoduPopUp.setText(data.stokKodu)
                    val tvFiyatPopUp = dialogView.findViewById<TextView>(R.id.tvFiyatPopUp)
                    // The "Bakiye: " prefix is added even when the row's own label is empty for a
                    // zero price.
                    tvFiyatPopUp.setText("Bakiye: " + tvStokFiyat.text)
                    val ivClose = dialogView.findViewById<ImageButton>(R.id.ivClose)
                    ivClose.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            alertDialog.dismiss()
                        }
                    })
                    val window = alertDialog.window
                    // A transparent window background lets the popup layout's own shape show
                    // instead of the default dialog frame.
                    window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    alertDialog.show()
                    // Returning true marks the long press as handled, so no click follows it.
                    return true
                }
            })
        }
        // The image and all four texts send the same StokClick(position), so a tap on any of these
        // parts selects the item.
        ivStok.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (mListener != null) mListener!!.StokClick(position)
            }
        })
        tvStokFiyatText.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (mListener != null) mListener!!.StokClick(position)
            }
        })
        tvStokFiyat.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (mListener != null) mListener!!.StokClick(position)
            }
        })
        tvStokAdi.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (mListener != null) mListener!!.StokClick(position)
            }
        })
        tvStokAciklama.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (mListener != null) mListener!!.StokClick(position)
            }
        })
        return satirView
    }
}
