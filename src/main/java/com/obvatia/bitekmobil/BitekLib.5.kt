package com.obvatia.bitekmobil

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.support.constraint.ConstraintLayout
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TabHost
import com.obvatia.BitekTools.BtCheck
import com.obvatia.BitekTools.BtEdit
import com.obvatia.BitekTools.BtGrid
import com.obvatia.BitekTools.BtListBox
import com.obvatia.BitekTools.BtPanel
import com.obvatia.BitekTools.BtRadioGroup

var appContext: Context?=null
/**
 * Flattens the input controls of all panels into one '|'-separated string that StrToPanels reads
 * back in the same order. Example: an edit "abc", an empty edit and a checked box give
 * "abc|---|true".
 */
fun PanelsToStr(panelList: ArrayList<BtPanel>, subeList:BtListBox?=null):String{

    var panelChildren: (BtPanel) -> ArrayList<View> = {panel -> getChildsBtPanel(panel) }

    var Results = ""

    for(childList in panelList.asSequence().map(panelChildren))
    {
        childList.forEach {
            child ->
            //Triger Btcontrols
            if((Results.length > 0)&&((child is BtEdit)||((child is BtCheck))||(child is BtListBox)||(child is BtRadioGroup)) )
            {
                Results +="|"
            }
            // empty edits are written as "---"
            if( child is BtEdit)
            {
                Results += if((child as BtEdit).text.length > 0)child.text else "---"
            }

            if(child is BtCheck)
            {
                Results += "${(child as BtCheck).isChecked}"
            }

            if(child is BtListBox)
            {
                val r = child.btInParantez
                val r1 = child.btInQuotes
                val r2 = child.btSeperator
                val r3 = child.btTypeOfData

                //Setting temp
                child.btInParantez = false
                child.btInQuotes = false
                child.btSeperator = ","
                child.btTypeOfData = TypeOfData.tdItemIndex


                // The list is written as item indexes with ',' between them, without parentheses
                // or quotes. The result goes through TekKarakterCikar with '\'' before it is
                // appended.
                Results += TekKarakterCikar(child.BtDataText(),'\'')

                //Reseting
                child.btInParantez = r
                child.btInQuotes =  r1
                child.btSeperator = r2
                child.btTypeOfData = r3
            }

            if(child is BtRadioGroup)
            {
                Results += child.BtDataText()
            }
        }
    }

    // Drops a '|' left at the end when the last value appended was empty.
    if((Results.length > 0)&&(Results[(Results.length )-1] == '|'))
    {
        Results  = GetString(Results,0,Results.length-1)
    }

    // The sube value is always the last field, after all panel fields. If no panel wrote anything,
    // it is the only field.
    if(subeList != null)
    {
        //Triger
        if(Results.length > 0)
        {
            Results += "|"
        }

        val r1 = subeList.btInParantez
        val r2 = subeList.btInQuotes
        val r3 = subeList.btTypeOfData
        //Setting temp
        subeList.btInParantez = false
        subeList.btInQuotes = false
        subeList.btTypeOfData = TypeOfData.tdItemIndex

        // no selection is written as "-"
        if(TekKarakterCikar(subeList.BtDataText(),'\'').length != 0)
        Results += TekKarakterCikar(subeList.BtDataText(),'\'')
        else
        Results +="-"

        //Restore
        subeList.btInParantez = r1
        subeList.btInQuotes = r2
        subeList.btTypeOfData = r3
    }
    return Results
}
/**
 * Reverse of PanelsToStr. panelList must hold the same panels with the same controls in the same
 * order as when str was built.
 */
