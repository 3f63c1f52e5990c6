/*
 * Swaps in a given fragment in place of whatever the frameCariRehber container currently shows.
 */
package com.obvatia.atikerp.hizliFatura

import android.app.Activity
import android.support.v4.app.Fragment
import com.obvatia.atikerp.R
import com.obvatia.atikerp.hizliFatura.cari.CariRehber

fun mainFrameLayoutSetFragmnet(activity: Activity,tempFragment : Fragment ){
    // The activity must be a CariRehber, or this cast throws a ClassCastException.
    val fragmentManager = (activity as CariRehber).supportFragmentManager
    fragmentManager.beginTransaction().replace(R.id.frameCariRehber, tempFragment).commit()
}
