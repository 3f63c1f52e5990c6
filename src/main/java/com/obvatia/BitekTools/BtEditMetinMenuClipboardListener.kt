/*
 * Runs the action picked from the filled-field long-press menu on the BtEdit it reaches through
 * outer.edit. Copy places the field's text on the system clipboard and confirms with a toast.
 * Share sends the text to an app chooser. Clear empties the field while silKontrol is raised.
 */
package com.obvatia.BitekTools

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.widget.Toast

import com.obvatia.bitekmobil.R

/**
 * Handles the long-press menu built in BtEditMetinMenuLongClickListener. The indices follow its item
 * array: 0 copy, 1 share, 2 clear. Cancel is 3 and has no branch, so it only closes the menu.
 */
class BtEditMetinMenuClipboardListener(private val outer: BtEditMetinMenuLongClickListener) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        when (which) {
            // Both the clip label and the clip content are the field's current text. Any exception
            // is swallowed, so a failed copy shows no toast and no error.
            0 -> try {
                val clipboard = outer.edit.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText(outer.edit.text, outer.edit.text)
                clipboard.setPrimaryClip(clip)
                Toast.makeText(outer.edit.context, outer.edit.text.toString() + " " + outer.edit.context.getString(R.string.Kopyalandi), Toast.LENGTH_LONG).show()
            } catch (e: Exception) {
                //Hata
            }
            // The text goes out as a plain-text ACTION_SEND intent, wrapped in a chooser titled
            // with the Paylas2 string.
            1 -> {
                val mesaj = outer.edit.text.toString()
                val intent = Intent(Intent.ACTION_SEND)
                intent.type = "text/plain"
                intent.putExtra(Intent.EXTRA_TEXT, mesaj)
                outer.edit.context.startActivity(Intent.createChooser(intent, outer.edit.context.getString(R.string.Paylas2)))
            }
            2 -> {
                // silKontrol is true only for the setText("") call below and is set back to false
                // after it.
                outer.edit.silKontrol = true
                outer.edit.setText("")
                outer.edit.silKontrol = false
            }
        }
    }
}
