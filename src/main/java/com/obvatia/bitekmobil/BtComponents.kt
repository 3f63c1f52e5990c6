/*
 * Holds one list per BitekTools widget type, from edit boxes and labels to grids, message boxes
 * and several chart kinds, so code that builds a screen can keep its components grouped by type.
 * The class only stores them: it has no methods, every list starts empty, and callers add, read or
 * clear entries themselves.
 */
package com.obvatia.bitekmobil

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

import java.util.ArrayList

class BtComponents {
    /**
     * Each property is a var, so a caller can swap in a whole new list, and anyone still holding
     * the old list then stops seeing changes.
     */
    var listBtEdit = ArrayList<BtEdit>()
    var listBtLabel = ArrayList<BtLabel>()
    var listBtImage = ArrayList<BtImage>()
    var listBtPanel = ArrayList<BtPanel>()
    var listBtGrid= ArrayList<BtGrid>()
    var listBitekBt = ArrayList<BitekBt>()
    var listBtDatePicker = ArrayList<BtDatePicker>()
    var listBtComboBox = ArrayList<BtComboBox>()
    var listBtCheck = ArrayList<BtCheck>()
    var listBtMessageBox = ArrayList<BtMessageBox>()
    var listBtRadioGroup = ArrayList<BtRadioGroup>()
    var listBtAltForm = ArrayList<BtAltForm>()
    var listBtListButton = ArrayList<BtListButton>()
    var listBtListBox = ArrayList<BtListBox>()
    var listBtPieChart  = ArrayList<BtPieChart>()
    var listBtLineChart = ArrayList<BtLineChart>()
    var listBtStackedBarChart = ArrayList<BtStackedBarChart>()
    var listBtBarChart= ArrayList<BtBarChart>()
    var listBtMapChart= ArrayList<BtMapChart>()
}
