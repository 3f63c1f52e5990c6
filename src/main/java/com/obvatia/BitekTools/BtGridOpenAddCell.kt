/*
 * Sets up one grid cell label and then adds it to its table row. Phone and email cells get a
 * long-click that either offers dialing or messaging, or opens an email chooser, for the label's
 * btFullText. All other cells get a long-click that restores the previously highlighted row,
 * highlights the pressed row, stores that row's texts on the grid, and shows a bottom-aligned menu
 * handled by BtGridMenuClickListener. Every cell uses a BtGridCellClickListener for plain clicks.
 * run changes views, so it must run on the thread that owns them.
 */
package com.obvatia.BitekTools

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.support.v7.app.AlertDialog
import android.view.Gravity
import android.view.View
import android.view.Window
import android.widget.TableRow
import com.obvatia.bitekmobil.BtDelimitter
import com.obvatia.bitekmobil.DisplayType
import com.obvatia.bitekmobil.KayitliVeriString
import com.obvatia.bitekmobil.R
import com.obvatia.bitekmobil.appContext

/**
 * redList holds row indexes drawn in red; a previous row found there is restored with
 * SetRowColorRed instead of the banded background.
 */
class BtGridOpenAddCell(private val grid: BtGrid,
                        private val redList: List<Int>,
                        private val tvField: BtLabel,
                        private val i: Int,
                        private val tableRowField: TableRow): Runnable {
    override fun run() {
        tvField.setOnClickListener(BtGridCellClickListener(grid))
        // Which long-click listener is chosen depends only on btDisplayType at the moment run
        // executes.
        if (tvField.btDisplayType==DisplayType.Phone.fieldType || tvField.btDisplayType==DisplayType.Email.fieldType)
            tvField.setOnLongClickListener( object: View.OnLongClickListener {
                override fun onLongClick(v: View?): Boolean {
                    if (tvField.btDisplayType==DisplayType.Phone.fieldType){
                        // An empty btFullText shows no dialog, but the long-click is still
                        // consumed by returning true.
                        if (tvField.btFullText.isNotEmpty()){
                            // There are three options: index 0 dials, index 1 opens a message, and
                            // index 2 has no branch below, so choosing it only closes the dialog.
                            val options = arrayOf<CharSequence>("${appContext!!.getString(R.string.Ara)}(${tvField.btFullText})","${appContext!!.getString(R.string.Mesaj_Gonder)}(${tvField.btFullText})"
                                , appContext!!.getString(R.string.Vazgec))
                            val dialog = AlertDialog.Builder(grid.context)
                            dialog.setItems(options, object : DialogInterface.OnClickListener {
                                override fun onClick(dialog: DialogInterface, item: Int) {
                                    when (item) {
                                        0 -> {
                                            val dial = Intent(Intent.ACTION_DIAL)
                                            // A number that does not start with '0' or '+' gets
                                            // a '0' added, so "123" dials "tel:0123".
                                            if (tvField.btFullText[0] != '0' && tvField.btFullText[0] != '+') {
                                                dial.data = Uri.parse("tel:0" + tvField.btFullText)
                                            } else {
                                                dial.data = Uri.parse("tel:" + tvField.btFullText)
                                            }
                                            // The intent is started only when resolveActivity
                                            // finds a handler, which avoids
                                            // ActivityNotFoundException on devices without a
                                            // dialer.
                                            if (dial.resolveActivity(grid.context.packageManager) != null) {
                                                grid.context.startActivity(dial)
                                            }
                                        }
                                        1 -> {
                                            // The sms scheme, with the number as the
                                            // scheme-specific part, addresses the message to that
                                            // number.
                                            val sendIntent = Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", tvField.btFullText, null))
                                            if (sendIntent.resolveActivity(grid.context.packageManager) != null) {
                                                grid.context.startActivity(sendIntent)
                                            }
                                        }
                                    }
                                }
                            })
                            val alert = dialog.create()
                            // The title feature is requested after create() but before show(),
                            // while the window content is not yet installed.
                            alert.requestWindowFeature(Window.FEATURE_NO_TITLE)
                            // This gravity places the menu at the bottom centre of the screen.
                            alert.window!!.attributes.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                            alert.show()
                        }
                    }else{
                        if (tvField.btFullText.isNotEmpty()) {
                            val intent = Intent(Intent.ACTION_SEND)
                            intent.type = "plain/text"
                            // EXTRA_EMAIL takes a String array, so the single address is wrapped
                            // in one.
                            intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(tvField.btFullText.toString()))
                            intent.putExtra(Intent.EXTRA_SUBJECT, "")
                            intent.putExtra(Intent.EXTRA_TEXT, "")
                            grid.context.startActivity(Intent.createChooser(intent, appContext!!.getString(R.string.Mail_Gonder)))
                        }
                    }
                    return true
                }
            })
        else{
            tvField.setOnLongClickListener(object :View.OnLongClickListener{
                override fun onLongClick(v: View?): Boolean {
                    // The tag is an Int shared by the labels of one row. It is used both as the
                    // row index into dataSet2 and to find that row's labels in lblList.
                    grid.clickedCellIndex = v!!.tag as Int

                    if (grid.btColorChangeable)
                        // -1 means no row has been highlighted yet. The else below binds to the
                        // redList check, so a red row is repainted red and any other row gets its
                        // banded background back.
                        if (grid.lastClickedIndex != -1)
                            if (redList.contains(grid.lastClickedIndex))
                                grid.SetRowColorRed(grid.lastClickedIndex)
                            else for(lbl in grid.lblList)
                                if (lbl.tag == grid.lastClickedIndex)
                                    // Odd rows get dizayn2 only when btDrawSingleRow is set. With
                                    // it, row 3 gets grid_colum_dizayn2 and row 4 gets
                                    // grid_column_dizayn3; without it, every row gets
                                    // grid_column_dizayn3.
                                    if ((grid.lastClickedIndex % 2) != 0 && grid.btDrawSingleRow) {
                                        lbl.setBackgroundResource(R.drawable.grid_colum_dizayn2)
                                        lbl.setTextColor(Color.BLACK)
                                    } else{
                                        lbl.setBackgroundResource(R.drawable.grid_column_dizayn3)
                                        lbl.setTextColor(Color.BLACK)
                                    }

                    // This is saved before highlighting so the next long-click can restore this
                    // row. Pressing the same row again restores it and then highlights it anew.
                    grid.lastClickedIndex = grid.clickedCellIndex

                    if (grid.btColorChangeable){
                        for(lbl in grid.lblList)
                            if (lbl.tag == grid.clickedCellIndex) {
                                lbl.setBackgroundResource(R.drawable.grid_column_dizayn_renkli)
                                lbl.setTextColor(Color.BLACK)
                            }
                    }

                    // With an empty clickCellBaslik, clickedCellText keeps whatever value it held
                    // before.
                    if (grid.clickCellBaslik.isNotEmpty())
                        grid.clickedCellText = grid.dataSet2[grid.clickedCellIndex].veriler[grid.clickCellBaslik].toString()

                    // The text is reset first so the previous row's text is not appended to.
                    // Values follow baslikSorguList order, joined by '|', so A, B and C give
                    // "A|B|C".
                    grid.clickedCellAllText = ""
                    for (baslik in grid.baslikSorguList){
                        if (grid.clickedCellAllText.isNotEmpty())
                            grid.clickedCellAllText = grid.clickedCellAllText + "|"
                        grid.clickedCellAllText = grid.clickedCellAllText + grid.dataSet2[grid.clickedCellIndex].veriler[baslik]
                    }
                    val tempItems:ArrayList<CharSequence> = arrayListOf()
                    if (grid.menuItemsStr.isNotEmpty()){
                        // grid.menuItems is rebuilt from menuItemsStr with ';' on every
                        // long-click, and its entries come first in the menu.
                        grid.menuItems = BtDelimitter(grid.menuItemsStr, ';')
                        for(d in grid.menuItems)
                            tempItems.add(d)
                    }
                    val item0 = appContext!!.getString(R.string.Hucre_Genisletme)
                    tempItems.add(item0)
                    val item1 = if (grid.gridBuyukMu)
                        appContext!!.getString(R.string.Tabloyu_Kucult)
                    else
                        appContext!!.getString(R.string.Tabloyu_Buyut)
                    tempItems.add(item1)

                    // The copy and share entries appear only when the pressed label has text, so
                    // every later entry shifts by two positions. The listener below receives the
                    // finished items array along with the label.
                    if ((v as BtLabel).btFullText.isNotEmpty()){
                        val item2 = "${appContext!!.getString(R.string.Kopyala)} (${v.btFullText})"
                        tempItems.add(item2)
                        val item3 = "${appContext!!.getString(R.string.Paylas2)} (${v.btFullText})"
                        tempItems.add(item3)
                    }

                    val item4 = "Tümüne Renk Ayrımı Ekle/Kaldır"
                    tempItems.add(item4)

                    val item5 = "PDF Oluştur ve Paylaş"
                    tempItems.add(item5)

                    // The entry text reflects the current dipToplam state: one string when it is
                    // off, the other when it is on.
                    if (!grid.dipToplam){
                        val item6 = grid.context.getString(R.string.Dip_Toplam_Goster)
                        tempItems.add(item6)
                    }else{
                        val item6 = grid.context.getString(R.string.Dip_Toplam_Gizle)
                        tempItems.add(item6)
                    }

                    val adminMi = KayitliVeriString("Admin", grid.context)
                    // The final entry is added only when KayitliVeriString returns "E" for the
                    // "Admin" key.
                    if (adminMi=="E"){
                        val item7 = appContext!!.getString(R.string.SQL_Kaynagini_Goster)
                        tempItems.add(item7)
                    }

                    val items: Array<CharSequence> = tempItems.toTypedArray()

                    val builder = AlertDialog.Builder(grid.context)
                    builder.setItems(items, BtGridMenuClickListener(grid, items, v))
                    val alert = builder.create()
                    alert.requestWindowFeature(Window.FEATURE_NO_TITLE)
                    alert.window!!.attributes.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                    alert.show()

                    return true
                }
            })
        }
        // The label joins the row in both branches, after its listeners are set.
        tableRowField.addView(tvField)
    }
}
