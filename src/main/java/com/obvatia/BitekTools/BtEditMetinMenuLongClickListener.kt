/*
 * Shows a long-press menu on a BtEdit, placed at the bottom centre of the screen and titled with
 * the relevant text. A non-empty field gets copy, share, clear and cancel items, and the choice
 * goes to BtEditMetinMenuClipboardListener. An empty field instead reads the first clipboard item.
 * If that yields text, a single paste item is offered, and BtEditMetinMenuPasteListener handles it
 * with that text captured.
 */
package com.obvatia.BitekTools

import android.content.ClipboardManager
import android.content.Context
import android.support.v7.app.AlertDialog
import android.view.Gravity
import android.view.View
import android.view.Window

import com.obvatia.bitekmobil.R

/**
 * edit is public so the two dialog listeners, which get this instance, can reach the field.
 */
class BtEditMetinMenuLongClickListener(val edit: BtEdit) : View.OnLongClickListener {

    override fun onLongClick(view: View): Boolean {
        if (edit.text.length > 0) {
            val copy = edit.context.getString(R.string.Kopyala)
            val share = edit.context.getString(R.string.Paylas2)
            val clear = edit.context.getString(R.string.Temizle)
            val cancel = edit.context.getString(R.string.Vazgec)
            // This order must match the index branches in BtEditMetinMenuClipboardListener.
            val items = arrayOf<CharSequence>(copy, share, clear, cancel)
            val builder = AlertDialog.Builder(edit.context)
            builder.setTitle(edit.text)
            builder.setItems(items, BtEditMetinMenuClipboardListener(this))
            val pmt = builder.create()
            // The title window feature is dropped after create() and before show(), so the title
            // set on the builder does not appear as a separate title bar.
            pmt.requestWindowFeature(Window.FEATURE_NO_TITLE)
            val window = pmt.window!!
            val wmlp = window.attributes
            // The gravity is written into the window's existing attributes object before show(),
            // which moves the dialog to the bottom centre.
            wmlp.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            pmt.show()
        } else {
            // pasted stays empty if the clipboard has no primary clip, because the !! throws and
            // the catch ignores it. In that case no paste menu is shown.
            var pasted = ""
            try {
                val clipboard = edit.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val item = clipboard.primaryClip!!.getItemAt(0)
                pasted = item.text.toString()
            } catch (e: Exception) {
                //Hata
            }

            if (pasted.length > 0) {
                val paste = edit.context.getString(R.string.Yapistir)
                val items = arrayOf<CharSequence>(paste)
                val builder = AlertDialog.Builder(edit.context)
                builder.setTitle(pasted)
                builder.setItems(items, BtEditMetinMenuPasteListener(this, pasted))
                val pmt = builder.create()
                pmt.requestWindowFeature(Window.FEATURE_NO_TITLE)
                val window = pmt.window!!
                val wmlp = window.attributes
                wmlp.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                pmt.show()
            }
        }
        // Returning true consumes the long press on every path, including when no dialog appears.
        return true
    }
}
