/*
 * Displays TerminalDepoStokBilgi items in a list view with code, name, piece count, quantity and
 * added quantity. Both quantities are rounded to depoTransferMiktarOndalik decimals and then
 * passed through BtFloatToStrOnd. The background and text colour of a row depend on its added
 * quantity and on the position read under "SECILI_STOK". Rendering an item also clears its changed
 * flag.
 */
package com.obvatia.atikerp.adapters

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import com.obvatia.atikerp.R
import com.obvatia.bitekmobil.BtFloatToStrOnd
import com.obvatia.bitekmobil.KayitliVeriInt
import com.obvatia.bitekmobil.depoTransferMiktarOndalik

import java.math.BigDecimal
import java.util.ArrayList

class TerminalDepoAdapter(activity: Activity, stokVeriler: ArrayList<TerminalDepoStokBilgi>) : BaseAdapter() {
    private var layoutInflater: LayoutInflater
    private var stokBilgileri: ArrayList<TerminalDepoStokBilgi>
    init {
        this.stokBilgileri = stokVeriler
        layoutInflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

        val bilgi : TerminalDepoStokBilgi = stokBilgileri.get(position)
        val view : View = layoutInflater.inflate(R.layout.terminal_depo_adapter,null)

        val iv = view.findViewById<ImageView>(R.id.iv)
        val tvKod = view.findViewById<TextView>(R.id.tvKod)
        val tvAd = view.findViewById<TextView>(R.id.tvAd)
        val tvMiktar = view.findViewById<TextView>(R.id.tvMiktar)
        val tvEklenenMiktar = view.findViewById<TextView>(R.id.tvEklenenMiktar)
        val tvAdet = view.findViewById<TextView>(R.id.tvAdet)
        tvKod.setText(bilgi.code)
        tvAd.setText(bilgi.name)
        // The piece count is always written here and then hidden further down when it is zero.
        // INVISIBLE keeps the row's layout space.
        tvAdet.setText(bilgi.piece.toString())

        // The value goes through its string form before BigDecimal and is rounded HALF_UP. For
        // example, 2.345 at 2 decimals becomes "2.35".
        var miktar = BigDecimal(bilgi.quantity.toString()).setScale(depoTransferMiktarOndalik, BigDecimal.ROUND_HALF_UP).toString()
        tvMiktar.setText(BtFloatToStrOnd(miktar,depoTransferMiktarOndalik))

        var eklenenMiktar = BigDecimal(bilgi.addQuantity.toString()).setScale(depoTransferMiktarOndalik, BigDecimal.ROUND_HALF_UP).toString()
        tvEklenenMiktar.setText(BtFloatToStrOnd(eklenenMiktar,depoTransferMiktarOndalik))

        if(bilgi.piece == 0){
            tvAdet.visibility = View.INVISIBLE
        }


        // A row with added quantity gets white text. It uses tam_back when the raw, unrounded
        // added quantity equals the quantity. Otherwise it uses yesil_kirmizi_back if its position
        // matches SECILI_STOK, and yesil_back if not.
        if (bilgi.addQuantity > 0){
            if (bilgi.addQuantity == bilgi.quantity){
                iv.setImageResource(R.drawable.tam_back)
            }else {
                // KayitliVeriInt is read again on every render and compared with this row's
                // position.
                var secilen_stok = KayitliVeriInt("SECILI_STOK")
                if(secilen_stok == position ){
                    iv.setImageResource(R.drawable.yesil_kirmizi_back)
                }else {
                    iv.setImageResource(R.drawable.yesil_back)
                }

            }
            tvKod.setTextColor(Color.parseColor("#FFFFFF"))
            tvAd.setTextColor(Color.parseColor("#FFFFFF"))
            tvAdet.setTextColor(Color.parseColor("#FFFFFF"))
            tvMiktar.setTextColor(Color.parseColor("#FFFFFF"))
            tvEklenenMiktar.setTextColor(Color.parseColor("#FFFFFF"))
        }else{

            // A row with nothing added alternates between back_acik_renk and back_koyu_renk by
            // position parity and uses dark text.
            if (position %2 == 0){ iv.setImageResource(R.drawable.back_acik_renk) } else { iv.setImageResource(R.drawable.back_koyu_renk)
            }

            tvKod.setTextColor(Color.parseColor("#111111"))
            tvAd.setTextColor(Color.parseColor("#111111"))
            tvAdet.setTextColor(Color.parseColor("#111111"))
            tvMiktar.setTextColor(Color.parseColor("#111111"))
            tvEklenenMiktar.setTextColor(Color.parseColor("#111111"))

        }
        // Every render resets changed, whatever branch was taken above.
        bilgi.changed = false
        return view
    }

    override fun getItem(position: Int): Any {
        return stokBilgileri.get(position)
    }

    override fun getCount(): Int {
        return stokBilgileri.size
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
}
