/*
 * Handles a choice made in a dialog list whose entries are the items array, acting on the BtGrid
 * it was built for and on the tapped view v. A chosen text that matches one of grid.menuItems is
 * first passed to grid.mListener. The text is then compared with resource strings and fixed texts
 * to pick a built-in action: recalculating column widths after toggling gridColumns or
 * gridBuyukMu, copying or sharing v's full text, alternating row backgrounds, a PDF column-filter
 * dialog, showing btSQL's text, or showing and hiding the totals row. The width actions reset
 * grid.maxWidth to one zero per active column, walk grid.lblList row by row to fill it, then call
 * BaslikLabelOlustur.
 */
package com.obvatia.BitekTools

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.support.v7.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TableRow
import android.widget.Toast
import com.obvatia.bitekmobil.BitekBtEventListener
import com.obvatia.bitekmobil.R
import com.obvatia.bitekmobil.Rehber
import com.obvatia.bitekmobil.appContext
import com.obvatia.bitekmobil.controlPanel
import com.obvatia.bitekmobil.rehberBtn
import com.obvatia.bitekmobil.DpToPx
import com.obvatia.bitekmobil.KayitliVeriString
import com.obvatia.bitekmobil.BtMes
import com.obvatia.bitekmobil.StringKisalt
import com.obvatia.bitekmobil.BtFirstUp
import com.obvatia.bitekmobil.VeriKaydetBool

/**
 * Holds the grid to change, the exact texts shown in the dialog (items) and the view the menu was
 * opened for (v); onClick reads them by position and text only.
 */
internal class BtGridMenuClickListener internal constructor(private val grid: BtGrid, private val items: Array<CharSequence>, private val v: View) : DialogInterface.OnClickListener {


