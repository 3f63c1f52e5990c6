// Stand-in for org.askerov.dynamicgrid's BaseDynamicGridAdapter (not served): a BaseAdapter over the items and column count it is given.
package org.askerov.dynamicgrid

import android.content.Context
import android.widget.BaseAdapter

abstract class BaseDynamicGridAdapter(val context: Context, items: List<*>, val columnCount: Int) : BaseAdapter() {
    val items: MutableList<Any?> = items.toMutableList()
    override fun getCount() = items.size
    override fun getItem(position: Int) = items[position]
    override fun getItemId(position: Int) = position.toLong()
}
