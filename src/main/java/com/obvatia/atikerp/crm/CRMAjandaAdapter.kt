/*
 * Binds a list of TCRMAjanda entries to agenda rows, filling five text views per row and sending
 * taps, finish-button clicks and long presses to one optional listener. The host sets that
 * listener with setOnAjandaAdapterListener; until then, every gesture is dropped.
 */
package com.obvatia.atikerp.crm

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.obvatia.BitekTools.BitekBt
import com.obvatia.atikerp.R
import com.obvatia.bitekmobil.BitekBtEventListener

class CRMAjandaAdapter(activity: Activity, raporVeriler: ArrayList<TCRMAjanda>) : BaseAdapter() {

    private val layoutInflater: LayoutInflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    private val raporVeriler: List<TCRMAjanda> = raporVeriler
    /**
     * Null until setOnAjandaAdapterListener runs; each forward goes through ?. so events before
     * that do nothing.
     */
    private var mListener: onAjandaAdapterListener? = null

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // Every call inflates a new row, so the hidden button set below never carries over to
        // another position.
        val view = layoutInflater.inflate(R.layout.crm_ajanda_adapter, null)
        val tvCRMNo = view.findViewById<TextView>(R.id.tvCRMNo)
        val tvAdSoyad = view.findViewById<TextView>(R.id.tvAdSoyad)
        val tvSurecTipi = view.findViewById<TextView>(R.id.tvSurecTipi)
        val tvTarihSaat = view.findViewById<TextView>(R.id.tvTarihSaat)
        val tvAciklama = view.findViewById<TextView>(R.id.tvAciklama)
        val btnBitir = view.findViewById<BitekBt>(R.id.btnBitir)

        val ajanda = raporVeriler[position]

        tvCRMNo.text = ajanda.crmNo
        tvAdSoyad.text = ajanda.musteriAd + " " + ajanda.musteriSoyad
        tvSurecTipi.text = ajanda.surecTipi
        tvTarihSaat.text = ajanda.tarihSaat
        tvAciklama.text = ajanda.aciklama

        // Only entries whose kayitBanaAit is false lose the finish button; INVISIBLE keeps its
        // space in the row layout.
        if (!ajanda.kayitBanaAit) {
            btnBitir.visibility = View.INVISIBLE
        }

        btnBitir.setBitekBtEventListener(object : BitekBtEventListener {
            override fun BtAfterClick() {
                mListener?.BtnBitirClicked(position)
            }
        })

        view.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                mListener?.AjandaClicked(position)
            }
        })
        // The long press passes the view and the entry itself rather than the position, and
        // returns true so the tap handler above does not also fire.
        view.setOnLongClickListener { mListener?.ZiyaretNotuClick(it, ajanda); true }

        return view
    }

    override fun getItem(position: Int): Any {
        return raporVeriler[position]
    }

    /**
     * The id is simply the position, e.g. row 3 gets id 3L.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return raporVeriler.size
    }

    fun setOnAjandaAdapterListener(eventListener: onAjandaAdapterListener) {
        mListener = eventListener
    }
}
