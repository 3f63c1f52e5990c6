/*
 * An adapter that feeds an ExpandableListView from header strings and a map from each header to
 * its child strings, with optional drawable names for headers and children. Counts and items are
 * found by looking up listDataHeader[group] in listDataChild, so every header needs a key there.
 * Row views are inflated only when convertView is null and are otherwise reused. Header views keep
 * the layout's original image in their tag so that a reused view can be reset before this row's
 * drawable is applied.
 */
package com.obvatia.atikerp.ozelEkran

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ImageView
import android.widget.TextView

import com.obvatia.atikerp.R

/**
 * imageListBaslik is indexed like listDataHeader, and imageListAltBaslik is keyed by the same
 * header strings as listDataChild. Every shown position needs an entry there. An empty string or
 * "*" shows the header layout's default image (child ImageViews are left untouched).
 */
class ExpandableListAdapter(
    private var context: Context,
    private var listDataHeader: ArrayList<String>?,
    private val listDataChild: HashMap<String, List<String>>?,
    private val imageListBaslik: ArrayList<String>? = null,
    private val imageListAltBaslik: HashMap<String, List<String>>? = null
) : BaseExpandableListAdapter() {

    override fun getGroup(groupPosition: Int): Any {
        return this.listDataHeader!![groupPosition]
    }

    override fun getGroupView(
        groupPosition: Int,
        isExpanded: Boolean,
        convertView: View?,
        parent: ViewGroup?
    ): View {
        val headerTitle = getGroup(groupPosition).toString()
        var mView: View? = null
        var convertView: View? = convertView
        if (convertView == null) {
            val infalInflater = LayoutInflater.from(this.context)
            mView = infalInflater.inflate(R.layout.kontrol_raporlari_baslik, null)
            // Saves the constant state of the layout's default drawable once, at inflation time,
            // before any row image replaces it. The tag is null if the layout has no image.
            mView.findViewById<ImageView>(R.id.ivBaslik).let { it.tag = it.drawable?.constantState }
            convertView = mView
        }
        val lblListHeader = convertView!!.findViewById<TextView>(R.id.tvBaslik)
        val imageBaslik = convertView.findViewById<ImageView>(R.id.ivBaslik)
        // The reset runs on every bind, so a reused header that showed another row's drawable goes
        // back to the default when this row's name is "" or "*".
        imageBaslik.setImageDrawable((imageBaslik.tag as? Drawable.ConstantState)?.newDrawable(context.resources))
        if (imageListBaslik != null) {
            if (imageListBaslik[groupPosition].length > 0) {
                if (imageListBaslik[groupPosition] != "*") {
                    val R_drawable_immm = context.resources
                    // Resolves the name among this package's drawable resources and yields 0 when
                    // no drawable has that name.
                    val asd = R_drawable_immm.getIdentifier(
                        imageListBaslik[groupPosition],
                        "drawable",
                        context.packageName
                    )
                    imageBaslik.setImageResource(asd)
                }
            }
        }
        lblListHeader.text = headerTitle
        return convertView
    }

    override fun getChildrenCount(groupPosition: Int): Int {
        // For example, a header "A" mapped to ["x", "y"] gives 2. This throws if either list is
        // null or the header has no entry in the map.
        return listDataChild!![listDataHeader!![groupPosition]]!!.size
    }

    override fun getChild(groupPosition: Int, childPosititon: Int): Any {
        return listDataChild!![listDataHeader!![groupPosition]]!![childPosititon]
    }

    override fun getChildView(
        groupPosition: Int,
        childPosition: Int,
        isLastChild: Boolean,
        convertView: View?,
        parent: ViewGroup?
    ): View {
        val childText = getChild(groupPosition, childPosition)
        var mView: View? = null
        var convertView: View? = convertView
        if (convertView == null) {
            mView = LayoutInflater.from(context).inflate(R.layout.kontrol_raporlari_alt_baslik, null)
            convertView = mView
        }
        val txtListChild =
            convertView!!.findViewById<TextView>(R.id.tvAltBaslik)
        val imageAltBaslik = convertView.findViewById<ImageView>(R.id.ivAltBaslik)
        txtListChild.text = childText.toString()
        if (imageListAltBaslik != null) {
            // The child image name is found by the same header key and child index that getChild
            // uses.
            if (imageListAltBaslik[listDataHeader!![groupPosition]]!![childPosition].length > 0) {
                if (imageListAltBaslik[listDataHeader!![groupPosition]]!![childPosition] != "*") {
                    val R_drawable_immm = context.resources
                    val asd = R_drawable_immm.getIdentifier(
                        imageListAltBaslik[listDataHeader!![groupPosition]]!![childPosition],
                        "drawable",
                        context.packageName
                    )
                    imageAltBaslik.setImageResource(asd)
                }
            }
        }
        return convertView
    }

    override fun getGroupCount(): Int {
        return listDataHeader!!.size
    }

    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        // IDs are plain positions, and hasStableIds reports false, so IDs are not kept when the
        // data is reordered.
        return childPosition.toLong()
    }

    override fun getGroupId(groupPosition: Int): Long {
        return groupPosition.toLong()
    }

    override fun hasStableIds(): Boolean {
        return false
    }

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        return true
    }

}
