package com.obvatia.bitekmobil

import android.support.constraint.ConstraintLayout
import android.support.v4.widget.NestedScrollView
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TabHost
import com.obvatia.BitekTools.BitekBt
import com.obvatia.BitekTools.BtAltForm
import com.obvatia.BitekTools.BtBarChart
import com.obvatia.BitekTools.BtCheck
import com.obvatia.BitekTools.BtComboBox
import com.obvatia.BitekTools.BtDatePicker
import com.obvatia.BitekTools.BtEdit
import com.obvatia.BitekTools.BtGrid
import com.obvatia.BitekTools.BtImage
import com.obvatia.BitekTools.BtLabel
import com.obvatia.BitekTools.BtLineChart
import com.obvatia.BitekTools.BtListBox
import com.obvatia.BitekTools.BtListButton
import com.obvatia.BitekTools.BtMapChart
import com.obvatia.BitekTools.BtMessageBox
import com.obvatia.BitekTools.BtPanel
import com.obvatia.BitekTools.BtPieChart
import com.obvatia.BitekTools.BtRadioGroup
import com.obvatia.BitekTools.BtStackedBarChart

/**
 * Flattens the view tree under cl into depth-first pre-order. Each container comes before its own
 * descendants, and siblings keep their child-index order. cl itself is not in the result. Example:
 * cl holding [A, L(B, C), D], where L is a LinearLayout, yields [A, L, B, C, D].
 */