fun StrToPanels(str:String, panelList: ArrayList<BtPanel>, subeList:BtListBox?=  null){

    var panelChildren: (BtPanel) -> ArrayList<View> = {panel -> getChildsBtPanel(panel) }

    val Results = BtDelimitter(str,'|')
    var _pos = 0
    for(childList in panelList.asSequence().map(panelChildren))
    {
        childList.forEach {
            child ->
            if( (child is BtEdit)||((child is BtCheck))||(child is BtListBox)||(child is BtRadioGroup))

            {
                if(child is BtEdit)
                {
                    // "---" is the marker for an empty edit, so the edit keeps its current text.
                    if(Results[_pos] != "---")
                    {
                        (child as BtEdit).silKontrol = true
                        (child as BtEdit).setText(Results[_pos])
                        (child as BtEdit).silKontrol = false
                    }
                }

                if(child is BtCheck)
                {
                    (child as BtCheck).isChecked = Results[_pos] == "true"
                }

                if(child is BtListBox)
                {
                    //Temp
                    val r = child.btInParantez
                    val r1 = child.btInQuotes
                    val r2 = child.btSeperator
                    val r3 = child.btTypeOfData

                    //Setting temp
                    child.btInParantez = false
                    child.btInQuotes = false
                    child.btSeperator = ","
                    child.btTypeOfData = TypeOfData.tdItemIndex

                    child.SetSelectionIndex(Results[_pos])

                    //Reseting
                    child.btInParantez = r
                    child.btInQuotes =  r1
                    child.btSeperator = r2
                    child.btTypeOfData = r3

                }
                if(child is BtRadioGroup)
                {
                    // The field must be an integer string; any other text throws
                    // NumberFormatException.
                    child.SetSelection(Results[_pos]!!.toInt())
                }
                _pos++
            }
        }
    }

    // Reads the field just after the last control's field. "-" is the marker PanelsToStr writes
    // for no selection, and it leaves the current selection as it is. btTypeOfData stays
    // tdItemIndex after this call.
    if((subeList != null)&&(Results[_pos] != "-"))
    {
        //Setting temp
        subeList.btTypeOfData = TypeOfData.tdItemIndex
        subeList.SetSelectionIndex(Results[_pos])
    }
}

//Cihaz localmesi
fun getLastKnownLocation():Location
{
    var Clocation = Location("")
    try {


        try {
            var mLocationManager = appContext!!.applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            var providers = mLocationManager.getProviders(true)
            var bestLocation:Location? = null
            for (provider in providers) {
                var l = mLocationManager.getLastKnownLocation(provider)
                when {
                    l == null ->{ }
                    bestLocation == null || l.accuracy < bestLocation.accuracy ->{ bestLocation = l }

                }

            }
            // No fix from any provider is handled like a failure, so the fixed fallback
            // coordinates below are returned.
            if(bestLocation == null)throw  NullPointerException()

            return bestLocation

        }
        catch(ex:Exception)
        {
            Clocation.latitude = -19.188241
            Clocation.longitude = 29.730373
        }


    }
    catch(ex:Throwable)
    {
    }
    return Clocation

}

