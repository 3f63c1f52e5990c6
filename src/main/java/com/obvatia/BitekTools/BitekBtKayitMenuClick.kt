/*
 * Handles a choice from the record menu by comparing the chosen label with localized strings. Save
 * and delete each run the matching Before script inline, then the listener's Before callback. They
 * then start two threads that wait for btCodeRunning to clear before running the After script and
 * the After callback on the UI thread. New record only calls BtBeforeNewRec.
 */
package com.obvatia.BitekTools

import android.content.DialogInterface
import com.obvatia.bitekmobil.BtDelimitter
import com.obvatia.bitekmobil.R
import com.obvatia.bitekmobil.interpreter

class BitekBtKayitMenuClick(internal val bt: BitekBt, private val items: Array<CharSequence?>) : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface, i: Int) {
        // Nothing happens without a listener, and the later mListener!! calls depend on this
        // check.
        if (bt.mListener != null) {
            if (items[i] == bt.context.getString(R.string.Kayit_Tamamla_Ve_Sakla)) {


                // Only the first vbsEvent entry named OnBeforePost is used, and vbsScript is read
                // at the same index. An empty script is skipped, but the loop still stops there.
                if (bt.vbs && bt.vbsScript.size > 0) {
                    // This loop's i shadows the clicked index only inside the loop, so items[i]
                    // further down still uses the parameter.
                    for (i in 0 until bt.vbsEvent.size)
                        if (bt.vbsEvent[i] == "OnBeforePost") {
                            if (bt.vbsScript[i].length > 0)
                                interpreter.eval(bt.vbsScript[i])
                            break
                        }
                }

                bt.mListener!!.BtBeforePost()

                //                Field kayit tamamlandiktan hemen sonra cagrilacak interpreter
                if (bt.vbs && bt.vbsScript.size > 0) {
                    for (i in 0 until bt.vbsEvent.size)
                        if (bt.vbsEvent[i] == "OnAfterPost") {
                            Thread(BitekBtKayitMenuScriptRunnable(this, i)).start()
                            break
                        }
                }

                // This thread is separate from the script thread, so BtAfterPost and the
                // OnAfterPost script can finish in either order.
                Thread(BitekBtKayitMenuAfterPostRunnable(this)).start()

                // After a save, focus is cleared when the parent is a BtPanel.
                if (bt.parent is BtPanel) {
                    (bt.parent as BtPanel).ClearFocus()
                }



            } else if (items[i] == bt.context.getString(R.string.Yeni_Kayit_Girisi)) {

                bt.mListener!!.BtBeforeNewRec()



            } else if (items[i] == bt.context.getString(R.string.Secili_Kaydi_Sil)) {
                if (bt.vbs && bt.vbsScript.size > 0) {
                    for (i in 0 until bt.vbsEvent.size)
                        if (bt.vbsEvent[i] == "OnBeforeDelete") {
                            if (bt.vbsScript[i].length > 0)
                                interpreter.eval(bt.vbsScript[i])
                            break
                        }
                }

                bt.mListener!!.BtBeforeDelete()

                if (bt.vbs && bt.vbsScript.size > 0) {
                    for (i in 0 until bt.vbsEvent.size)
                        if (bt.vbsEvent[i] == "OnAfterDelete") {
                            Thread(BitekBtKayitMenuScriptRunnable(this, i)).start()
                            break
                        }
                }

                // As with posting, BtAfterDelete and the OnAfterDelete script run on separate
                // threads with no fixed order.
                Thread(BitekBtKayitMenuAfterDeleteRunnable(this)).start()


            }


            // Runs after every branch, including the built-in ones. Each string that BtDelimitter
            // yields from btDelAndPosItems with ';' is compared with the chosen label, and the
            // first match goes to BtAfterMenuItemClick.
            if (bt.btDelAndPosItems.length > 0) {
                val btDelAndPosItemsDel = BtDelimitter(bt.btDelAndPosItems,';')
                for (item: String in btDelAndPosItemsDel)
                {
                    if (items[i] == item)
                    {

                        bt.mListener!!.BtAfterMenuItemClick(item)
                        return
                    }
                }
            }


        }// if mListener != null
    }
}
