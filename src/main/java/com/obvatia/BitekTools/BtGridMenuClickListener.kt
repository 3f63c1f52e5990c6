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

internal class BtGridMenuClickListener internal constructor(private val outer: BtGridMenuOuter, private val items: Array<CharSequence>, private val v: View) : DialogInterface.OnClickListener {


    /**
     * Custom entries from menuItems are passed to mListener first, and the loop stops at the first
     * match. The built-in checks below still run, so a custom entry whose text equals a built-in
     * one triggers both.
     */
    override fun onClick(di: DialogInterface, i: Int) {
        for (s in outer.outer.outer.outer.menuItems) {
            if (items[i] == s) {
                if (outer.outer.outer.outer.mListener != null) {
                    outer.outer.outer.outer.mListener!!.BtMenuItemClick(s)
                }
                break
            }
        }

        // Entries are matched by their displayed text, not by position, and appContext must be set
        // for these lookups.
        if (items[i] == appContext!!.getString(R.string.Hucre_Genisletme)) {
            outer.outer.outer.outer.maxWidth.clear()

            // Rebuilds maxWidth with one zero slot per active column. The range is inclusive: slot
            // 0 is the leading column, and i2 = 1..size map to baslikSorguList[i2 - 1]. With 3
            // headers and baslikAktifList [true, false, true] this gives 3 slots, for i2 = 0, 1
            // and 3. An empty baslikAktifList counts every column as active.
            for (i2 in 0..outer.outer.outer.outer.baslikSorguList.size) {

                if (outer.outer.outer.outer.baslikAktifList.size > 0 && i2 > 0) {
                    if (outer.outer.outer.outer.baslikAktifList[i2 - 1] == false) {
                        continue
                    }
                }

                outer.outer.outer.outer.maxWidth.add(0)
            }

            // Inside a BtAltForm the form's own progress is used; elsewhere pbBtGrid stands in for
            // it. The grid is shown again and the progress hidden once relabelling ends.
            outer.outer.outer.outer.tlBtGrid.visibility = View.INVISIBLE

            if (outer.outer.outer.outer.context is BtAltForm) {
                (outer.outer.outer.outer.context as BtAltForm).ProgressStart("Lütfen Bekleyiniz")
            } else {
                outer.outer.outer.outer.pbBtGrid.visibility = View.VISIBLE
            }

            // The new state is saved before relabelling, so "GridHucreGenisletme" always holds
            // what is about to be shown. When it turns false, cells are cut to 13 characters by
            // StringKisalt; when it is true they get btFullText back.
            outer.outer.outer.outer.gridColumns = !outer.outer.outer.outer.gridColumns

            VeriKaydetBool(outer.outer.outer.outer.gridColumns, "GridHucreGenisletme")

            if (!outer.outer.outer.outer.gridColumns)
            {
                // iR walks lblList row by row: 0 is the leading column and 1..size are the header
                // columns. iRAyar counts the inactive columns skipped so far in the row, so iR -
                // iRAyar is the packed maxWidth slot. With the example above, the third header's
                // cell has iR = 3 and iRAyar = 1, so it lands in slot 2. Both counters reset to 0
                // at the end of each row, so lblList must hold only active columns, in header
                // order.
                var iR = 0
                var iRAyar = 0
                for (lblTmp in outer.outer.outer.outer.lblList)
                {
                    lblTmp.text = StringKisalt(lblTmp.btFullText, 13)
                    if (outer.outer.outer.outer.gridBuyukMu) {
                        lblTmp.textSize = 18f
                        lblTmp.layoutParams = TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, DpToPx(35f, outer.outer.outer.outer.context))
                    } else {
                        lblTmp.textSize = outer.outer.outer.outer.textSize
                        lblTmp.layoutParams = TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    }
                    lblTmp.setPadding(DpToPx(5f, outer.outer.outer.outer.context), DpToPx(3f, outer.outer.outer.outer.context), DpToPx(5f, outer.outer.outer.outer.context), 0)


                    if (iR != 0) {
                        // Measures the column header so the cell is at least as wide as its header
                        var lblAdd = BtLabel(outer.outer.outer.outer.context)
                        lblAdd.textSize = outer.outer.outer.outer.textSize
                        if (outer.outer.outer.outer.baslikTextList.size != 0) {
                            lblAdd.text = outer.outer.outer.outer.baslikTextList[iR - 1]
                        } else {
                            lblAdd.text = BtFirstUp(outer.outer.outer.outer.baslikSorguList[iR - 1] as String)
                        }
                        if (outer.outer.outer.outer.gridBuyukMu) {
                            lblAdd.textSize = 18f
                            lblAdd.layoutParams = TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, DpToPx(35f, outer.outer.outer.outer.context))
                        }
                        lblAdd.setPadding(DpToPx(5f, outer.outer.outer.outer.context), DpToPx(3f, outer.outer.outer.outer.context), DpToPx(5f, outer.outer.outer.outer.context), 0)

                        lblAdd.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
                        lblTmp.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)

                        // A header wider than its cell pins the cell to the header's width. That
                        // width then competes for the column's maxWidth, and sizeTestText keeps
                        // the text behind the current widest value.
                        if (lblAdd.measuredWidth > lblTmp.measuredWidth) {
                            if (outer.outer.outer.outer.gridBuyukMu) {
                                lblTmp.layoutParams = TableRow.LayoutParams(lblAdd.measuredWidth, DpToPx(35f, outer.outer.outer.outer.context))
                            } else {
                                lblTmp.layoutParams = TableRow.LayoutParams(lblAdd.measuredWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
                            }
                            if (lblAdd.measuredWidth > outer.outer.outer.outer.maxWidth[iR - iRAyar] as Int) {
                                outer.outer.outer.outer.maxWidth[iR - iRAyar] = lblAdd.measuredWidth
                                outer.outer.outer.outer.sizeTestText[iR - iRAyar] = lblAdd.text.toString()
                            }
                        } else {
                            if (lblTmp.measuredWidth > outer.outer.outer.outer.maxWidth[iR - iRAyar] as Int) {
                                outer.outer.outer.outer.maxWidth[iR - iRAyar] = lblTmp.measuredWidth
                                outer.outer.outer.outer.sizeTestText[iR - iRAyar] = lblTmp.text.toString()
                            }
                        }
                    } else {
                        lblTmp.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)

                        if (lblTmp.measuredWidth > outer.outer.outer.outer.maxWidth[0] as Int) {
                            outer.outer.outer.outer.maxWidth[0] = lblTmp.measuredWidth
                            outer.outer.outer.outer.sizeTestText[0] = lblTmp.text.toString()
                        }
                    }


                    // Move to the next active column, wrapping to the first column after the last one
                    iR++
                    if (iR > outer.outer.outer.outer.baslikSorguList.size) {
                        iR = 0
                        iRAyar = 0
                    }

                    // Skips the inactive columns after the step. If the row ends while skipping,
                    // it wraps to column 0 and stops there, because column 0 is never checked
                    // against baslikAktifList.
                    while (iR > 0 && outer.outer.outer.outer.baslikAktifList.size > 0 && outer.outer.outer.outer.baslikAktifList[iR - 1] == false) {
                        iR++
                        iRAyar++
                        if (iR > outer.outer.outer.outer.baslikSorguList.size) {
                            iR = 0
                            iRAyar = 0
                            break
                        }
                    }
                }