//Form Conteyner Child İstek Modülü.
//Tüm Elementleri Bulur.
fun getChildsForm(cl : ConstraintLayout?):ArrayList<View>
{

    var childList = ArrayList<View>()
    if (cl != null) {
        // When childCount is 0, the range 0..-1 is empty and the loop does not run.
        for ( x in 0..cl!!.childCount-1)
        {
            var v = cl!!.getChildAt(x)
            //Tek başına bulup listeye eklesin eğer eklenmemişse
            if (v is BtPanel) {
                if (!ChildVarMi(childList,v))childList.add(v)
                var cList = getChildsBtPanel(v)
                for (c in cList) if (!ChildVarMi(childList,c))childList.add(c)
            }
            // Branch order matters: ScrollView, NestedScrollView and TabHost are FrameLayout
            // subclasses, so they must be tested before the FrameLayout branch to reach their own
            // walkers.
            when(v)
            {
                //Tek başına bulup listeye eklesin eğer eklenmemişse
                is BtGrid ->{
                    if (!ChildVarMi(childList,v))childList.add(v)
                }
                //Tek başına bulup listeye eklesin eğer eklenmemişse
                is LinearLayout ->{
                    if (!ChildVarMi(childList,v))childList.add(v)
                    var cList = getChildsLinearLayout(v)
                    for (c in cList) if (!ChildVarMi(childList,c))childList.add(c)
                }
                //Tek başına bulup listeye eklesin eğer eklenmemişse
                is RelativeLayout ->{
                    if (!ChildVarMi(childList,v))childList.add(v)
                    var cList = getChildsRelativeLayout(v)
                    for (c in cList) if (!ChildVarMi(childList,c))childList.add(c)
                }
                //Tek başına bulup listeye eklesin eğer eklenmemişse
                is ScrollView ->{
                    if (!ChildVarMi(childList,v))childList.add(v)
                    var cList = getChildsScrollView(v)
                    for (c in cList) if (!ChildVarMi(childList,c))childList.add(c)
                }
                //Tek başına bulup listeye eklesin eğer eklenmemişse
                is android.support.v4.widget.NestedScrollView ->{
                    if (!ChildVarMi(childList,v))childList.add(v)
                    var cList = getChildsNestedScrollView(v)
                    for (c in cList) if (!ChildVarMi(childList,c))childList.add(c)
                }
                //Tek başına bulup listeye eklesin eğer eklenmemişse
                is TabHost ->{
                    if (!ChildVarMi(childList,v))childList.add(v)
                    var cList = getChildsTabHost(v)
                    for (c in cList) if (!ChildVarMi(childList,c))childList.add(c)
                }
                //Tek başına bulup listeye eklesin eğer eklenmemişse
                is FrameLayout ->{
                    if (!ChildVarMi(childList,v))childList.add(v)
                    var cList = getChildsFrameLayout(v)
                    for (c in cList) if (!ChildVarMi(childList,c))childList.add(c)
                }
                else -> {
                    // Tek başına istediğini bulup listeye eklesin eğer eklenmemişse
                    if (!ChildVarMi(childList,v))childList.add(v)
                }
            }
        }
    }

    return childList


}

//LinearLayout Child İstek Modülü.
//Tüm Elementleri Bulur.
fun getChildsLinearLayout(ll: LinearLayout):ArrayList<View>
{
    var childList = ArrayList<View>()
        for(xx in 0..ll.childCount-1)
        {
            var v = ll.getChildAt(xx)
            //Tek başına bulup listeye eklesin eğer eklenmemişse
            if (v is BtPanel) {
                if (!ChildVarMi(childList,v))childList.add(v)
                var cList = getChildsBtPanel(v)
                for (c in cList) if (!ChildVarMi(childList,c))childList.add(c)
            }
            // Same branch order as getChildsForm: the ScrollView, NestedScrollView and TabHost
            // branches must stay above FrameLayout.
            when(v)
            {
                //Tek başına bulup listeye eklesin eğer eklenmemişse
                is BtGrid ->{
                    if (!ChildVarMi(childList,v))childList.add(v)
                }
                //Tek başına bulup listeye eklesin eğer eklenmemişse
                is LinearLayout ->{
                    if (!ChildVarMi(childList,v))childList.add(v)
                    var cList = getChildsLinearLayout(v)
                    for (c in cList) if (!ChildVarMi(childList,c))childList.add(c)
                }
                //Tek başına bulup listeye eklesin eğer eklenmemişse
                is RelativeLayout ->{
                    if (!ChildVarMi(childList,v))childList.add(v)
                    var cList = getChildsRelativeLayout(v)
                    for (c in cList) if (!ChildVarMi(childList,c))childList.add(c)
                }
                //Tek başına bulup listeye eklesin eğer eklenmemişse
                is ScrollView ->{
                    if (!ChildVarMi(childList,v))childList.add(v)
                    var cList = getChildsScrollView(v)
                    for (c in cList) if (!ChildVarMi(childList,c))childList.add(c)
                }
                //Tek başına bulup listeye eklesin eğer eklenmemişse
                is android.support.v4.widget.NestedScrollView ->{
                    if (!ChildVarMi(childList,v))childList.add(v)
                    var cList = getChildsNestedScrollView(v)
                    for (c in cList) if (!ChildVarMi(childList,c))childList.add(c)
                }
                //Tek başına bulup listeye eklesin eğer eklenmemişse
                is TabHost ->{
                    if (!ChildVarMi(childList,v))childList.add(v)
                    var cList = getChildsTabHost(v)
                    for (c in cList) if (!ChildVarMi(childList,c))childList.add(c)
                }
                //Tek başına bulup listeye eklesin eğer eklenmemişse
                is FrameLayout ->{
                    if (!ChildVarMi(childList,v))childList.add(v)
                    var cList = getChildsFrameLayout(v)
                    for (c in cList) if (!ChildVarMi(childList,c))childList.add(c)
                }
                else -> {
                    // Tek başına istediğini bulup listeye eklesin eğer eklenmemişse
                    if (!ChildVarMi(childList,v))childList.add(v)
                }



            }
        }

    return childList


}

