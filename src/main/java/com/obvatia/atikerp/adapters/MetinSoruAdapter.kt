/*
 * Builds one row per question from a list of MetinBilgileri, choosing the layout and answer widget
 * from soruSekli: "1" a text field, "2" a BtComboBox, "3" a BtCheck, "4" a BtListBox, "5" only
 * number and question text, anything else a bare text layout. Each row shows sira and
 * metinAciklama, restores the stored soruCevap into its widget and attaches a listener that writes
 * edits back into that same item. The adapter keeps the caller's list rather than a copy, so
 * answers collected here are visible to whoever holds that list. For the text, combo and check
 * kinds, the number label's background marks whether the question counts as answered.
 */
package com.obvatia.atikerp.adapters

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.obvatia.BitekTools.BtCheck
import com.obvatia.BitekTools.BtComboBox
import com.obvatia.BitekTools.BtListBox
import com.obvatia.atikerp.R
import com.obvatia.atikerp.crm.onNotAdapterListener
import com.obvatia.bitekmobil.BtCheckEventListener
import com.obvatia.bitekmobil.BtDelimitter
import com.obvatia.bitekmobil.XdenSonra

class MetinSoruAdapter(activity: Activity, raporVeriler: ArrayList<MetinBilgileri>) : BaseAdapter() {
    private val layoutInflater: LayoutInflater
    private val metinBilgileri: List<MetinBilgileri> = raporVeriler
    private var mListener: onNotAdapterListener? = null

    init {
        layoutInflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }

    /**
     * convertView is ignored and a fresh row is inflated on every call, so each listener belongs
     * to a new view and captures the item at this position; the item, not the view, keeps the
     * answer across scrolling.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val bilgileri = metinBilgileri[position]
        var rowView: View

        if (bilgileri.soruSekli == "1") {
            //Metin tipindeki sorular
            rowView = layoutInflater.inflate(R.layout.soru_adapter_metin, null)
            val tvSira = rowView.findViewById(R.id.tvSira) as TextView
            val tvSoruMetni = rowView.findViewById(R.id.tvSoruMetni) as TextView
            val etCevap = rowView.findViewById(R.id.btEditCevap) as TextView

            tvSira.text = bilgileri.sira
            tvSoruMetni.text = bilgileri.metinAciklama
            // The text is set before the watcher is attached, so filling in the stored answer does
            // not run afterTextChanged.
            etCevap.setText(bilgileri.soruCevap)

            // An empty answer gives the number one color and any text gives the other; the watcher
            // repeats the same test on every edit so the mark follows typing.
            if (bilgileri.soruCevap.length <= 0) {
                tvSira.setBackgroundColor(Color.parseColor("#ffcc0000"))
            } else {
                tvSira.setBackgroundColor(Color.parseColor("#ff669900"))
            }

            etCevap.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable) {
                    bilgileri.soruCevap = etCevap.text.toString()
                    if (bilgileri.soruCevap.length <= 0) {
                        tvSira.setBackgroundColor(Color.parseColor("#ffcc0000"))
                    } else {
                        tvSira.setBackgroundColor(Color.parseColor("#ff669900"))
                    }
                }

                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            })
        }
        //BtComboBox tipindeki sorular
        else if (bilgileri.soruSekli == "2") {
            rowView = layoutInflater.inflate(R.layout.soru_adapter_combo, null)

            val tvSira = rowView.findViewById(R.id.tvSira) as TextView
            val tvSoruMetni = rowView.findViewById(R.id.tvSoruMetni) as TextView
            val btComboEdit = rowView.findViewById(R.id.btComboEdit) as BtComboBox

            tvSira.text = bilgileri.sira
            tvSoruMetni.text = bilgileri.metinAciklama

            // When soruComboItems is exactly "Cevap Seçiniz;" the shown items come from ozelTanim
            // instead; either way ';' separators become '|' for setItems.
            if (bilgileri.soruComboItems == "Cevap Seçiniz;") {
                btComboEdit.setItems(bilgileri.ozelTanim.replace(";", "|"))
            } else {
                btComboEdit.setItems(bilgileri.soruComboItems.replace(";", "|"))
            }

            btComboEdit.setExItems(bilgileri.ozelTanim.replace(";", "|"))
            btComboEdit.SetSelection(XdenSonra(bilgileri.soruCevap, "="))


            // An answer counts only when it is non-empty and not "Cevap Seçiniz", so that
            // selection keeps the unanswered color.
            if (bilgileri.soruCevap.length > 0 && bilgileri.soruCevap != "Cevap Seçiniz") {
                tvSira.setBackgroundColor(Color.parseColor("#ff669900"))
            } else {
                tvSira.setBackgroundColor(Color.parseColor("#ffcc0000"))
            }

            btComboEdit.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable) {
                    val qaqdelimiter = BtDelimitter(bilgileri.ozelTanim, ';')
                    // The stored answer is read from ozelTanim through BtDelimitter at the
                    // selected position, not from the combo's shown text, so ozelTanim must list
                    // its entries in the same order as the displayed items.
                    bilgileri.soruCevap = qaqdelimiter.get(btComboEdit.selectedItemPosition)
                    if (bilgileri.soruCevap.length > 0 && bilgileri.soruCevap != "Cevap Seçiniz") {
                        tvSira.setBackgroundColor(Color.parseColor("#ff669900"))
                    } else {
                        tvSira.setBackgroundColor(Color.parseColor("#ffcc0000"))
                    }
                    btComboEdit.clearFocus()
                }

                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            })
        }
        //BitekMobil CheckBox tipindeki sorular
        else if (bilgileri.soruSekli == "3") {
            rowView = layoutInflater.inflate(R.layout.soru_adapter_check, null)

            val tvSira = rowView.findViewById(R.id.tvSira) as TextView
            val tvSoruMetni = rowView.findViewById(R.id.tvSoruMetni) as TextView
            val btCheckOzelTanim = rowView.findViewById(R.id.btCheckCevap) as BtCheck

            tvSira.text = bilgileri.sira
            tvSoruMetni.text = bilgileri.metinAciklama

            // Any stored value other than "Evet", including empty, leaves the box unchecked and is
            // then rewritten as "Hayır"; after one draw soruCevap holds only "Evet" or "Hayır",
            // e.g. "" becomes "Hayır".
            if (bilgileri.soruCevap == "Evet") {
                btCheckOzelTanim.isChecked = true
            } else {
                btCheckOzelTanim.isChecked = false
            }

            if (btCheckOzelTanim.isChecked) {
                bilgileri.soruCevap = "Evet"
            } else {
                bilgileri.soruCevap = "Hayır"
            }
            if (btCheckOzelTanim.isChecked) {
                tvSira.setBackgroundColor(Color.parseColor("#ff669900"))
            } else {
                tvSira.setBackgroundColor(Color.parseColor("#ffcc0000"))
            }

            btCheckOzelTanim.setBtCheckEventListener(object : BtCheckEventListener {
                // The isChecked argument is not used; the handler reads the widget's own state,
                // then stores and colors as above.
                override fun BtCheckChange(isChecked: Boolean) {
                    if (btCheckOzelTanim.isChecked) {
                        bilgileri.soruCevap = "Evet"
                    } else {
                        bilgileri.soruCevap = "Hayır"
                    }
                    if (btCheckOzelTanim.isChecked) {
                        tvSira.setBackgroundColor(Color.parseColor("#ff669900"))
                    } else {
                        tvSira.setBackgroundColor(Color.parseColor("#ffcc0000"))
                    }
                }
            })
        }
        //Liste tipindeki sorular
        else if (bilgileri.soruSekli == "4") {
            rowView = layoutInflater.inflate(R.layout.soru_adapter_list, null)

            val tvSira = rowView.findViewById(R.id.tvSira) as TextView
            val tvSoruMetni = rowView.findViewById(R.id.tvSoruMetni) as TextView
            val btListCevap = rowView.findViewById(R.id.btListCevap) as BtListBox

            tvSira.text = bilgileri.sira
            tvSoruMetni.text = bilgileri.metinAciklama
            btListCevap.setItems(bilgileri.ozelTanim.replace(";", "|"))

            // The ticked choices are the answer, ';'-separated like ozelTanim; a redrawn row ticks
            // the stored ones again, and each tick writes the answer back into the item.
            val llSecenekler = btListCevap.findViewById(com.obvatia.bitekmobil.R.id.llBtListBox) as ViewGroup
            // This reaches into the BtListBox's own child layout and casts every child to BtCheck,
            // so it relies on that layout holding only BtCheck views.
            val secenekler = (0 until llSecenekler.childCount).map { llSecenekler.getChildAt(it) as BtCheck }
            for (secenek in secenekler) {
                // Each box is ticked before its listener is set, so restoring does not rebuild the
                // answer. Rebuilding joins ticked captions in child order, not click order: with
                // choices A, B, C and A, C ticked, ticking B stores "A;B;C".
                secenek.isChecked = BtDelimitter(bilgileri.soruCevap, ';').contains(secenek.btCaptionChecked)
                secenek.setOnCheckedChangeListener { _, _ ->
                    bilgileri.soruCevap = secenekler.filter { it.isChecked }.joinToString(";") { it.btCaptionChecked }
                }
            }
        }
        //Resim tipindeki sorular
        else if (bilgileri.soruSekli == "5") {
            rowView = layoutInflater.inflate(R.layout.soru_adapter_resim, null)

            val tvSira = rowView.findViewById(R.id.tvSira) as TextView
            val tvSoruMetni = rowView.findViewById(R.id.tvSoruMetni) as TextView

            // Picture questions get no answer widget or listener here, so soruCevap is left as it
            // is.
            tvSira.text = bilgileri.sira
            tvSoruMetni.text = bilgileri.metinAciklama
        } else {
            // Unknown soruSekli values inflate the text layout with nothing bound.
            rowView = layoutInflater.inflate(R.layout.soru_adapter_metin, null)
        }
        return rowView
    }

    override fun getItem(position: Int): Any {
        return metinBilgileri[position]
    }

    override fun getItemId(position: Int): Long {
        // The position doubles as the id, so ids change when items move.
        return position.toLong()
    }

    override fun getCount(): Int {
        return metinBilgileri.size
    }
}
