/*
 * Handles the date dialog's OK button. It writes the stored "Tarih" date into the field and, when
 * a linked control field is set, reconciles the two dates. It then moves focus onward through an
 * enclosing BtPanel and closes the dialog. Focus moves and the dialog is dismissed whether or not
 * the dates parsed.
 */
package com.obvatia.BitekTools

import android.app.Activity
import android.content.Context
import android.support.v7.app.AlertDialog
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout

import com.obvatia.bitekmobil.KayitliVeriString

import java.text.SimpleDateFormat

class BtEditTarihSecimOkClickListener(private val outer: BtEditTarihSecimFocusChangeListener, private val dialog: AlertDialog) : View.OnClickListener {

    override fun onClick(v: View) {
        // A btKontrolEditRef of -1 means there is no linked field, so the stored date is copied as
        // is.
        if (outer.edit.btKontrolEditRef != -1) {
            // If the linked field is empty, both fields receive the stored date.
            if (outer.edit.btKontrolEdit?.text.toString().length > 0) {
                try {
                    // Both the stored value and the linked text are parsed as dd/MM/yyyy. A parse
                    // failure is caught and leaves the field unchanged.
                    val checkDate = SimpleDateFormat("dd/MM/yyyy")
                    val textDate = checkDate.parse(KayitliVeriString("Tarih", outer.edit.context))
                    val compareDate = checkDate.parse(outer.edit.btKontrolEdit?.text.toString())

                    // When btKontrolBuyukMu is false and the chosen date is later, both fields
                    // take it. For example, day 20 chosen against day 12 of the same month and
                    // year moves the linked field to day 20 too.
                    if (!outer.edit.btKontrolBuyukMu && textDate.time > compareDate.time) {
                        outer.edit.setText(KayitliVeriString("Tarih", outer.edit.context))
                        outer.edit.btKontrolEdit?.setText(KayitliVeriString("Tarih", outer.edit.context))
                    } else if (outer.edit.btKontrolBuyukMu && textDate.time < compareDate.time) {
                        outer.edit.setText(outer.edit.btKontrolEdit?.text)
                    } else {
                        // Equal dates, and those on the allowed side, simply store the chosen
                        // date.
                        outer.edit.setText(KayitliVeriString("Tarih", outer.edit.context))
                    }
                } catch (e: Exception) {
                    //Hata
                }

            } else {
                outer.edit.setText(KayitliVeriString("Tarih", outer.edit.context))
                outer.edit.btKontrolEdit?.setText(KayitliVeriString("Tarih", outer.edit.context))
            }

        } else {
            outer.edit.setText(KayitliVeriString("Tarih", outer.edit.context))
        }

        // A BtPanel is looked for as the parent, the grandparent through a LinearLayout, or the
        // great-grandparent through two LinearLayouts.
        if (outer.edit.parent is BtPanel) {
            (outer.edit.parent as BtPanel).NextFocus()
        } else if (outer.edit.parent is LinearLayout) {
            if ((outer.edit.parent as LinearLayout).parent is BtPanel) {
                ((outer.edit.parent as LinearLayout).parent as BtPanel).NextFocus()
            } else if ((outer.edit.parent as LinearLayout).parent is LinearLayout) {
                if (((outer.edit.parent as LinearLayout).parent as LinearLayout).parent is BtPanel) {
                    (((outer.edit.parent as LinearLayout).parent as LinearLayout).parent as BtPanel).NextFocus()
                }
            } else {
                // This runs only when the parent is a LinearLayout whose own parent is neither
                // BtPanel nor LinearLayout. Any other unmatched parent leaves focus alone.
                val imm = (outer.edit.context as Activity).getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(outer.editView.windowToken, 0)
                outer.edit.clearFocus()
            }
        }

        // The dialog is dismissed on every path, after the text and focus have been updated.
        dialog.dismiss()
    }
}