fun getChildsForm(cl: ConstraintLayout): ArrayList<View> {
    var childList : ArrayList<View> = ArrayList<View>()
    var childCount = cl.childCount
    // When childCount is 0 the range 0..-1 is empty, so an empty list is returned.
    for (i in 0..(childCount - 1)) {
        var child: View = cl.getChildAt(i)
        // This check and the BtPanel one are separate ifs, outside the else-if chain below, so the
        // same child is also tested by that chain. A ConstraintLayout then reaches the final else,
        // and the contains check stops it from being added a second time.
        if (child is ConstraintLayout) {
            if (!ChildVarMi(childList, child))
                childList.add(child as View)
            for (x in getChildsForm(child as ConstraintLayout)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        // If a BtPanel also matches a later branch, for example as a LinearLayout or FrameLayout
        // subclass, its subtree is walked a second time. ChildVarMi keeps each view in the list
        // only once.
        if (child is BtPanel) {
            if (!ChildVarMi(childList, child))
                childList.add(child as View)
            for (x in getChildsBtPanel(child as BtPanel)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        // BtGrid is tested first in the chain. It is added as a single item and its children are
        // never collected, even if it is also one of the layout types below. ScrollView,
        // NestedScrollView and TabHost are FrameLayout subclasses, so the FrameLayout branch must
        // stay after them or they would lose their own walker.
        if (child is BtGrid) {
            if (!ChildVarMi(childList, child))
                childList.add(child as View)
        } else if (child is LinearLayout) {
            if (!ChildVarMi(childList, child))
                childList.add(child as View)
            // Each recursive call returns its own list, and it is merged through the contains
            // check. A view can have only one parent, so duplicates come only from a view that
            // matches more than one branch above.
            for (x in getChildsLinearLayout(child as LinearLayout)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        else if (child is RelativeLayout) {
            if (!ChildVarMi(childList, child))
                childList.add(child as View)
            for (x in getChildsRelativeLayout(child as RelativeLayout)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        else if (child is ScrollView) {
            if (!ChildVarMi(childList, child))
                childList.add(child as View)
            for (x in getChildsScrollView(child as ScrollView)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        else if (child is NestedScrollView) {
            if (!ChildVarMi(childList, child))
                childList.add(child as View)
            for (x in getChildsNestedScrollView(child as NestedScrollView)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        else if (child is TabHost) {
            if (!ChildVarMi(childList, child))
                childList.add(child as View)
            for (x in getChildsTabHost(child as TabHost)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        else if (child is FrameLayout) {
            if (!ChildVarMi(childList, child))
                childList.add(child as View)
            for (x in getChildsFrameLayout(child as FrameLayout)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        else {
            // Leaf views reach this branch, as do container types not listed here, such as a plain
            // ViewGroup. They are added without walking their children.
            if (!ChildVarMi(childList, child))
                childList.add(child as View)
        }
    }
    // ChildVarMi is a linear scan, so building a list of n views takes up to about n²/2 equals
    // comparisons.
    return childList
}

/**
 * Same walk as getChildsForm, rooted at a LinearLayout. ll itself is not included.
 */
fun getChildsLinearLayout(ll: LinearLayout): ArrayList<View> {
    var childList : ArrayList<View> = ArrayList<View>()
    var childCount = ll.childCount
    for (i in 0..(childCount - 1)) {
        var child: View = ll.getChildAt(i)

        if (child is ConstraintLayout) {
            if (!ChildVarMi(childList, child))
                childList.add(child as View)
            for (x in getChildsForm(child as ConstraintLayout)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        if (child is BtPanel) {
            if (!ChildVarMi(childList, child))
                childList.add(child as View)
            for (x in getChildsBtPanel(child as BtPanel)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        if (child is BtGrid) {
            if (!ChildVarMi(childList, child))
                childList.add(child as View)
        } else if (child is LinearLayout) {
            if (!ChildVarMi(childList, child))
                childList.add(child as View)
            for (x in getChildsLinearLayout(child as LinearLayout)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        else if (child is RelativeLayout) {
            if (!ChildVarMi(childList, child))
                childList.add(child as View)
            for (x in getChildsRelativeLayout(child as RelativeLayout)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        else if (child is ScrollView) {
            if (!ChildVarMi(childList, child))
                childList.add(child as View)
            for (x in getChildsScrollView(child as ScrollView)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        else if (child is NestedScrollView) {
            if (!ChildVarMi(childList, child))
                childList.add(child as View)
            for (x in getChildsNestedScrollView(child as NestedScrollView)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        else if (child is TabHost) {
            if (!ChildVarMi(childList, child))
                childList.add(child as View)
            for (x in getChildsTabHost(child as TabHost)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        else if (child is FrameLayout) {
            if (!ChildVarMi(childList, child))
                childList.add(child as View)
            for (x in getChildsFrameLayout(child as FrameLayout)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        else {
            if (!ChildVarMi(childList, child))
                childList.add(child as View)
        }
    }
    return childList
}

/**
 * Same walk as getChildsForm, rooted at a RelativeLayout. rl itself is not included.
 */
fun getChildsRelativeLayout(rl: RelativeLayout): ArrayList<View> {
    var childList : ArrayList<View> = ArrayList<View>()
    var childCount = rl.childCount
    for (i in 0..(childCount - 1)) {
        var child: View = rl.getChildAt(i)

        if (child is ConstraintLayout) {
            if (!ChildVarMi(childList, child))
                childList.add(child as View)
            for (x in getChildsForm(child as ConstraintLayout)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        if (child is BtPanel) {
            if (!ChildVarMi(childList, child))
                childList.add(child as View)
            for (x in getChildsBtPanel(child as BtPanel)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        if (child is BtGrid) {
            if (!ChildVarMi(childList, child))
                childList.add(child as View)
        } else if (child is LinearLayout) {
            if (!ChildVarMi(childList, child))
                childList.add(child as View)
            for (x in getChildsLinearLayout(child as LinearLayout)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        else if (child is RelativeLayout) {
            if (!ChildVarMi(childList, child))
                childList.add(child as View)
            for (x in getChildsRelativeLayout(child as RelativeLayout)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        else if (child is ScrollView) {
            if (!ChildVarMi(childList, child))
                childList.add(child as View)
            for (x in getChildsScrollView(child as ScrollView)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        else if (child is NestedScrollView) {
            if (!ChildVarMi(childList, child))
                childList.add(child as View)
            for (x in getChildsNestedScrollView(child as NestedScrollView)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        else if (child is TabHost) {
            if (!ChildVarMi(childList, child))
                childList.add(child as View)
            for (x in getChildsTabHost(child as TabHost)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        else if (child is FrameLayout) {
            if (!ChildVarMi(childList, child))
                childList.add(child as View)
            for (x in getChildsFrameLayout(child as FrameLayout)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        else {
            if (!ChildVarMi(childList, child))
                childList.add(child as View)
        }
    }
    return childList
}

/**
 * Same walk rooted at a ScrollView, but with no ConstraintLayout branch. A ConstraintLayout found
 * here is added by the final else, and its descendants are not collected.
 * getChildsNestedScrollView, getChildsBtPanel, getChildsTabHost and getChildsFrameLayout follow
 * the same rule.
 */
fun getChildsScrollView(sv: ScrollView): ArrayList<View> {
    var childList : ArrayList<View> = ArrayList<View>()
    var childCount = sv.childCount
    for (i in 0..(childCount - 1)) {
        var child: View = sv.getChildAt(i)

        if (child is BtPanel) {
            if (!ChildVarMi(childList, child))
                childList.add(child as View)
            for (x in getChildsBtPanel(child as BtPanel)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        if (child is BtGrid) {
            if (!ChildVarMi(childList, child))
                childList.add(child as View)
        } else if (child is LinearLayout) {
            if (!ChildVarMi(childList, child))
                childList.add(child as View)
            for (x in getChildsLinearLayout(child as LinearLayout)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        else if (child is RelativeLayout) {
            if (!ChildVarMi(childList, child))
                childList.add(child as View)
            for (x in getChildsRelativeLayout(child as RelativeLayout)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        else if (child is ScrollView) {
            if (!ChildVarMi(childList, child))
                childList.add(child as View)
            for (x in getChildsScrollView(child as ScrollView)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        else if (child is NestedScrollView) {
            if (!ChildVarMi(childList, child))
                childList.add(child as View)
            for (x in getChildsNestedScrollView(child as NestedScrollView)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        else if (child is TabHost) {
            if (!ChildVarMi(childList, child))
                childList.add(child as View)
            for (x in getChildsTabHost(child as TabHost)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        else if (child is FrameLayout) {
            if (!ChildVarMi(childList, child))
                childList.add(child as View)
            for (x in getChildsFrameLayout(child as FrameLayout)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        else {
            if (!ChildVarMi(childList, child))
                childList.add(child as View)
        }
    }
    return childList
}

/**
 * Same walk as getChildsScrollView, rooted at a NestedScrollView. nsv itself is not included.
 */
fun getChildsNestedScrollView(nsv: NestedScrollView): ArrayList<View> {
    var childList : ArrayList<View> = ArrayList<View>()
    var childCount = nsv.childCount
    for (i in 0..(childCount - 1)) {
        var child: View = nsv.getChildAt(i)

        if (child is BtPanel) {
            if (!ChildVarMi(childList, child))
                childList.add(child as View)
            for (x in getChildsBtPanel(child as BtPanel)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        if (child is BtGrid) {
            if (!ChildVarMi(childList, child))
                childList.add(child as View)
        } else if (child is LinearLayout) {
            if (!ChildVarMi(childList, child))
                childList.add(child as View)
            for (x in getChildsLinearLayout(child as LinearLayout)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        else if (child is RelativeLayout) {
            if (!ChildVarMi(childList, child))
                childList.add(child as View)
            for (x in getChildsRelativeLayout(child as RelativeLayout)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        else if (child is ScrollView) {
            if (!ChildVarMi(childList, child))
                childList.add(child as View)
            for (x in getChildsScrollView(child as ScrollView)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        else if (child is NestedScrollView) {
            if (!ChildVarMi(childList, child))
                childList.add(child as View)
            for (x in getChildsNestedScrollView(child as NestedScrollView)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        else if (child is TabHost) {
            if (!ChildVarMi(childList, child))
                childList.add(child as View)
            for (x in getChildsTabHost(child as TabHost)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        else if (child is FrameLayout) {
            if (!ChildVarMi(childList, child))
                childList.add(child as View)
            for (x in getChildsFrameLayout(child as FrameLayout)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        else {
            if (!ChildVarMi(childList, child))
                childList.add(child as View)
        }
    }
    return childList
}

/**
 * Same walk rooted at a BtPanel. Nested panels are walked by recursion, so the depth of recursion
 * equals the nesting depth. btPanel itself is not included.
 */
fun getChildsBtPanel(btPanel: BtPanel): ArrayList<View> {
    var childList : ArrayList<View> = ArrayList<View>()
    var childCount = btPanel.childCount
    for (i in 0..(childCount - 1)) {
        var child: View = btPanel.getChildAt(i)

        if (child is BtPanel) {
            if (!ChildVarMi(childList, child))
                childList.add(child as View)
            for (x in getChildsBtPanel(child as BtPanel)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        if (child is BtGrid) {
            if (!ChildVarMi(childList, child))
                childList.add(child as View)
        } else if (child is LinearLayout) {
            if (!ChildVarMi(childList, child))
                childList.add(child as View)
            for (x in getChildsLinearLayout(child as LinearLayout)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        else if (child is RelativeLayout) {
            if (!ChildVarMi(childList, child))
                childList.add(child as View)
            for (x in getChildsRelativeLayout(child as RelativeLayout)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        else if (child is ScrollView) {
            if (!ChildVarMi(childList, child))
                childList.add(child as View)
            for (x in getChildsScrollView(child as ScrollView)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        else if (child is NestedScrollView) {
            if (!ChildVarMi(childList, child))
                childList.add(child as View)
            for (x in getChildsNestedScrollView(child as NestedScrollView)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        else if (child is TabHost) {
            if (!ChildVarMi(childList, child))
                childList.add(child as View)
            for (x in getChildsTabHost(child as TabHost)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        else if (child is FrameLayout) {
            if (!ChildVarMi(childList, child))
                childList.add(child as View)
            for (x in getChildsFrameLayout(child as FrameLayout)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        else {
            if (!ChildVarMi(childList, child))
                childList.add(child as View)
        }
    }
    return childList
}

/**
 * Same walk rooted at a TabHost, covering whatever views the host holds as children. tabHost
 * itself is not included.
 */
fun getChildsTabHost(tabHost: TabHost): ArrayList<View> {
    var childList : ArrayList<View> = ArrayList<View>()
    var childCount = tabHost.childCount
    for (i in 0..(childCount - 1)) {
        var child: View = tabHost.getChildAt(i)

        if (child is BtPanel) {
            if (!ChildVarMi(childList, child))
                childList.add(child as View)
            for (x in getChildsBtPanel(child as BtPanel)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        if (child is BtGrid) {
            if (!ChildVarMi(childList, child))
                childList.add(child as View)
        } else if (child is LinearLayout) {
            if (!ChildVarMi(childList, child))
                childList.add(child as View)
            for (x in getChildsLinearLayout(child as LinearLayout)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        else if (child is RelativeLayout) {
            if (!ChildVarMi(childList, child))
                childList.add(child as View)
            for (x in getChildsRelativeLayout(child as RelativeLayout)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        else if (child is ScrollView) {
            if (!ChildVarMi(childList, child))
                childList.add(child as View)
            for (x in getChildsScrollView(child as ScrollView)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        else if (child is NestedScrollView) {
            if (!ChildVarMi(childList, child))
                childList.add(child as View)
            for (x in getChildsNestedScrollView(child as NestedScrollView)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        else if (child is TabHost) {
            if (!ChildVarMi(childList, child))
                childList.add(child as View)
            for (x in getChildsTabHost(child as TabHost)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        else if (child is FrameLayout) {
            if (!ChildVarMi(childList, child))
                childList.add(child as View)
            for (x in getChildsFrameLayout(child as FrameLayout)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        else {
            if (!ChildVarMi(childList, child))
                childList.add(child as View)
        }
    }
    return childList
}

/**
 * Same walk rooted at a FrameLayout. frameLayout itself is not included.
 */
fun getChildsFrameLayout(frameLayout: FrameLayout): ArrayList<View> {
    var childList : ArrayList<View> = ArrayList<View>()
    var childCount = frameLayout.childCount
    for (i in 0..(childCount - 1)) {
        var child: View = frameLayout.getChildAt(i)

        if (child is BtPanel) {
            if (!ChildVarMi(childList, child))
                childList.add(child as View)
            for (x in getChildsBtPanel(child as BtPanel)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        if (child is BtGrid) {
            if (!ChildVarMi(childList, child))
                childList.add(child as View)
        } else if (child is LinearLayout) {
            if (!ChildVarMi(childList, child))
                childList.add(child as View)
            for (x in getChildsLinearLayout(child as LinearLayout)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        else if (child is RelativeLayout) {
            if (!ChildVarMi(childList, child))
                childList.add(child as View)
            for (x in getChildsRelativeLayout(child as RelativeLayout)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        else if (child is ScrollView) {
            if (!ChildVarMi(childList, child))
                childList.add(child as View)
            for (x in getChildsScrollView(child as ScrollView)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        else if (child is NestedScrollView) {
            if (!ChildVarMi(childList, child))
                childList.add(child as View)
            for (x in getChildsNestedScrollView(child as NestedScrollView)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        else if (child is TabHost) {
            if (!ChildVarMi(childList, child))
                childList.add(child as View)
            for (x in getChildsTabHost(child as TabHost)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        else if (child is FrameLayout) {
            if (!ChildVarMi(childList, child))
                childList.add(child as View)
            for (x in getChildsFrameLayout(child as FrameLayout)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        else {
            if (!ChildVarMi(childList, child))
                childList.add(child as View)
        }
    }
    return childList
}

/**
 * Returns true when the list already holds an equal view. List.contains uses equals, which for
 * View is reference identity unless a subclass overrides it. The cost grows linearly with the list
 * size.
 */
fun ChildVarMi(childList: ArrayList<View>, child: View): Boolean {
    return childList.contains(child)
}

/**
 * Membership is decided by type alone, and the order of the checks has no effect on the result.
 * BtPanel and BtGrid count as components, so containers also appear in the filtered lists.
 */
fun isBtComponent(view: View): Boolean {
    if (view is BitekBt) return true
    if (view is BtAltForm) return true
    if (view is BtBarChart) return true
    if (view is BtCheck) return true
    if (view is BtComboBox) return true

    if (view is BtDatePicker) return true
    if (view is BtEdit) return true
    if (view is BtGrid) return true
    if (view is BtLabel) return true

    if (view is BtLineChart) return true
    if (view is BtListBox) return true
    if (view is BtListButton) return true
    if (view is BtMapChart) return true

    if (view is BtMessageBox) return true
    if (view is BtPanel) return true
    if (view is BtPieChart) return true

    if (view is BtRadioGroup) return true
    if (view is BtStackedBarChart) return true

    if (view is BtImage) return true

    return false
}

/**
 * Only BtEdit and BtComboBox count as focusable. Every other Bt type returns false, and so does
 * any view that is not a Bt component.
 */
fun isFocusableComponent(view: View): Boolean {
    if (!isBtComponent(view)) return false
    if (view is BtEdit) return true
    if (view is BtComboBox) return true
    return false
}

/**
 * Keeps the pre-order of getChildsForm and drops views that are not Bt components. Views inside a
 * BtGrid never appear, because the walk does not enter a grid. cl itself is never included.
 * Example: [LinearLayout, BtEdit, TextView, BtPanel, BtLabel] gives [BtEdit, BtPanel, BtLabel].
 */
fun getBtChildsForm(cl: ConstraintLayout): ArrayList<View> {
    var childList : ArrayList<View> = ArrayList<View>()
    var allChilds = getChildsForm(cl)
    for (child in allChilds) {
        if (isBtComponent(child)) {
            childList.add(child)
        }
    }
    return childList
}

/**
 * Applies the same filter over getChildsBtPanel. btPanel itself is not in the result, even though
 * it is a Bt component.
 */
fun getBtChildsBtPanel(btPanel: BtPanel): ArrayList<View> {
    var childList : ArrayList<View> = ArrayList<View>()
    var allChilds = getChildsBtPanel(btPanel)
    for (child in allChilds) {
        if (isBtComponent(child)) {
            childList.add(child)
        }
    }
    return childList
}
