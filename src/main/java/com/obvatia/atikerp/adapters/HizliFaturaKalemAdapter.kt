/*
 * Turns a list of HizliFaturaKalem rows into list-item views. getView builds each row from the
 * hizli_fatura_kalem_adapter layout: a display name, a quantity and unit price line, a rounded
 * total, a discount summary and alternating row shading. If the row has a bitmap, a long press on
 * it opens a popup with the image, name, stokKodu and unit price. Taps on the row's views go to
 * the listener set through setHizliFaturaKalemAdapterEventListener, or are ignored if none is set.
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
import com.obvatia.bitekmobil.depoTransferMiktarOndalik
import java.math.BigDecimal

class HizliFaturaKalemAdapter (activity: Activity, raporVeriler: ArrayList<HizliFaturaKalem>) : BaseAdapter()
{

    /**
     * Set once in init from the activity's LAYOUT_INFLATER_SERVICE; getView relies on it being
     * non-null.
     */
    private var layoutInflater: LayoutInflater? = null
    /**
     * Holds the constructor's list itself, not a copy; getCount, getItem and getView all read by
     * position from it.
     */
    private var raporVeriler: List<HizliFaturaKalem> = emptyList()
    /**
     * Stays null until the setter is called; every click handler checks it first, so clicks before
     * then do nothing.
     */
    private var mListener: HizliFaturaKalemAdapterEventListener? = null

    init {
        layoutInflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        this.raporVeriler = raporVeriler
    }

    override fun getItem(position: Int): Any {
        return raporVeriler[position]
    }

    override fun getItemId(position: Int): Long {
        // The id is just the position, so it is not stable if the list is reordered.
        return position.toLong()
    }

    override fun getCount(): Int {
        return raporVeriler.size
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View
    {
        // Each call inflates a new row, so the listeners set below belong to this row and its
        // captured position only.
        val view = layoutInflater!!.inflate(R.layout.hizli_fatura_kalem_adapter, null)
        val ivHizliFaturaSatir: ImageView = view.findViewById(R.id.ivHizliFaturaSatir)
        val lblStokAdi: TextView = view.findViewById(R.id.lblStokAdi)
        val lblStokBfGCMIK: TextView = view.findViewById(R.id.lblStokBfGCMIK)
        val lblGCMIK: TextView = view.findViewById(R.id.lblGCMIK)
        val lblIsk: TextView = view.findViewById(R.id.lblIsk)
        val ivStok: ImageButton = view.findViewById(R.id.ivStok)

        var rapor = raporVeriler[position]

        var stokAdi: String = rapor.stokKisaAdi

        // An empty stokKisaAdi falls back to stokAdi.
        if (rapor.stokKisaAdi.length <= 0)
            stokAdi = rapor.stokAdi

        // Names over 25 characters are passed to GetString with 0 and 25, and "..." is appended.
        if (stokAdi.length>25)
            stokAdi=GetString(stokAdi, 0, 25)+"..."

        lblStokAdi.text = stokAdi
        var gcmikBD=BigDecimal(rapor.gcmik)
        var stokbfBD = BigDecimal(rapor.stokbf)

        var ondalikKisim: Int
        // The total uses depoTransferMiktarOndalik decimals when it is positive, and 2 otherwise.
        // For example, 3 turns 12.3456 into 12.346.
        if (depoTransferMiktarOndalik > 0)
            ondalikKisim = depoTransferMiktarOndalik
        else
            ondalikKisim = 2

        // Quantity and unit price are always shown with 2 decimals, rounded half up, so 3.456
        // becomes 3.46.
        gcmikBD = gcmikBD.setScale(2, BigDecimal.ROUND_HALF_UP)
        stokbfBD = stokbfBD.setScale(2, BigDecimal.ROUND_HALF_UP)

        // A non-empty lblStokMikBf2 replaces the composed quantity and price text as is.
        if (rapor.lblStokMikBf2.length!=0)
            lblStokBfGCMIK.text = rapor.lblStokMikBf2
        else
            lblStokBfGCMIK.text = "Miktar: "+gcmikBD.toPlainString()+"  Br.Fiyat: "+BtFloatToStrOnd(stokbfBD.toPlainString())

        var tutar= BigDecimal(rapor.tutar)
        tutar=tutar.setScale(ondalikKisim, BigDecimal.ROUND_HALF_UP)

        println("ondalikKisim "+ondalikKisim)
        lblGCMIK.text= BtFloatToStrOnd(tutar.toString(), ondalikKisim)

        var iskIcerigi=""
        // Each discount is shown only if it parses to a non-zero number; non-numeric text counts
        // as 0. Type "T" shows the raw value and "Y" adds a percent sign, so isk1 "10" with type
        // "Y" gives "İsk1(%10) ". Any other type adds nothing.
        var isk1 = rapor.isk1.toDoubleOrNull() ?: 0.0
        if (isk1 != 0.0)
        {
            if (rapor.iskTip1 == "T")
                iskIcerigi += "İsk1("+rapor.isk1+") "
            else if (rapor.iskTip1 == "Y")
                iskIcerigi += "İsk1(%"+rapor.isk1+") "
        }
        var isk2 = rapor.isk2.toDoubleOrNull() ?: 0.0
        if (isk2 != 0.0)
        {
            if (rapor.iskTip2 == "T")
                iskIcerigi += "İsk2("+rapor.isk2+") "
            else if (rapor.iskTip2 == "Y")
                iskIcerigi += "İsk2(%"+rapor.isk2+") "
        }
        var isk3 = rapor.isk3.toDoubleOrNull() ?: 0.0
        if (isk3 != 0.0)
        {
            if (rapor.iskTip3 == "T")
                iskIcerigi += "İsk3("+rapor.isk3+") "
            else if (rapor.iskTip3 == "Y")
                iskIcerigi += "İsk3(%"+rapor.isk3+") "
        }
        var isk4 = rapor.isk4.toDoubleOrNull() ?: 0.0
        if (isk4 != 0.0)
        {
            if (rapor.iskTip4 == "T")
                iskIcerigi += "İsk4("+rapor.isk4+") "
            else if (rapor.iskTip4 == "Y")
                iskIcerigi += "İsk4(%"+rapor.isk4+") "
        }

        lblIsk.text = iskIcerigi

        // Even positions get rapor_satir_acik_renk and odd ones rapor_satir_koyu_renk.
        if (position % 2 == 0)
            ivHizliFaturaSatir.setImageResource(R.drawable.rapor_satir_acik_renk)
        else
            ivHizliFaturaSatir.setImageResource(R.drawable.rapor_satir_koyu_renk)

        // The popup is wired only when a bitmap exists; otherwise ivStok only forwards taps.
        if (rapor.bitmap!=null) {
            ivStok.setImageBitmap(rapor.bitmap)
            ivStok.setOnLongClickListener(object : View.OnLongClickListener {
                override fun onLongClick(v: View): Boolean {
                    //false dönerse normal dokunma olayını da yapar

                    val builder = AlertDialog.Builder(appContext)
                    // Because the dialog cannot be cancelled, the ivClose button is the only way
                    // these handlers dismiss it.
                    builder.setCancelable(false)
                    // appContext is used as the dialog context and must be an Activity for this
                    // cast to succeed.
                    val customLayout: View =
                        (appContext as Activity).getLayoutInflater().inflate(R.layout.hizli_fatura_image_popup, null)
                    builder.setView(customLayout)

                    val dialog: AlertDialog = builder.create()

                    val ivStokPopUp = customLayout.findViewById<ImageView>(R.id.ivStokPopUp)
                    ivStokPopUp.setImageBitmap(rapor.bitmap)

                    val tvStokAdiPopUp = customLayout.findViewById<TextView>(R.id.tvStokAdiPopUp)
                    // Reuses the row's shortened display name, not the full stokAdi.
                    tvStokAdiPopUp.text = lblStokAdi.text

                    val tvStokKodu = customLayout.findViewById<TextView>(R.id.tvStokKoduPopUp)
                    tvStokKodu.text = rapor.stokKodu

                    val tvFiyat = customLayout.findViewById<TextView>(R.id.tvFiyatPopUp)
                    tvFiyat.text = "Br.Fiyat: "+BtFloatToStrOnd(stokbfBD.toPlainString())

                    val ivClose = customLayout.findViewById<ImageButton>(R.id.ivClose)
                    ivClose.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            dialog.dismiss()
                        }
                    })


                    // Replaces the window's default background with a transparent one before the
                    // dialog is shown.
                    dialog.getWindow()!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    dialog.show()
                    return true
                };
            });
        }

        // All six row views forward the same captured position, so a tap anywhere on the row
        // reports the same item.
        ivHizliFaturaSatir.setOnClickListener(object: View.OnClickListener {
            override fun onClick(p0: View?) {

                if (mListener!=null)
                    mListener!!.HizliFaturaKalemClick(position)

            }
        })

        lblStokAdi.setOnClickListener(object: View.OnClickListener {
            override fun onClick(p0: View?) {

                if (mListener!=null)
                    mListener!!.HizliFaturaKalemClick(position)

            }
        })

        lblStokBfGCMIK.setOnClickListener(object: View.OnClickListener {
            override fun onClick(p0: View?) {

                if (mListener!=null)
                    mListener!!.HizliFaturaKalemClick(position)

            }
        })
        lblGCMIK.setOnClickListener(object: View.OnClickListener {
            override fun onClick(p0: View?) {

                if (mListener!=null)
                    mListener!!.HizliFaturaKalemClick(position)

            }
        })
        lblIsk.setOnClickListener(object: View.OnClickListener {
            override fun onClick(p0: View?) {

                if (mListener!=null)
                    mListener!!.HizliFaturaKalemClick(position)

            }
        })
        ivStok.setOnClickListener(object: View.OnClickListener {
            override fun onClick(p0: View?) {

                if (mListener!=null)
                    mListener!!.HizliFaturaKalemClick(position)

            }
        })

        return view
    }

    fun setHizliFaturaKalemAdapterEventListener(eventListener: HizliFaturaKalemAdapterEventListener) {
        mListener = eventListener
    }

}
