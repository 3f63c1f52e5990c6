/*
 * Runs on its own thread, started at the end of GuideOpen, and spins on the saved RehberKontrol
 * flag until it turns true, then clears it. If RehberSonuc is not empty, it posts to the UI thread
 * and writes the result into bt.lookUpEdit. A BtEdit gets the text, or, with two master fields,
 * the first ';' part while its control edit gets the second; a BtComboBox selects the value or its
 * first part. It then clears controlPanel and calls BtAfterGuide.
 */
package com.obvatia.BitekTools

import android.app.Activity
import com.obvatia.bitekmobil.BtDelimitter
import com.obvatia.bitekmobil.KayitliVeriBool
import com.obvatia.bitekmobil.KayitliVeriString
import com.obvatia.bitekmobil.VeriKaydetBool
import com.obvatia.bitekmobil.controlPanel

internal class RehberWaitTask(private val bt: BitekBt) : Runnable {

    override fun run() {
        // Busy-waits until the guide screen flags that a result was stored
        while (KayitliVeriBool("RehberKontrol", bt.context) == false) {
        }
        // Clearing the flag makes the next GuideOpen wait for a new result.
        VeriKaydetBool(false, "RehberKontrol", bt.context);
        if (KayitliVeriString("RehberSonuc", bt.context).length > 0) {
            (bt.context as Activity).runOnUiThread(object : Runnable {
                override fun run() {
                    if (bt.lookUpEditRef != -1) {
                        if (bt.lookUpEdit is BtEdit) {
                            val splitMasterArr = BtDelimitter(bt.btMasterFields, ';')
                            // With btMasterFields "F1;F2" and RehberSonuc "A1;Box", the control
                            // edit gets "Box" and the edit gets "A1"; when the edit has no control
                            // edit reference, nothing is written.
                            if (splitMasterArr.size == 2) {
                                val splitValue = BtDelimitter(KayitliVeriString("RehberSonuc", bt.context), ';')
                                if ((bt.lookUpEdit as BtEdit).btKontrolEditRef != -1) {

                                    // Dizayn runs first when the control edit has not been
                                    // resolved yet.
                                    if ((bt.lookUpEdit as BtEdit).getKontrolEdit() == null) (bt.lookUpEdit as BtEdit).Dizayn()
                                    (bt.lookUpEdit as BtEdit).getKontrolEdit()?.SetText(splitValue[1])
                                    (bt.lookUpEdit as BtEdit).SetText(splitValue[0])
                                    (bt.lookUpEdit as BtEdit).btExData = KayitliVeriString("RehberExDataSonuc")
                                    (bt.lookUpEdit as BtEdit).requestFocus()
                                }
                            } else {
                                (bt.lookUpEdit as BtEdit).SetText(KayitliVeriString("RehberSonuc", bt.context))
                                (bt.lookUpEdit as BtEdit).btExData = KayitliVeriString("RehberExDataSonuc")
                                (bt.lookUpEdit as BtEdit).requestFocus()
                            }

                        } else if (bt.lookUpEdit is BtComboBox) {
                            val splitMasterArr = BtDelimitter(bt.btMasterFields, ';')
                            if (splitMasterArr.size == 2) {
                                val splitValue = BtDelimitter(KayitliVeriString("RehberSonuc", bt.context), ';')

                                (bt.lookUpEdit as BtComboBox).SetSelection(splitValue[0])
                                (bt.lookUpEdit as BtComboBox).requestFocus()
                            } else {
                                (bt.lookUpEdit as BtComboBox).SetSelection(KayitliVeriString("RehberSonuc", bt.context))
                                (bt.lookUpEdit as BtComboBox).requestFocus()
                            }
                        }
                        // controlPanel is cleared and BtAfterGuide is called only when there was a
                        // result and a lookup link.
                        controlPanel = null
                        bt.mListener?.BtAfterGuide()
                    }
                }
            });


        }
    }

}
