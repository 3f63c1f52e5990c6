/*
 * Single shared instance holding two nullable adapters and two mutable lists, one of
 * SirketSubeBilgi.
 */
package com.obvatia.atikerp.Libs

import com.obvatia.atikerp.adapters.SirketAdapter
import com.obvatia.atikerp.adapters.SubeAdapter

import java.util.ArrayList

object SirketSubeLib {

    /**
     * Both adapters stay null until assigned.
     */
    var sirketAdapter : SirketAdapter? = null
    var sirketSubeAdapter : SubeAdapter? = null

    var sirketList : ArrayList<SirketBilgi> = ArrayList()
    var subeList : ArrayList<SirketSubeBilgi> = ArrayList()

}
