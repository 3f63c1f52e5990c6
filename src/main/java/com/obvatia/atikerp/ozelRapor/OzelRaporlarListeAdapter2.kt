/*
 * Feeds an ExpandableListView from a list of header strings and a map from each header to its
 * child strings. Group and child rows are built the same way: a new layout is inflated, the text
 * before '|' becomes the title and the text after it names a drawable. Both collections are read
 * through !!, so both must be set, and every header must have a map entry, before the list is
 * drawn.
 */
package com.obvatia.atikerp.ozelRapor

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ImageView
import android.widget.TextView
import com.obvatia.atikerp.R
import com.obvatia.bitekmobil.BtDelimitter

class OzelRaporlarListeAdapter2(
    private var context: Context,
    private var listDataHeader: ArrayList<String>?,
    private val listDataChild: HashMap<String, List<String>>?
) : BaseExpandableListAdapter() {


    override fun getGroup(groupPosition: Int): Any {
        return listDataHeader!![groupPosition]
    }

    // Items have the form "title|drawableName"; "*" or an empty name means no icon
    override fun getGroupView(groupPosition: Int,isExpanded: Boolean,view: View?,parent: ViewGroup?): View {
        val headerTitle = getGroup(groupPosition).toString()

               val  infalInflater =  LayoutInflater.from(context)
        // A new row is inflated on every call; the recycled view argument is not used.
        val  convertView = infalInflater.inflate(R.layout.ozel_raporlar_liste_alt_grup_baslik,null)

        val    tvBaslik= convertView.findViewById(R.id.tvBaslik) as TextView
        val   ivBaslik =convertView.findViewById(R.id.ivBaslik) as ImageView

        // For "Stok|ic_stok" the title is "Stok" and ic_stok is looked up by name among this
        // package's drawables; with no usable name the image view keeps its layout default.
        if (BtDelimitter(headerTitle,'|').get(1).length>0 && BtDelimitter(headerTitle,'|').get(1) != "*"){

            ivBaslik.setImageResource(context.resources.getIdentifier(BtDelimitter(headerTitle,'|').get(1),"drawable", context.getPackageName()))
        }
        tvBaslik.setText(BtDelimitter(headerTitle,'|').get(0))
        return convertView

    }

    override fun getChildrenCount(groupPosition: Int): Int {
        // The map key is the whole header string, icon part included, so a header with no map
        // entry throws here.
        return this.listDataChild!![this.listDataHeader!![groupPosition]]!!
            .size
    }

    override fun getChild(groupPosition: Int, childPosition: Int): Any {
        return this.listDataChild!![this.listDataHeader!![groupPosition]]!!
            .get(childPosition)
    }

    override fun getGroupId(groupPosition: Int): Long {
        return groupPosition.toLong()
    }

    /**
     * Child ids restart at 0 in every group, so they are not unique across the list; hasStableIds
     * returns false.
     */
    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        return childPosition.toLong()
    }

    override fun hasStableIds(): Boolean {



        return false
    }

    override fun getChildView(
        groupPosition: Int, childPosition: Int,
        isLastChild: Boolean, convertView: View?, parent: ViewGroup?
    ): View {
        val    childText = getChild(groupPosition, childPosition)


        val  infalInflater =  LayoutInflater.from(context)

        // Child rows use their own layout but the same title|drawable parsing as group rows.
        var myView =infalInflater.inflate(R.layout.kontrol_raporlari_alt_baslik,null)

        var    tvAltBaslik= myView.findViewById(R.id.tvAltBaslik) as TextView

        tvAltBaslik.setText(BtDelimitter(childText.toString(),'|').get(0))
        var  ivAltBaslik =myView.findViewById(R.id.ivAltBaslik) as ImageView







        if (BtDelimitter(childText.toString(),'|').get(1).length>0 && BtDelimitter(childText.toString(),'|').get(1) != "*"){
            ivAltBaslik.setImageResource(context.resources.getIdentifier(BtDelimitter(childText.toString(),'|').get(1),"drawable", context.getPackageName()))
        }

        return myView
    }


    /**
     * Every child is selectable, so child taps reach the list's child click listener.
     */
    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        return true
    }

    override fun getGroupCount(): Int {
        return this.listDataHeader!!.size
    }

}
