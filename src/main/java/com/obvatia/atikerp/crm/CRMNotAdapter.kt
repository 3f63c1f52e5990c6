/*
 * Binds a list of TCRMNot notes to list rows and forwards row taps, long presses and finish-button
 * taps, by position, to one optional onNotAdapterListener. The list is held as given, so the count
 * and the items follow that list. Each getView call inflates a new row and fills it from the note
 * at that position.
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

class CRMNotAdapter(activity: Activity, raporVeriler: ArrayList<TCRMNot>) : BaseAdapter() {

    private val layoutInflater: LayoutInflater
    private val raporVeriler: List<TCRMNot>
    /**
     * Set through setOnNotAdapterListener. While it is null, every click, long press and finish
     * tap is dropped by the safe calls.
     */
    private var mListener: onNotAdapterListener? = null

    init {
        this.layoutInflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        this.raporVeriler = raporVeriler
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var vw: View = layoutInflater.inflate(R.layout.crm_not_adapter, null)
        var tvCRMNo: TextView = vw.findViewById(R.id.tvCRMNo)
        var tvAdSoyad: TextView = vw.findViewById(R.id.tvAdSoyad)
        var tvTarihSaat: TextView = vw.findViewById(R.id.tvTarihSaat)
        var tvNot : TextView = vw.findViewById(R.id.tvNot)
        var btnBitir: BitekBt = vw.findViewById(R.id.btnBitir)

        var crmNot: TCRMNot = raporVeriler[position]

        tvCRMNo.text = crmNot.crmNo
        tvAdSoyad.text = crmNot.musteriAd + " " + crmNot.musteriSoyad
        tvTarihSaat.text = crmNot.tarihSaat
        tvNot.text = crmNot.crmNot

        // Only rows owned by the current user keep the finish button. Other rows hide it, but it
        // still takes up its layout space.
        if (!crmNot.kayitBanaAit)
            btnBitir.visibility = View.INVISIBLE

        btnBitir.setBitekBtEventListener(object : BitekBtEventListener{
            override fun BtAfterClick() {
                mListener?.BtnBitirClicked(position)
            }
        })

        vw.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                mListener?.NotClicked(position)
            }
        })
        // Returning true consumes the long press, so the plain click listener above does not also
        // fire for it.
        vw.setOnLongClickListener { mListener?.ZiyaretNotuClick(it, crmNot); true }

        return vw
    }

    override fun getItem(position: Int): Any {
        return raporVeriler.get(position)
    }

    override fun getItemId(position: Int): Long {
        // Ids are just positions, so an item's id changes if the list is reordered.
        return position.toLong()

    }

    override fun getCount(): Int {
        return raporVeriler.size
    }

    fun setOnNotAdapterListener(eventListener: onNotAdapterListener){
        this.mListener = eventListener
    }
}