    /**
     * Picks the action by comparing items[i] for equality with each known label in turn.
     * appContext must be non-null, because every resource lookup uses !!. v must be a BtLabel
     * whenever the chosen text gets past the size options, because the cast in the copy condition
     * runs while that condition is being evaluated.
     */
    override fun onClick(di: DialogInterface, i: Int) {
        // Only the first match in menuItems reaches mListener, because of the break. The built-in
        // checks below still run, so a custom item with the same text as a built-in label would
        // trigger both.
        for (s in grid.menuItems) {
            if (items[i] == s) {
                if (grid.mListener != null) {
                    grid.mListener!!.BtMenuItemClick(s)
                }
                break
            }
        }

        // The width loops below assume that lblList is flat and row-major. Each row holds a label
        // for column 0 and then one label per active column, in the order of baslikSorguList.
        if (items[i] == appContext!!.getString(R.string.Hucre_Genisletme)) {
            // maxWidth gets one slot for column 0 plus one per active query column. The range
            // 0..size is inclusive, so size 3 with nothing inactive gives 4 slots. An empty
            // baslikAktifList counts every column as active.
            grid.maxWidth.clear()

            for (i2 in 0..grid.baslikSorguList.size) {

                if (grid.baslikAktifList.size > 0 && i2 > 0) {
                    if (grid.baslikAktifList[i2 - 1] == false) {
                        continue
                    }
                }

                grid.maxWidth.add(0)
            }

            // The table is hidden and a progress indicator is shown: BtAltForm's ProgressStart
            // when the host is a BtAltForm, otherwise the grid's own pbBtGrid.
            grid.tlBtGrid.visibility = View.INVISIBLE

            if (grid.context is BtAltForm) {
                (grid.context as BtAltForm).ProgressStart("Lütfen Bekleyiniz")
            } else {
                grid.pbBtGrid.visibility = View.VISIBLE
            }

            // The flag is flipped before the loops, so they lay out the new state. The new value
            // is then passed to VeriKaydetBool under the key GridHucreGenisletme.
            grid.gridColumns = !grid.gridColumns

            VeriKaydetBool(grid.gridColumns, "GridHucreGenisletme")

            // When gridColumns is now false, cells show StringKisalt(btFullText, 13). When it is
            // true, the other branch restores the full btFullText. Both branches then measure in
            // the same way.
            if (!grid.gridColumns)
            {
                // iR is the column of the current label: 0 is the leading column and k means
                // baslikSorguList[k - 1]. iRAyar counts the inactive columns skipped so far in
                // this row, so iR - iRAyar is the matching slot in maxWidth.
                var iR = 0
                var iRAyar = 0
                for (lblTmp in grid.lblList)
                {
                    // A large grid (gridBuyukMu) uses 18f text and a fixed height of 35 dp.
                    // Otherwise the grid's textSize is used and the label wraps its content. The
                    // same padding is applied either way, so the measurements below match what is
                    // drawn.
                    lblTmp.text = StringKisalt(lblTmp.btFullText, 13)
                    if (grid.gridBuyukMu) {
                        lblTmp.textSize = 18f
                        lblTmp.layoutParams = TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, DpToPx(35f, grid.context))
                    } else {
                        lblTmp.textSize = grid.textSize
                        lblTmp.layoutParams = TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    }
                    lblTmp.setPadding(DpToPx(5f, grid.context), DpToPx(3f, grid.context), DpToPx(5f, grid.context), 0)


                    if (iR != 0) {
                        // Measures the column header so the cell is at least as wide as its header
                        var lblAdd = BtLabel(grid.context)
                        lblAdd.textSize = grid.textSize
                        if (grid.baslikTextList.size != 0) {
                            lblAdd.text = grid.baslikTextList[iR - 1]
                        } else {
                            lblAdd.text = BtFirstUp(grid.baslikSorguList[iR - 1])
                        }
                        if (grid.gridBuyukMu) {
                            lblAdd.textSize = 18f
                            lblAdd.layoutParams = TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, DpToPx(35f, grid.context))
                        }
                        lblAdd.setPadding(DpToPx(5f, grid.context), DpToPx(3f, grid.context), DpToPx(5f, grid.context), 0)

                        // Both labels are measured with UNSPECIFIED specs, which gives their
                        // natural width regardless of any parent.
                        lblAdd.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
                        lblTmp.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)

                        // When the header is wider, the cell is widened to the header's width, and
                        // the header width is what counts toward the column maximum. sizeTestText
                        // keeps the text that set each column's maximum.
                        if (lblAdd.measuredWidth > lblTmp.measuredWidth) {
                            if (grid.gridBuyukMu) {
                                lblTmp.layoutParams = TableRow.LayoutParams(lblAdd.measuredWidth, DpToPx(35f, grid.context))
                            } else {
                                lblTmp.layoutParams = TableRow.LayoutParams(lblAdd.measuredWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
                            }
                            // Only a larger value replaces the slot, so after the loop each slot
                            // holds the widest header or cell seen in that column across all rows.
                            if (lblAdd.measuredWidth > grid.maxWidth[iR - iRAyar]) {
                                grid.maxWidth[iR - iRAyar] = lblAdd.measuredWidth
                                grid.sizeTestText[iR - iRAyar] = lblAdd.text.toString()
                            }
                        } else {
                            if (lblTmp.measuredWidth > grid.maxWidth[iR - iRAyar]) {
                                grid.maxWidth[iR - iRAyar] = lblTmp.measuredWidth
                                grid.sizeTestText[iR - iRAyar] = lblTmp.text.toString()
                            }
                        }
                    } else {
                        // Column 0 has no header to compare with, so only the cell's own width
                        // counts, stored in slot 0.
                        lblTmp.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)

                        if (lblTmp.measuredWidth > grid.maxWidth[0]) {
                            grid.maxWidth[0] = lblTmp.measuredWidth
                            grid.sizeTestText[0] = lblTmp.text.toString()
                        }
                    }


                    // Move to the next active column, wrapping to the first column after the last one
                    iR++
                    if (iR > grid.baslikSorguList.size) {
                        iR = 0
                        iRAyar = 0
                    }

                    // With baslikAktifList [true, false, true], iR goes 1, then skips 2 (iRAyar
                    // becomes 1) to reach 3, which writes slot 3 - 1 = 2. The next step passes
                    // size 3, so iR wraps to 0 and iRAyar resets for the next row. If the trailing
                    // columns are inactive, the break lands on column 0.
                    while (iR > 0 && grid.baslikAktifList.size > 0 && grid.baslikAktifList[iR - 1] == false) {
                        iR++
                        iRAyar++
                        if (iR > grid.baslikSorguList.size) {
                            iR = 0
                            iRAyar = 0
                            break
                        }
                    }
                }

