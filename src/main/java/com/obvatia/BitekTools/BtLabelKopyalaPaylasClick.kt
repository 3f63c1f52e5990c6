/*
 * Acts on the choice made in the long-press menu built by BtLabelLongClickListener and reaches the
 * label through that listener. Index 0 copies text to the clipboard and confirms with a toast.
 * Index 1 sends the text through a share chooser. Other indices, such as cancel at 2, do nothing.
 * Both actions prefer btFullText when it is non-empty and otherwise use the displayed text.
 */
package com.obvatia.BitekTools

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.widget.Toast

import com.obvatia.bitekmobil.R
import com.obvatia.bitekmobil.appContext

class BtLabelKopyalaPaylasClick (val outer: BtLabelLongClickListener)  : DialogInterface.OnClickListener {
            // 0: copy to clipboard, 1: share
            override fun onClick(dialog: DialogInterface, which: Int) {
                when(which){
                    0->{
                        try {
                            val clipboard = outer.label.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            val clip: ClipData
                            if (outer.label.btFullText.length > 0) {
                                // The clip's label and its content are the same string.
                                clip = ClipData.newPlainText(outer.label.btFullText, outer.label.btFullText)
                            } else {
                                clip = ClipData.newPlainText(outer.label.getText(), outer.label.getText())
                            }
                            clipboard.primaryClip = clip
                            if (outer.label.btFullText.length > 0) {
                                // The toast names the displayed text in both branches, even when
                                // btFullText is what was copied.
                                Toast.makeText(outer.label.context, outer.label.getText().toString() + " " + appContext!!.getString(R.string.Kopyalandi), Toast.LENGTH_LONG).show()
                            } else {
                                Toast.makeText(outer.label.context, outer.label.getText().toString() + " " + appContext!!.getString(R.string.Kopyalandi), Toast.LENGTH_LONG).show()
                            }
                        } catch (exc: Exception) { }
                    }
                    1->{
                        var stxt: CharSequence? = ""
                        if (outer.label.btFullText.length > 0) { stxt = outer.label.btFullText} else {stxt = outer.label.getText()}
                        val shareIntent = Intent(Intent.ACTION_SEND)
                        shareIntent.type = "text/plain"
                        shareIntent.putExtra(Intent.EXTRA_TEXT, stxt)
                        // appContext must be non-null here, since the chooser title is read from
                        // it.
                        outer.label.context.startActivity(Intent.createChooser(shareIntent, appContext!!.getString(R.string.Paylas2)))
                    }
                    else->{
                    }
                }

            }

}