                // Header labels are rebuilt only after every cell has been measured into maxWidth.
                outer.outer.outer.outer.BaslikLabelOlustur()
            }
            else
            {
                var iR = 0
                var iRAyar = 0
                for (lblTmp in outer.outer.outer.outer.lblList) {
                    lblTmp.text = lblTmp.btFullText
                    if (outer.outer.outer.outer.gridBuyukMu) {
                        lblTmp.textSize = 18f
                        lblTmp.layoutParams = TableRow.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            DpToPx(35f, outer.outer.outer.outer.context)
                        )
                    } else {
                        lblTmp.textSize = outer.outer.outer.outer.textSize
                        lblTmp.layoutParams = TableRow.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                    }
                    lblTmp.setPadding(
                        DpToPx(5f, outer.outer.outer.outer.context),
                        DpToPx(3f, outer.outer.outer.outer.context),
                        DpToPx(5f, outer.outer.outer.outer.context),
                        0
                    )

                    if (iR != 0) {
                        var lblAdd = BtLabel(outer.outer.outer.outer.context)
                        lblAdd.textSize = outer.outer.outer.outer.textSize
                        if (outer.outer.outer.outer.baslikTextList.size != 0) {
                            lblAdd.text = outer.outer.outer.outer.baslikTextList[iR - 1]
                        } else {
                            lblAdd.text = BtFirstUp(outer.outer.outer.outer.baslikSorguList[iR - 1] as String)
                        }
                        if (outer.outer.outer.outer.gridBuyukMu) {
                            lblAdd.textSize = 18f
                            lblAdd.layoutParams = TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, DpToPx(35f, outer.outer.outer.outer.context))
                        }
                        lblAdd.setPadding(DpToPx(5f, outer.outer.outer.outer.context), DpToPx(3f, outer.outer.outer.outer.context), DpToPx(5f, outer.outer.outer.outer.context), 0)

                        lblAdd.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
                        lblTmp.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)


                        if (lblAdd.measuredWidth > lblTmp.measuredWidth) {
                            if (outer.outer.outer.outer.gridBuyukMu) {
                                lblTmp.layoutParams = TableRow.LayoutParams(lblAdd.measuredWidth, DpToPx(35f, outer.outer.outer.outer.context))
                            } else {
                                lblTmp.layoutParams = TableRow.LayoutParams(lblAdd.measuredWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
                            }

                            if (lblAdd.measuredWidth > outer.outer.outer.outer.maxWidth[iR - iRAyar] as Int) {
                                outer.outer.outer.outer.maxWidth[iR - iRAyar] = lblAdd.measuredWidth
                                outer.outer.outer.outer.sizeTestText[iR - iRAyar] = lblAdd.text.toString()
                            }

                        } else {
                            if (lblTmp.measuredWidth > outer.outer.outer.outer.maxWidth[iR - iRAyar] as Int) {
                                outer.outer.outer.outer.maxWidth[iR - iRAyar] = lblTmp.measuredWidth
                                outer.outer.outer.outer.sizeTestText[iR - iRAyar] = lblTmp.text.toString()
                            }
                        }
                    } else {
                        lblTmp.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
                        if (lblTmp.measuredWidth > outer.outer.outer.outer.maxWidth[0] as Int) {
                            outer.outer.outer.outer.maxWidth[0] = lblTmp.measuredWidth
                            outer.outer.outer.outer.sizeTestText[0] = lblTmp.text.toString()
                        }
                    }

                    iR++
                    if (iR > outer.outer.outer.outer.baslikSorguList.size) {
                        iR = 0
                        iRAyar = 0
                    }

                    while (iR > 0 && outer.outer.outer.outer.baslikAktifList.size > 0 && outer.outer.outer.outer.baslikAktifList[iR - 1] == false) {
                        iR++
                        iRAyar++
                        if (iR > outer.outer.outer.outer.baslikSorguList.size) {
                            iR = 0
                            iRAyar = 0
                            break
                        }
                    }
                }
                outer.outer.outer.outer.BaslikLabelOlustur()
            }

            outer.outer.outer.outer.tlBtGrid.visibility = View.VISIBLE
            if (outer.outer.outer.outer.context is BtAltForm) {
                (outer.outer.outer.outer.context as BtAltForm).ProgressStop()
            } else {
                outer.outer.outer.outer.pbBtGrid.visibility = View.INVISIBLE
            }
        } else if (items[i] == appContext!!.getString(R.string.Tabloyu_Kucult) || items[i] == appContext!!.getString(R.string.Tabloyu_Buyut)) {
            outer.outer.outer.outer.maxWidth.clear()

            // Same slot build as above, except that a column whose query is listed in
            // baslikInvisibleList also gets no slot.
            for (i2 in 0..outer.outer.outer.outer.baslikSorguList.size) {

                if (outer.outer.outer.outer.baslikAktifList.size > 0 && i2 > 0) {
                    if (outer.outer.outer.outer.baslikAktifList[i2 - 1] == false) {
                        continue
                    }
                }

                if(outer.outer.outer.outer.baslikInvisibleList.isNotEmpty())
                {
                    if(i2 < outer.outer.outer.outer.baslikSorguList.size) {
                        if (outer.outer.outer.outer.baslikInvisibleList.contains(outer.outer.outer.outer.baslikSorguList[i2])) {
                            continue
                        }
                    }
                }
                outer.outer.outer.outer.maxWidth.add(0)

            }

            (outer.outer.outer.outer.context as Activity).runOnUiThread {

                // Dialog clicks arrive on the main thread, where runOnUiThread runs the block at
                // once. So the grid is hidden and the progress shown before the relayout below.
                // The context must be an Activity here, or the cast throws.
                outer.outer.outer.outer.tlBtGrid.visibility = View.INVISIBLE

                if (outer.outer.outer.outer.context is BtAltForm) {
                    (outer.outer.outer.outer.context as BtAltForm).ProgressStart("Lütfen Bekleyiniz")
                } else {
                    outer.outer.outer.outer.pbBtGrid.visibility = View.VISIBLE
                }
            }

            // gridBuyukMu is flipped and saved before the loop, so the gridBuyukMu checks on
            // lblAdd inside see the new mode. When shrinking they never apply. When growing, the
            // header is measured at 18sp in a 35dp row.
            if (outer.outer.outer.outer.gridBuyukMu) {
                outer.outer.outer.outer.gridBuyukMu = !outer.outer.outer.outer.gridBuyukMu
                VeriKaydetBool(outer.outer.outer.outer.gridBuyukMu, "GridBuyukMu")
                var iR = 0
                var iRAyar = 0
                for (lblTmp in outer.outer.outer.outer.lblList) {
                    lblTmp.textSize = outer.outer.outer.outer.textSize
                    lblTmp.layoutParams = TableRow.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    lblTmp.setPadding(
                        DpToPx(5f, outer.outer.outer.outer.context),
                        DpToPx(3f, outer.outer.outer.outer.context),
                        DpToPx(5f, outer.outer.outer.outer.context),
                        0
                    )

                    if (iR != 0) {
                        var lblAdd = BtLabel(outer.outer.outer.outer.context)
                        lblAdd.textSize = outer.outer.outer.outer.textSize
                        if (outer.outer.outer.outer.baslikTextList.size != 0) {
                            lblAdd.text = outer.outer.outer.outer.baslikTextList[iR - 1]
                        } else {
                            lblAdd.text = BtFirstUp(outer.outer.outer.outer.baslikSorguList[iR - 1] as String)
                        }
                        if (outer.outer.outer.outer.gridBuyukMu) {
                            lblAdd.textSize = 18f
                            lblAdd.layoutParams = TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, DpToPx(35f, outer.outer.outer.outer.context))
                        }
                        lblAdd.setPadding(DpToPx(5f, outer.outer.outer.outer.context), DpToPx(3f, outer.outer.outer.outer.context), DpToPx(5f, outer.outer.outer.outer.context), 0)

                        lblAdd.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
                        lblTmp.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)

                        if (lblAdd.measuredWidth > lblTmp.measuredWidth) {
                            if (outer.outer.outer.outer.gridBuyukMu) {
                                lblTmp.layoutParams = TableRow.LayoutParams(lblAdd.measuredWidth, DpToPx(35f, outer.outer.outer.outer.context))
                            } else {
                                lblTmp.layoutParams = TableRow.LayoutParams(lblAdd.measuredWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
                            }
                            if (lblAdd.measuredWidth > outer.outer.outer.outer.maxWidth[iR - iRAyar] as Int) {
                                outer.outer.outer.outer.maxWidth[iR - iRAyar] = lblAdd.measuredWidth
                            }
                        } else {
                            if (lblTmp.measuredWidth > outer.outer.outer.outer.maxWidth[iR - iRAyar] as Int) {
                                outer.outer.outer.outer.maxWidth[iR - iRAyar] = lblTmp.measuredWidth
                            }
                        }
                    } else {
                        lblTmp.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
                        if (lblTmp.measuredWidth > outer.outer.outer.outer.maxWidth[0] as Int) {
                            outer.outer.outer.outer.maxWidth[0] = lblTmp.measuredWidth
                        }
                    }

                    iR++
                    if (iR > outer.outer.outer.outer.baslikSorguList.size) {
                        iR = 0
                        iRAyar = 0
                    }

                    while (iR > 0 && outer.outer.outer.outer.baslikAktifList.size > 0 && outer.outer.outer.outer.baslikAktifList[iR - 1] == false) {
                        iR++
                        iRAyar++
                        if (iR > outer.outer.outer.outer.baslikSorguList.size) {
                            iR = 0
                            iRAyar = 0
                            break
                        }
                    }

                }
                outer.outer.outer.outer.BaslikLabelOlustur()

            } else {
                outer.outer.outer.outer.gridBuyukMu = !outer.outer.outer.outer.gridBuyukMu
                VeriKaydetBool(outer.outer.outer.outer.gridBuyukMu, "GridBuyukMu")
                var iR = 0
                var iRAyar = 0
                for (lblTmp in outer.outer.outer.outer.lblList) {
                    lblTmp.textSize = 18f
                    lblTmp.layoutParams = TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, DpToPx(35f,outer.outer.outer.outer.context))
                    lblTmp.setPadding(DpToPx(5f,outer.outer.outer.outer.context),DpToPx(3f,outer.outer.outer.outer.context),DpToPx(5f,outer.outer.outer.outer.context),0)

                    if (iR != 0) {
                        var lblAdd = BtLabel(outer.outer.outer.outer.context)
                        lblAdd.textSize = outer.outer.outer.outer.textSize
                        if (outer.outer.outer.outer.baslikTextList.size != 0) {
                            lblAdd.text = outer.outer.outer.outer.baslikTextList[iR - 1]
                        } else {
                            lblAdd.text = BtFirstUp(outer.outer.outer.outer.baslikSorguList[iR - 1] as String)
                        }
                        if (outer.outer.outer.outer.gridBuyukMu) {
                            lblAdd.textSize = 18f
                            lblAdd.layoutParams = TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, DpToPx(35f, outer.outer.outer.outer.context))
                        }
                        lblAdd.setPadding(DpToPx(5f, outer.outer.outer.outer.context), DpToPx(3f, outer.outer.outer.outer.context), DpToPx(5f, outer.outer.outer.outer.context), 0)

                        lblAdd.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
                        lblTmp.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)

                        if (lblAdd.measuredWidth > lblTmp.measuredWidth) {
                            if (outer.outer.outer.outer.gridBuyukMu) {
                                lblTmp.layoutParams = TableRow.LayoutParams(lblAdd.measuredWidth, DpToPx(35f, outer.outer.outer.outer.context))
                            } else {
                                lblTmp.layoutParams = TableRow.LayoutParams(lblAdd.measuredWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
                            }
                            if (lblAdd.measuredWidth > outer.outer.outer.outer.maxWidth[iR - iRAyar] as Int) {
                                outer.outer.outer.outer.maxWidth[iR - iRAyar] = lblAdd.measuredWidth
                            }
                        } else {
                            if (lblTmp.measuredWidth > outer.outer.outer.outer.maxWidth[iR - iRAyar] as Int) {
                                outer.outer.outer.outer.maxWidth[iR - iRAyar] = lblTmp.measuredWidth
                            }
                        }

                    } else {
                        lblTmp.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)

                        if (lblTmp.measuredWidth > outer.outer.outer.outer.maxWidth[0] as Int) {
                            outer.outer.outer.outer.maxWidth[0] = lblTmp.measuredWidth

                        }
                    }

                    iR++
                    if (iR > outer.outer.outer.outer.baslikSorguList.size) {
                        iR = 0
                        iRAyar = 0
                    }

                    while (iR > 0 && outer.outer.outer.outer.baslikAktifList.size > 0 && outer.outer.outer.outer.baslikAktifList[iR - 1] == false) {
                        iR++
                        iRAyar++
                        if (iR > outer.outer.outer.outer.baslikSorguList.size) {
                            iR = 0
                            iRAyar = 0
                            break
                        }
                    }

                }

                outer.outer.outer.outer.BaslikLabelOlustur()
            }

            (outer.outer.outer.outer.context as Activity).runOnUiThread {
                outer.outer.outer.outer.tlBtGrid.visibility = View.VISIBLE
                if (outer.outer.outer.outer.context is BtAltForm) {
                    (outer.outer.outer.outer.context as BtAltForm).ProgressStop()
                }
                else
                {
                    outer.outer.outer.outer.pbBtGrid.visibility = View.INVISIBLE
                }
            }
        } else if (items[i] == appContext!!.getString(R.string.Kopyala) + " (" + (v as BtLabel).btFullText + ")") {
            // This entry's text is the Kopyala string followed by the cell's full text in
            // parentheses, so it only matches the menu opened for the cell in v. v must be a
            // BtLabel once this check is reached, or the cast throws.
            outer.outer.outer.outer.tlBtGrid.visibility = View.INVISIBLE
            if (outer.outer.outer.outer.context is BtAltForm) {
                (outer.outer.outer.outer.context as BtAltForm).ProgressStart("Lütfen Bekleyiniz")
            } else {
                outer.outer.outer.outer.pbBtGrid.visibility = View.VISIBLE
            }
            // Any failure from the clipboard or the toast is swallowed, so the grid and progress
            // state are always restored below.
            try {
                val clipboard = outer.outer.outer.outer.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // Both the clip label and the clip text are the full cell text, not the
                // 13-character form shown while cells are narrowed.
                clipboard.setPrimaryClip(ClipData.newPlainText((v as BtLabel).btFullText, (v as BtLabel).btFullText))
                Toast.makeText(outer.outer.outer.outer.context, (v as BtLabel).btFullText + " " + appContext!!.getString(R.string.Kopyalandi), Toast.LENGTH_LONG).show()
            } catch (e: Exception) {
            }
            outer.outer.outer.outer.tlBtGrid.visibility = View.VISIBLE
            if (outer.outer.outer.outer.context is BtAltForm) {
                (outer.outer.outer.outer.context as BtAltForm).ProgressStop()
            } else {
                outer.outer.outer.outer.pbBtGrid.visibility = View.INVISIBLE
            }
        } else if (items[i] == appContext!!.getString(R.string.Paylas2) + " (" + (v as BtLabel).btFullText + ")") {
            outer.outer.outer.outer.tlBtGrid.visibility = View.INVISIBLE
            if (outer.outer.outer.outer.context is BtAltForm) {
                (outer.outer.outer.outer.context as BtAltForm).ProgressStart("Lütfen Bekleyiniz")
            } else {
                outer.outer.outer.outer.pbBtGrid.visibility = View.VISIBLE
            }
            // Any exception from building the intent or starting the chooser is swallowed, so the
            // grid and progress state are always restored below.
            try {
                val text = (v as BtLabel).btFullText
                val intent = Intent(Intent.ACTION_SEND)
                intent.type = "text/plain"
                intent.putExtra(Intent.EXTRA_TEXT, text)
                outer.outer.outer.outer.context.startActivity(Intent.createChooser(intent, appContext!!.getString(R.string.Paylas2)))
            } catch (e: Exception) {
            }
            outer.outer.outer.outer.tlBtGrid.visibility = View.VISIBLE
            if (outer.outer.outer.outer.context is BtAltForm) {
                (outer.outer.outer.outer.context as BtAltForm).ProgressStop()
            } else {
                outer.outer.outer.outer.pbBtGrid.visibility = View.INVISIBLE
            }
        } else if (items[i] == "Tümüne Renk Ayrımı Ekle/Kaldır") {
            // When btDrawSingleRow is true, rows alternate between grid_column_dizayn3 (even rows)
            // and grid_colum_dizayn2 (odd rows). When it is false, every cell gets
            // grid_column_dizayn3. Column 0 is never restyled.
            outer.outer.outer.outer.btDrawSingleRow = !outer.outer.outer.outer.btDrawSingleRow
            // Number of visible columns per row, including the leading row-number column
            var columnCount = outer.outer.outer.outer.baslikSorguList.size + 1
            // Example: 4 headers with one inactive and one invisible gives 4 + 1 - 1 - 1 = 3.
            // columnCount must end above zero, or index % columnCount throws.
            if (outer.outer.outer.outer.baslikAktifList.isNotEmpty()) {
                columnCount -= outer.outer.outer.outer.baslikAktifList.filter { !it }.size
            }
            if (outer.outer.outer.outer.baslikInvisibleList.isNotEmpty()) {
                columnCount -= outer.outer.outer.outer.baslikInvisibleList.size
            }
            var rowIndex = 0
            outer.outer.outer.outer.lblList.forEachIndexed { index, lbl ->
                val column = index % columnCount
                if (column != 0) {
                    lbl.setBackgroundResource(if (!outer.outer.outer.outer.btDrawSingleRow || rowIndex % 2 == 0) R.drawable.grid_column_dizayn3 else R.drawable.grid_colum_dizayn2)
                }
                // rowIndex advances at the start of every row after the first, before that row's
                // cells are styled, so it equals the row number for the rest of the row.
                if (column == 0 && index != 0) {
                    rowIndex++
                }
            }
            outer.outer.outer.outer.BaslikLabelOlustur()
        } else if (items[i] == "PDF Oluştur ve Paylaş") {
            val builder = AlertDialog.Builder(outer.outer.outer.outer.context)
            val view = (outer.outer.outer.outer.context as Activity).layoutInflater.inflate(R.layout.grid_to_pdf, null)
            val dialog = builder.create()
            dialog.setView(view)
            // Each query is paired with baslikTextList[index], so baslikTextList must be at least
            // as long as baslikSorguList.
            outer.outer.outer.outer.baslikSorguList.forEachIndexed { index, sorgu ->
                view.findViewById<BtListBox>(R.id.KOLON_LISTE).InsertItem(outer.outer.outer.outer.baslikTextList[index], sorgu as String)
            }
            view.findViewById<BtListBox>(R.id.KOLON_LISTE).Open()
            // Key for the saved column selection. Inside Rehber it starts with the controlPanel
            // and rehberBtn ids, and a null one puts the text "null" into the key. Elsewhere it
            // starts with the text of the context's class. The key then ends with "_<grid
            // id>_PDFFiltre".
            val keyPrefix = if (view.context.javaClass == Rehber::class.java) {
                "${controlPanel?.id}_${rehberBtn?.id}"
            } else {
                "${view.context.javaClass}"
            }
            val savedFilter = KayitliVeriString(keyPrefix + "_" + outer.outer.outer.outer.id + "_PDFFiltre")
            // An empty stored value selects every column.
            if (savedFilter.isEmpty()) {
                view.findViewById<BtListBox>(R.id.KOLON_LISTE).SelectAll()
            } else {
                view.findViewById<BtListBox>(R.id.KOLON_LISTE).SetSelectionIndex(savedFilter)
            }
            // The confirm button only closes the dialog.
            view.findViewById<BitekBt>(R.id.BtnKolonOnayla).setBitekBtEventListener(object : BitekBtEventListener {
                override fun BtClick() {
                    dialog.dismiss()
                }
            })
            dialog.show()
        } else if (items[i] == appContext!!.getString(R.string.SQL_Kaynagini_Goster)) {
            // In a BtAltForm that has a guideContext, the message opens on that context; otherwise
            // it opens on the grid's own context.
            if (outer.outer.outer.outer.context is BtAltForm) {
                if ((outer.outer.outer.outer.context as BtAltForm).guideContext != null) {
                    BtMes(appContext!!.getString(R.string.Bilgi), outer.outer.outer.outer.btSQL.text, context = (outer.outer.outer.outer.context as BtAltForm).guideContext!!)
                } else {
                    BtMes(appContext!!.getString(R.string.Bilgi), outer.outer.outer.outer.btSQL.text, context = outer.outer.outer.outer.context)
                }
            } else {
                BtMes(appContext!!.getString(R.string.Bilgi), outer.outer.outer.outer.btSQL.text, context = outer.outer.outer.outer.context)
            }
        } else if (items[i] == appContext!!.getString(R.string.Dip_Toplam_Goster)) {
            outer.outer.outer.outer.dipToplam = true
            (outer.outer.outer.outer.context as Activity).runOnUiThread {
                outer.outer.outer.outer.llDipToplam.layoutParams = outer.outer.outer.outer.defDipToplamLParam
                // The first cell of the first table row gives the row height, and the scroll view
                // is shortened by two such heights. For example, a height of 800 and a 40 px cell
                // leave 720. tlBtGrid must have at least one row, or getChildAt returns null and
                // the cast throws.
                val lbl = (outer.outer.outer.outer.tlBtGrid.getChildAt(0) as TableRow).getChildAt(0) as BtLabel
                lbl.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
                // Leave room below the grid for the totals row
                outer.outer.outer.outer.svBtGrid.layoutParams = LinearLayout.LayoutParams(
                    DpToPx(outer.outer.outer.outer.svBtGrid.layoutParams.width.toFloat()),
                    (outer.outer.outer.outer.height - lbl.measuredHeight * 2f).toInt()
                )
            }
            // On the main thread the block above has already run, so DipToplamOlustur sees the
            // restored llDipToplam params and the shortened scroll view.
            outer.outer.outer.outer.DipToplamOlustur()
        } else if (items[i] == appContext!!.getString(R.string.Dip_Toplam_Gizle)) {
            outer.outer.outer.outer.dipToplam = false
            (outer.outer.outer.outer.context as Activity).runOnUiThread {
                // Restores the default scroll view size and collapses the totals area to 0 by 0.
                outer.outer.outer.outer.svBtGrid.layoutParams = outer.outer.outer.outer.defSvLParam
                outer.outer.outer.outer.llDipToplam.layoutParams = LinearLayout.LayoutParams(DpToPx(0f), DpToPx(0f))
            }
        }
    }
}