                // BaslikLabelOlustur is called only after maxWidth has been refilled for the new
                // text.
                grid.BaslikLabelOlustur()
            }
            else
            {
                // Restores the full text and then runs the same measuring walk as above, so
                // maxWidth and sizeTestText follow the untruncated contents.
                var iR = 0
                var iRAyar = 0
                for (lblTmp in grid.lblList) {
                    lblTmp.text = lblTmp.btFullText
                    if (grid.gridBuyukMu) {
                        lblTmp.textSize = 18f
                        lblTmp.layoutParams = TableRow.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            DpToPx(35f, grid.context)
                        )
                    } else {
                        lblTmp.textSize = grid.textSize
                        lblTmp.layoutParams = TableRow.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                    }
                    lblTmp.setPadding(
                        DpToPx(5f, grid.context),
                        DpToPx(3f, grid.context),
                        DpToPx(5f, grid.context),
                        0
                    )

                    // The header text comes from baslikTextList when it is present, otherwise
                    // BtFirstUp of the query name. Both lists are indexed by iR - 1.
                    if (iR != 0) {
                        var lblAdd = BtLabel(grid.context)
                        lblAdd.textSize = grid.textSize
                        if (grid.baslikTextList.size != 0) {
                            lblAdd.text = grid.baslikTextList[iR - 1]
                        } else {
                            lblAdd.text = BtFirstUp(grid.baslikSorguList[iR - 1])
                        }
                        if (grid.gridBuyukMu) {
                            lblAdd.textSize = 18f
                            lblAdd.layoutParams = TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, DpToPx(35f, grid.context))
                        }
                        lblAdd.setPadding(DpToPx(5f, grid.context), DpToPx(3f, grid.context), DpToPx(5f, grid.context), 0)

                        lblAdd.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
                        lblTmp.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)


                        if (lblAdd.measuredWidth > lblTmp.measuredWidth) {
                            if (grid.gridBuyukMu) {
                                lblTmp.layoutParams = TableRow.LayoutParams(lblAdd.measuredWidth, DpToPx(35f, grid.context))
                            } else {
                                lblTmp.layoutParams = TableRow.LayoutParams(lblAdd.measuredWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
                            }

                            if (lblAdd.measuredWidth > grid.maxWidth[iR - iRAyar]) {
                                grid.maxWidth[iR - iRAyar] = lblAdd.measuredWidth
                                grid.sizeTestText[iR - iRAyar] = lblAdd.text.toString()
                            }

                        } else {
                            if (lblTmp.measuredWidth > grid.maxWidth[iR - iRAyar]) {
                                grid.maxWidth[iR - iRAyar] = lblTmp.measuredWidth
                                grid.sizeTestText[iR - iRAyar] = lblTmp.text.toString()
                            }
                        }
                    } else {
                        lblTmp.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
                        if (lblTmp.measuredWidth > grid.maxWidth[0]) {
                            grid.maxWidth[0] = lblTmp.measuredWidth
                            grid.sizeTestText[0] = lblTmp.text.toString()
                        }
                    }

                    // This advances to the next column and skips inactive ones exactly as in the
                    // branch above. The index rules must stay the same in every loop, or maxWidth
                    // slots get out of step.
                    iR++
                    if (iR > grid.baslikSorguList.size) {
                        iR = 0
                        iRAyar = 0
                    }

                    while (iR > 0 && grid.baslikAktifList.size > 0 && grid.baslikAktifList[iR - 1] == false) {
                        iR++
                        iRAyar++
                        if (iR > grid.baslikSorguList.size) {
                            iR = 0
                            iRAyar = 0
                            break
                        }
                    }
                }
                grid.BaslikLabelOlustur()
            }

            // This undoes the hiding and progress display from the start of this branch. All of it
            // runs synchronously within onClick.
            grid.tlBtGrid.visibility = View.VISIBLE
            if (grid.context is BtAltForm) {
                (grid.context as BtAltForm).ProgressStop()
            } else {
                grid.pbBtGrid.visibility = View.INVISIBLE
            }
        } else if (items[i] == appContext!!.getString(R.string.Tabloyu_Kucult) || items[i] == appContext!!.getString(R.string.Tabloyu_Buyut)) {
            // Unlike the width toggle above, this reset also leaves out columns listed in
            // baslikInvisibleList, so maxWidth can have fewer slots here.
            grid.maxWidth.clear()

            for (i2 in 0..grid.baslikSorguList.size) {

                if (grid.baslikAktifList.size > 0 && i2 > 0) {
                    if (grid.baslikAktifList[i2 - 1] == false) {
                        continue
                    }
                }

                // A column is left out when its query text is contained in baslikInvisibleList.
                // Index 0, the leading column, is always kept unless it was skipped earlier.
                if(grid.baslikInvisibleList.isNotEmpty())
                {
                    if(i2 > 0) {
                        if (grid.baslikInvisibleList.contains(grid.baslikSorguList[i2 - 1])) {
                            continue
                        }
                    }
                }
                grid.maxWidth.add(0)

            }

            (grid.context as Activity).runOnUiThread {

                // Dialog clicks are delivered on the UI thread, and runOnUiThread runs its block
                // at once when called from that thread. So this hiding happens before the loops
                // below.
                grid.tlBtGrid.visibility = View.INVISIBLE

                if (grid.context is BtAltForm) {
                    (grid.context as BtAltForm).ProgressStart("Lütfen Bekleyiniz")
                } else {
                    grid.pbBtGrid.visibility = View.VISIBLE
                }
            }

            // The choice is a toggle whichever of the two labels was picked: a large grid becomes
            // normal and a normal grid becomes large. The new state is passed to VeriKaydetBool
            // under GridBuyukMu.
            if (grid.gridBuyukMu) {
                // The flag is cleared before the loop, so the header label measured below uses the
                // new state when deciding on 18f.
                grid.gridBuyukMu = !grid.gridBuyukMu
                VeriKaydetBool(grid.gridBuyukMu, "GridBuyukMu")
                var iR = 0
                var iRAyar = 0
                for (lblTmp in grid.lblList) {
                    lblTmp.textSize = grid.textSize
                    lblTmp.layoutParams = TableRow.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    lblTmp.setPadding(
                        DpToPx(5f, grid.context),
                        DpToPx(3f, grid.context),
                        DpToPx(5f, grid.context),
                        0
                    )

                    if (iR != 0) {
                        var lblAdd = BtLabel(grid.context)
                        lblAdd.textSize = grid.textSize
                        if (grid.baslikTextList.size != 0) {
                            lblAdd.text = grid.baslikTextList[iR - 1]
                        } else {
                            lblAdd.text = BtFirstUp(grid.baslikSorguList[iR - 1])
                        }
                        if (grid.gridBuyukMu) {
                            lblAdd.textSize = 18f
                            lblAdd.layoutParams = TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, DpToPx(35f, grid.context))
                        }
                        lblAdd.setPadding(DpToPx(5f, grid.context), DpToPx(3f, grid.context), DpToPx(5f, grid.context), 0)

                        lblAdd.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
                        lblTmp.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)

                        if (lblAdd.measuredWidth > lblTmp.measuredWidth) {
                            if (grid.gridBuyukMu) {
                                lblTmp.layoutParams = TableRow.LayoutParams(lblAdd.measuredWidth, DpToPx(35f, grid.context))
                            } else {
                                lblTmp.layoutParams = TableRow.LayoutParams(lblAdd.measuredWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
                            }
                            if (lblAdd.measuredWidth > grid.maxWidth[iR - iRAyar]) {
                                grid.maxWidth[iR - iRAyar] = lblAdd.measuredWidth
                            }
                        } else {
                            if (lblTmp.measuredWidth > grid.maxWidth[iR - iRAyar]) {
                                grid.maxWidth[iR - iRAyar] = lblTmp.measuredWidth
                            }
                        }
                    } else {
                        lblTmp.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
                        if (lblTmp.measuredWidth > grid.maxWidth[0]) {
                            grid.maxWidth[0] = lblTmp.measuredWidth
                        }
                    }

                    iR++
                    if (iR > grid.baslikSorguList.size) {
                        iR = 0
                        iRAyar = 0
                    }

                    while (iR > 0 && grid.baslikAktifList.size > 0 && grid.baslikAktifList[iR - 1] == false) {
                        iR++
                        iRAyar++
                        if (iR > grid.baslikSorguList.size) {
                            iR = 0
                            iRAyar = 0
                            break
                        }
                    }

                }
                grid.BaslikLabelOlustur()

            } else {
                // This becomes large: every cell gets 18f text and a height of 35 dp. The header
                // label is set to 18f as well because gridBuyukMu is already true.
                grid.gridBuyukMu = !grid.gridBuyukMu
                VeriKaydetBool(grid.gridBuyukMu, "GridBuyukMu")
                var iR = 0
                var iRAyar = 0
                for (lblTmp in grid.lblList) {
                    // Cell text is not changed in either size branch, so the current truncated or
                    // full text is what gets measured. sizeTestText is not updated here.
                    lblTmp.textSize = 18f
                    lblTmp.layoutParams = TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, DpToPx(35f,grid.context))
                    lblTmp.setPadding(DpToPx(5f,grid.context),DpToPx(3f,grid.context),DpToPx(5f,grid.context),0)

                    if (iR != 0) {
                        var lblAdd = BtLabel(grid.context)
                        lblAdd.textSize = grid.textSize
                        if (grid.baslikTextList.size != 0) {
                            lblAdd.text = grid.baslikTextList[iR - 1]
                        } else {
                            lblAdd.text = BtFirstUp(grid.baslikSorguList[iR - 1])
                        }
                        if (grid.gridBuyukMu) {
                            lblAdd.textSize = 18f
                            lblAdd.layoutParams = TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, DpToPx(35f, grid.context))
                        }
                        lblAdd.setPadding(DpToPx(5f, grid.context), DpToPx(3f, grid.context), DpToPx(5f, grid.context), 0)

                        lblAdd.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
                        lblTmp.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)

                        if (lblAdd.measuredWidth > lblTmp.measuredWidth) {
                            if (grid.gridBuyukMu) {
                                lblTmp.layoutParams = TableRow.LayoutParams(lblAdd.measuredWidth, DpToPx(35f, grid.context))
                            } else {
                                lblTmp.layoutParams = TableRow.LayoutParams(lblAdd.measuredWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
                            }
                            if (lblAdd.measuredWidth > grid.maxWidth[iR - iRAyar]) {
                                grid.maxWidth[iR - iRAyar] = lblAdd.measuredWidth
                            }
                        } else {
                            if (lblTmp.measuredWidth > grid.maxWidth[iR - iRAyar]) {
                                grid.maxWidth[iR - iRAyar] = lblTmp.measuredWidth
                            }
                        }

                    } else {
                        lblTmp.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)

                        if (lblTmp.measuredWidth > grid.maxWidth[0]) {
                            grid.maxWidth[0] = lblTmp.measuredWidth

                        }
                    }

                    // This is the same step-and-skip logic as in the other loops; only inactive
                    // columns increase iRAyar.
                    iR++
                    if (iR > grid.baslikSorguList.size) {
                        iR = 0
                        iRAyar = 0
                    }

                    while (iR > 0 && grid.baslikAktifList.size > 0 && grid.baslikAktifList[iR - 1] == false) {
                        iR++
                        iRAyar++
                        if (iR > grid.baslikSorguList.size) {
                            iR = 0
                            iRAyar = 0
                            break
                        }
                    }

                }

                grid.BaslikLabelOlustur()
            }

            (grid.context as Activity).runOnUiThread {
                // This shows the table again and stops whichever progress indicator was started
                // above.
                grid.tlBtGrid.visibility = View.VISIBLE
                if (grid.context is BtAltForm) {
                    (grid.context as BtAltForm).ProgressStop()
                }
                else
                {
                    grid.pbBtGrid.visibility = View.INVISIBLE
                }
            }
        } else if (items[i] == appContext!!.getString(R.string.Kopyala) + " (" + (v as BtLabel).btFullText + ")") {
            // The copy and share labels embed v's full text, so they match only if the dialog was
            // built with the same resource text plus " (", btFullText and ")".
            grid.tlBtGrid.visibility = View.INVISIBLE
            if (grid.context is BtAltForm) {
                (grid.context as BtAltForm).ProgressStart("Lütfen Bekleyiniz")
            } else {
                grid.pbBtGrid.visibility = View.VISIBLE
            }
            try {
                // Any exception while copying is swallowed, so the table is still made visible
                // again below.
                val clipboard = grid.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // The full text is used both as the clip label and as its content, and the toast
                // repeats it.
                clipboard.setPrimaryClip(ClipData.newPlainText(v.btFullText, v.btFullText))
                Toast.makeText(grid.context, v.btFullText + " " + appContext!!.getString(R.string.Kopyalandi), Toast.LENGTH_LONG).show()
            } catch (e: Exception) {
            }
            grid.tlBtGrid.visibility = View.VISIBLE
            if (grid.context is BtAltForm) {
                (grid.context as BtAltForm).ProgressStop()
            } else {
                grid.pbBtGrid.visibility = View.INVISIBLE
            }
        } else if (items[i] == appContext!!.getString(R.string.Paylas2) + " (" + v.btFullText + ")") {
            grid.tlBtGrid.visibility = View.INVISIBLE
            if (grid.context is BtAltForm) {
                (grid.context as BtAltForm).ProgressStart("Lütfen Bekleyiniz")
            } else {
                grid.pbBtGrid.visibility = View.VISIBLE
            }
            try {
                // A plain-text ACTION_SEND is wrapped in a chooser titled with Paylas2. A failure
                // to start it is ignored.
                val text = v.btFullText
                val intent = Intent(Intent.ACTION_SEND)
                intent.type = "text/plain"
                intent.putExtra(Intent.EXTRA_TEXT, text)
                grid.context.startActivity(Intent.createChooser(intent, appContext!!.getString(R.string.Paylas2)))
            } catch (e: Exception) {
            }
            grid.tlBtGrid.visibility = View.VISIBLE
            if (grid.context is BtAltForm) {
                (grid.context as BtAltForm).ProgressStop()
            } else {
                grid.pbBtGrid.visibility = View.INVISIBLE
            }
        } else if (items[i] == "Tümüne Renk Ayrımı Ekle/Kaldır") {
            // Flips between one background for every cell and alternating backgrounds by row.
            grid.btDrawSingleRow = !grid.btDrawSingleRow
            // Number of visible columns per row, including the leading row-number column
            var columnCount = grid.baslikSorguList.size + 1
            if (grid.baslikAktifList.isNotEmpty()) {
                // Each false entry in baslikAktifList removes one column from the count, and so
                // does each entry in baslikInvisibleList. For example, 4 queries with one inactive
                // and one invisible give 5 - 1 - 1 = 3 labels per row.
                columnCount -= grid.baslikAktifList.filter { !it }.size
            }
            if (grid.baslikInvisibleList.isNotEmpty()) {
                columnCount -= grid.baslikInvisibleList.size
            }
            var rowIndex = 0
            // The position within the row is index % columnCount. Labels in column 0 keep their
            // background, and each column-0 label after the first starts a new row.
            grid.lblList.forEachIndexed { index, lbl ->
                val column = index % columnCount
                if (column != 0) {
                    // With columnCount 3, indices 1 and 2 are in row 0 and get
                    // grid_column_dizayn3, and indices 4 and 5 are in row 1 and get
                    // grid_colum_dizayn2. When btDrawSingleRow is false, every cell gets
                    // grid_column_dizayn3.
                    lbl.setBackgroundResource(if (!grid.btDrawSingleRow || rowIndex % 2 == 0) R.drawable.grid_column_dizayn3 else R.drawable.grid_colum_dizayn2)
                }
                // The row counter moves on only at the start of a row, so the check above uses the
                // row of the current label.
                if (column == 0 && index != 0) {
                    rowIndex++
                }
            }
            grid.BaslikLabelOlustur()
        } else if (items[i] == "PDF Oluştur ve Paylaş") {
            // The dialog is created from the builder first and gets the inflated grid_to_pdf view
            // afterwards. It is shown only at the end of this branch.
            val builder = AlertDialog.Builder(grid.context)
            val view = (grid.context as Activity).layoutInflater.inflate(R.layout.grid_to_pdf, null)
            val dialog = builder.create()
            dialog.setView(view)
            // Each query is paired with baslikTextList[index]; when baslikTextList is empty, the
            // query text itself is shown instead.
            grid.baslikSorguList.forEachIndexed { index, sorgu ->
                view.findViewById<BtListBox>(R.id.KOLON_LISTE).InsertItem(if (grid.baslikTextList.size != 0) grid.baslikTextList[index] else BtFirstUp(sorgu), sorgu)
            }
            // Open is called after every column has been inserted, and before any selection is
            // applied to the list.
            view.findViewById<BtListBox>(R.id.KOLON_LISTE).Open()
            // Guide screens (Rehber) build the key from the ids of controlPanel and rehberBtn,
            // where a null renders as the text "null". Other screens use the context's class as
            // text.
            val keyPrefix = if (view.context.javaClass == Rehber::class.java) {
                "${controlPanel?.id}_${rehberBtn?.id}"
            } else {
                "${view.context.javaClass}"
            }
            // The saved selection is read per screen and per grid id, with the suffix _PDFFiltre.
            val savedFilter = KayitliVeriString(keyPrefix + "_" + grid.id + "_PDFFiltre")
            // With no saved selection every column starts selected. Otherwise the stored string is
            // handed to SetSelectionIndex.
            if (savedFilter.isEmpty()) {
                view.findViewById<BtListBox>(R.id.KOLON_LISTE).SelectAll()
            } else {
                view.findViewById<BtListBox>(R.id.KOLON_LISTE).SetSelectionIndex(savedFilter)
            }
            // The confirm button checks the choice, saves it and builds the PDF (PdfFilterListener).
            view.findViewById<BitekBt>(R.id.BtnKolonOnayla).setBitekBtEventListener(PdfFilterListener(view, grid, dialog))
            dialog.show()
        } else if (items[i] == appContext!!.getString(R.string.SQL_Kaynagini_Goster)) {
            // The SQL text goes to BtMes with the host BtAltForm's guideContext when one is set,
            // and with the grid's own context otherwise.
            if (grid.context is BtAltForm) {
                if ((grid.context as BtAltForm).guideContext != null) {
                    BtMes(appContext!!.getString(R.string.Bilgi), grid.btSQL.text, context = (grid.context as BtAltForm).guideContext!!)
                } else {
                    BtMes(appContext!!.getString(R.string.Bilgi), grid.btSQL.text, context = grid.context)
                }
            } else {
                BtMes(appContext!!.getString(R.string.Bilgi), grid.btSQL.text, context = grid.context)
            }
        } else if (items[i] == appContext!!.getString(R.string.Dip_Toplam_Goster)) {
            // The flag is set before the layout changes and DipToplamOlustur, which all run in
            // order on the UI thread.
            grid.dipToplam = true
            (grid.context as Activity).runOnUiThread {
                // The totals row gets back its stored default layout. The table is then shortened
                // by twice the height of the first cell of the first row: a grid height of 1000 px
                // with a 40 px label leaves 920 px.
                grid.llDipToplam.layoutParams = grid.defDipToplamLParam
                val lbl = (grid.tlBtGrid.getChildAt(0) as TableRow).getChildAt(0) as BtLabel
                lbl.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
                // Leave room below the grid for the totals row
                grid.svBtGrid.layoutParams = LinearLayout.LayoutParams(
                    grid.svBtGrid.layoutParams.width,
                    (grid.height - lbl.measuredHeight * 2f).toInt()
                )
            }
            // This requires the table to have at least one row with a BtLabel as its first child,
            // because that label was cast and measured above.
            grid.DipToplamOlustur()
        } else if (items[i] == appContext!!.getString(R.string.Dip_Toplam_Gizle)) {
            // The stored default layout is restored for the scroll view, and the totals row is
            // collapsed to zero width and height.
            grid.dipToplam = false
            (grid.context as Activity).runOnUiThread {
                grid.svBtGrid.layoutParams = grid.defSvLParam
                grid.llDipToplam.layoutParams = LinearLayout.LayoutParams(DpToPx(0f), DpToPx(0f))
            }
        }
    }
}