//RelativeLayout Child İstek Modülü.
//Tüm Elementleri Bulur.
fun getChildsRelativeLayout(rl: RelativeLayout):ArrayList<View>
{
    var childList = ArrayList<View>()
    for(xx in 0..rl.childCount-1)
    {
        var v = rl.getChildAt(xx)
        //Tek başına bulup listeye eklesin eğer eklenmemişse
        if (v is BtPanel) {
            if (!ChildVarMi(childList,v))childList.add(v)
            var cList = getChildsBtPanel(v)
            for (c in cList) if (!ChildVarMi(childList,c))childList.add(c)
        }
        // Same branch order as getChildsForm: the ScrollView, NestedScrollView and TabHost
        // branches must stay above FrameLayout.
        when(v)
        {
            //Tek başına bulup listeye eklesin eğer eklenmemişse
            is BtGrid ->{
                if (!ChildVarMi(childList,v))childList.add(v)
            }
            //Tek başına bulup listeye eklesin eğer eklenmemişse
            is LinearLayout ->{
                if (!ChildVarMi(childList,v))childList.add(v)
                var cList = getChildsLinearLayout(v)
                for (c in cList) if (!ChildVarMi(childList,c))childList.add(c)
            }
            //Tek başına bulup listeye eklesin eğer eklenmemişse
            is RelativeLayout ->{
                if (!ChildVarMi(childList,v))childList.add(v)
                var cList = getChildsRelativeLayout(v)
                for (c in cList) if (!ChildVarMi(childList,c))childList.add(c)
            }
            //Tek başına bulup listeye eklesin eğer eklenmemişse
            is ScrollView ->{
                if (!ChildVarMi(childList,v))childList.add(v)
                var cList = getChildsScrollView(v)
                for (c in cList) if (!ChildVarMi(childList,c))childList.add(c)
            }
            //Tek başına bulup listeye eklesin eğer eklenmemişse
            is android.support.v4.widget.NestedScrollView ->{
                if (!ChildVarMi(childList,v))childList.add(v)
                var cList = getChildsNestedScrollView(v)
                for (c in cList) if (!ChildVarMi(childList,c))childList.add(c)
            }
            //Tek başına bulup listeye eklesin eğer eklenmemişse
            is TabHost ->{
                if (!ChildVarMi(childList,v))childList.add(v)
                var cList = getChildsTabHost(v)
                for (c in cList) if (!ChildVarMi(childList,c))childList.add(c)
            }
            //Tek başına bulup listeye eklesin eğer eklenmemişse
            is FrameLayout ->{
                if (!ChildVarMi(childList,v))childList.add(v)
                var cList = getChildsFrameLayout(v)
                for (c in cList) if (!ChildVarMi(childList,c))childList.add(c)
            }
            else -> {
                // Tek başına istediğini bulup listeye eklesin eğer eklenmemişse
                if (!ChildVarMi(childList,v))childList.add(v)
            }

        }
    }

    return childList


}
