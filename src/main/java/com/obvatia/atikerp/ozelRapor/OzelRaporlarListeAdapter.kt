/*
 * Backs a two-level expandable list of custom reports: group rows come from listDataHeader, and
 * their children come from listDataChild keyed by header text. A child string containing ';' is
 * shown as a nested ExpandableListView driven by OzelRaporlarListeAdapter2. That nested list has
 * one group (the piece before the first ';') and the remaining pieces as its children. Other child
 * strings become a single row with an optional drawable. Clicks on either kind reach the listener
 * given to setOnListViewClickListener. Views are inflated fresh on every call, so the
 * altGrupExpand map is what carries each nested list's open state from one rebuild to the next.
 */
package com.obvatia.atikerp.ozelRapor

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.obvatia.atikerp.R
import com.obvatia.bitekmobil.BtDelimitter
import com.obvatia.bitekmobil.DpToPx

/**
 * Every accessor applies !! to listDataHeader and listDataChild, so both must be non-null before
 * the list asks for counts. Each header must also be a key in listDataChild. When imageListBaslik
 * is given, it is indexed by group position and must be at least as long as the header list.
 */
class OzelRaporlarListeAdapter(
        private var context: Context,
        private var listDataHeader: ArrayList<String>?,
        private val listDataChild: HashMap<String, List<String>>?,
        private val imageListBaslik: ArrayList<String>? = null
) : BaseExpandableListAdapter() {

    /**
     * Holds only the adapter of the most recently built nested list; each nested
     * ExpandableListView keeps its own adapter.
     */
    private var listAdapter: OzelRaporlarListeAdapter2? = null
    private var mListener: onListViewClickListener? = null
    /**
     * Keys are "<outer header>_<first ';' piece>", and the value is true while that nested list is
     * open.
     */
    private var altGrupExpand: HashMap<String, Boolean> = HashMap()

    override fun getChild(groupPosition: Int, childPosititon: Int): Any {
        return this.listDataChild!![this.listDataHeader!![groupPosition]]!![childPosititon]
    }

    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        return childPosition.toLong()
    }

    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup?): View? {
        var convertView = convertView
        val childText = getChild(groupPosition, childPosition)

        // For example, "Sales;A|x;B|y" gives the nested group "Sales" with children "A|x" and
        // "B|y". A string without ';' takes the plain-row branch below.
        val aa = BtDelimitter(childText.toString(), ';')
        if (aa.size > 1) {
            val altBaslikListe = HashMap<String, List<String>>()
            val list1 = ArrayList<String>()
            val infalInflater = LayoutInflater.from(this.context)

            // convertView is never reused; a new layout is inflated every time.
            convertView = infalInflater.inflate(R.layout.ozel_raporlar_liste_alt_grup, null)

            val lvTest = convertView!!.findViewById<ExpandableListView>(R.id.lvAltGrup)
            val anaBaslikListe = ArrayList<String>()

            anaBaslikListe.add(aa[0])

            var i = 1
            val count = aa.size
            while (i < count) {
                list1.add(aa[i])
                i++
            }

            altBaslikListe[anaBaslikListe[0]] = list1

            lvTest.setDividerHeight(0)
            listAdapter = OzelRaporlarListeAdapter2(context, anaBaslikListe, altBaslikListe)
            lvTest.setAdapter(listAdapter)

            // The nested list's height is set by hand. Open, it is 63 dp plus 48 dp per child, so
            // two children give 63 + 96 = 159 dp. Closed, it goes back to 63 dp. The open/closed
            // state is recorded under this row's key.
            lvTest.setOnGroupExpandListener { groupPosition2 ->
                altGrupExpand[this@OzelRaporlarListeAdapter.getGroup(groupPosition).toString() + "_" + aa[0]] = true

                val list = list1
                val params = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, DpToPx(63f + list.size * 48f, this@OzelRaporlarListeAdapter.context))
                lvTest.setLayoutParams(params)
            }

            lvTest.setOnGroupCollapseListener { groupPosition2 ->
                altGrupExpand[this@OzelRaporlarListeAdapter.getGroup(groupPosition).toString() + "_" + aa[0]] = false

                val params = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, DpToPx(63f, this@OzelRaporlarListeAdapter.context))
                lvTest.setLayoutParams(params)
            }

            // Sends three values: the clicked child's text before '|', the outer header, and the
            // nested group's text before '|'. Returning false leaves the click unmarked as
            // handled.
            lvTest.setOnChildClickListener { parent, v, groupPosition2, childPosition2, id ->
                if (this@OzelRaporlarListeAdapter.mListener != null) {
                    val alt2 = altBaslikListe[anaBaslikListe[0]]!![childPosition2]
                    val alt = BtDelimitter(alt2, '|')[0]

                    val ana = this@OzelRaporlarListeAdapter.getGroup(groupPosition).toString()
                    val tmp1 = anaBaslikListe[0]
                    val tmp = BtDelimitter(tmp1, '|')[0]
                    this@OzelRaporlarListeAdapter.mListener!!.ListViewClick(alt, ana, tmp)
                }

                false
            }

            val ff = this@OzelRaporlarListeAdapter.getGroup(groupPosition).toString() + "_" + aa[0]
            // The first build of a key starts closed at 63 dp. Later rebuilds reapply the stored
            // state, expanding or collapsing group 0 and setting the matching height.
            if (altGrupExpand[ff] == null) {
                altGrupExpand[ff] = false

                val params = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, DpToPx(63f, this.context))

                lvTest.setLayoutParams(params)
            } else {
                if (altGrupExpand[ff]!!) {
                    val params = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, DpToPx(63f + list1.size * 48f, this.context))
                    lvTest.expandGroup(0)
                    lvTest.setLayoutParams(params)
                } else {
                    val params = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, DpToPx(63f, this.context))
                    lvTest.collapseGroup(0)
                    lvTest.setLayoutParams(params)
                }
            }
        } else {
            val infalInflater = LayoutInflater.from(this.context)
            convertView = infalInflater.inflate(R.layout.kontrol_raporlari_alt_baslik, null)

            val myListContent = convertView.findViewById<TextView>(R.id.tvAltBaslik)
            val imageView = convertView.findViewById<ImageView>(R.id.ivAltBaslik)

            // The row shows the text before the first '|'. The code assumes a second '|' piece
            // exists, which it reads below.
            myListContent.text = BtDelimitter(childText.toString(), '|')[0]
            myListContent.setOnClickListener {
                if (this@OzelRaporlarListeAdapter.mListener != null) {
                    val tmp1 = BtDelimitter(childText.toString(), '|')[0]
                    val tmp = BtDelimitter(tmp1, '|')[0]
                    // Plain rows use the two-argument form: the text before '|' and the outer
                    // header.
                    this@OzelRaporlarListeAdapter.mListener!!.ListViewClick(tmp,
                            this@OzelRaporlarListeAdapter.getGroup(groupPosition).toString())
                }
            }

            // The second '|' piece names a drawable. If it is empty or "*", the layout's image is
            // left as is; otherwise the name is looked up among the app's drawables.
            if (BtDelimitter(childText.toString(), '|')[1].isEmpty()) {

            } else {
                if (BtDelimitter(childText.toString(), '|')[1] != "*") {
                    val resourceId = this.context.resources.getIdentifier(BtDelimitter(childText.toString(), '|')[1], "drawable", this.context.packageName)
                    imageView.setImageResource(resourceId)
                }
            }
        }

        return convertView
    }

    override fun getChildrenCount(groupPosition: Int): Int {
        return this.listDataChild!![this.listDataHeader!![groupPosition]]!!.size
    }

    override fun getGroup(groupPosititon: Int): Any {
        return this.listDataHeader!![groupPosititon]
    }

    override fun getGroupCount(): Int {
        return this.listDataHeader!!.size
    }

    override fun getGroupId(groupPosition: Int): Long {
        return groupPosition.toLong()
    }

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup?): View {
        val headerTitle = getGroup(groupPosition).toString()
        val infalInflater = LayoutInflater.from(this.context)

        // Group rows are also inflated anew on each call.
        val convertView = infalInflater.inflate(R.layout.kontrol_raporlari_baslik, null)

        val lblListHeader = convertView.findViewById<TextView>(R.id.tvBaslik)
        val imageView = convertView.findViewById<ImageView>(R.id.ivBaslik)

        if (this.imageListBaslik != null) {
            // Same image rule as child rows: an empty name or "*" keeps the layout's default
            // image.
            if (this.imageListBaslik[groupPosition].isNotEmpty() && this.imageListBaslik[groupPosition] != "*") {
                val resourceId = this.context.resources.getIdentifier(this.imageListBaslik[groupPosition], "drawable", this.context.packageName)
                imageView.setImageResource(resourceId)
            }
        }

        lblListHeader.text = headerTitle

        return convertView
    }

    /**
     * Ids are plain positions, so they do not stay with an item when the lists change.
     */
    override fun hasStableIds(): Boolean {
        return false
    }

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        return true
    }

    fun setOnListViewClickListener(eventListener: onListViewClickListener) {
        this.mListener = eventListener
    }
}
