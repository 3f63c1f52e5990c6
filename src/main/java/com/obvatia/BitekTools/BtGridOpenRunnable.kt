/*
 * Loads the grid's records and builds one TableRow per record on the current page, handing each
 * label and row to the activity's UI thread through runOnUiThread. When btRun is set and no
 * refresh is pending, the query in btSQL runs through fqr and its records go to setDataSet;
 * otherwise the existing dataSet2 is shown again. All state lives on the outer grid object.
 * maxWidth and sizeTestText hold the widest measured width and text for the row-number column and
 * each visible column, and redList collects the dataSet2 indices that match the red conditions.
 * The steps run in this order: reset the widths, load the data, fill missing keys, check the red
 * conditions, build the rows, then queue the header, count and paging, and finally set gridHazir
 * and stop the progress display.
 */
package com.obvatia.BitekTools

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TableRow
import com.obvatia.bitekmobil.DisplayType
import com.obvatia.bitekmobil.R
import com.obvatia.bitekmobil.DpToPx
import com.obvatia.bitekmobil.DetayKelimeKontrol
import com.obvatia.bitekmobil.KayitliVeriInt
import com.obvatia.bitekmobil.TarihDuzenle
import com.obvatia.bitekmobil.appContext
import com.obvatia.bitekmobil.TurkceYap
import com.obvatia.bitekmobil.BtFirstUp
import com.obvatia.bitekmobil.KarakterDegistir
import com.obvatia.bitekmobil.BtDelimitter
import com.obvatia.bitekmobil.GetString
import com.obvatia.bitekmobil.BtFloatToStrOnd
import com.obvatia.bitekmobil.StringKisalt
import java.math.BigDecimal

/**
 * redList is passed to every BtGridOpenAddCell and receives zero-based dataSet2 indices of rows
 * that meet a red condition; entries are only added here, never removed.
 */
internal class BtGridOpenRunnable(
        private val task: BtGridOpenTask,
        private val redList:ArrayList<Int>
) : Runnable {
    /**
     * Every field read or written below belongs to this outer grid; the runnable keeps no state of
     * its own besides redList.
     */
    private val grid = task.outer


    override fun run() {

        // Both width lists are rebuilt on every run, so stale widths from an earlier page or query
        // do not carry over.
        grid.maxWidth.clear()
        grid.sizeTestText.clear()

        // Slot 0 is the row-number column, and each active column adds one slot. For example, four
        // columns with baslikAktifList [true,false,true,true] give 1+3 = 4 slots; an empty
        // baslikAktifList counts all four, giving 5.
        for (i in 0 until grid.baslikSorguList.size + 1) {
            if (i > 0 && grid.baslikAktifList.size > 0 && !grid.baslikAktifList.get(i - 1))
                continue
            grid.maxWidth.add(0)
            grid.sizeTestText.add("")
        }

        (grid.context as Activity).runOnUiThread(BtGridOpenShowGrid(task))

        System.out.println("gelistirmexXx : Open devam")

        // The query runs only on a normal open; when refresh is set, the rows already in dataSet2
        // are redrawn without querying.
        if (grid.btRun && !grid.refresh) {
            System.out.println("gelistirmexXx : Open btRun && !refresh")
            // The SQL text and the web-service settings must be copied into fqr before Open, which
            // reads them.
            grid.fqr.SQL.setText(grid.btSQL.text)
            grid.fqr.btUseWebServis = grid.btUseWebServis
            grid.fqr.centerServiceDB = grid.centerServiceDB
            // Preset header columns become fqr's column list only while that list is empty, so
            // repeated opens do not append them twice.
            if (grid.baslikSorguList.size != 0 && grid.fqr.kolonListe.size == 0) {
                for (`val` in grid.baslikSorguList) {
                    grid.fqr.kolonListe.add(`val`)
                }
            }
            grid.fqr.Open()

            // Polls every 50 ms; the loop ends only once getServiceCheck returns true.
            while (!grid.fqr.getServiceCheck()) {
                Thread.sleep(50)
            }
            grid.serviceCheck = true
            // When Found is false, no setDataSet call is made and the code below works on whatever
            // dataSet2 already holds.
            if (grid.fqr.Found()) {
                grid.kolonTipList = grid.fqr.KolonTipList()
                // With no preset headers, the columns come from the query, and each caption is the
                // column name with '_' replaced by ' ' and then passed through BtFirstUp and
                // TurkceYap.
                if (grid.baslikSorguList.size == 0) {
                    for (`val` in grid.fqr.kolonListe) {
                        grid.baslikSorguList.add(`val`)
                        grid.baslikTextList.add(TurkceYap(BtFirstUp(KarakterDegistir(`val`, '_', ' '))))
                    }
                    // The width lists are rebuilt because the column count has just changed; here
                    // every column gets a slot, since baslikAktifList is not consulted.
                    grid.maxWidth.clear()
                    grid.sizeTestText.clear()
                    for (i in 0 until grid.baslikSorguList.size + 1) {
                        grid.maxWidth.add(0)
                        grid.sizeTestText.add("")
                    }
                }
                // The cursor is rewound so that the loop reads exactly RecordCount records,
                // advancing with Next at the end of each one.
                grid.fqr.First()
                val list = ArrayList<BtGrid.Table>()
                for (i in 0 until grid.fqr.RecordCount()) {
                    list.add(BtGrid.Table())
                    for (item in grid.baslikSorguList) {

                        // Each row maps a header column name to the value fqr returns for that
                        // field in the current record.
                        list[i].veriler.put(item, grid.fqr.getFieldByName(item))
                        if (!grid.fqr.btUseWebServis) {

                            // A type entry that already exists is kept. A field type of 0 falls
                            // through the when below unmatched, so only types 1 to 3 ever add an
                            // entry, and in effect the first record fills the missing types.
                            if (grid.fqr.GetFieldType(item) != 0 && grid.kolonTipList.veriler[item] != null)
                                continue
                            when (grid.fqr.GetFieldType(item)) {
                                1 -> /* INTEGER */
                                    grid.kolonTipList.veriler.put(item, "int")
                                2 ->   ///* Float */
                                    grid.kolonTipList.veriler.put(item, "Float")
                                3 ->   /* STRING */
                                    grid.kolonTipList.veriler.put(item, "string")
                            }
                        }
                    }
                    grid.fqr.Next()
                }
                grid.setDataSet(list)
            }
        }
        // Clearing refresh means the next run queries again unless a caller sets it anew.
        grid.refresh = false
        // With no rows, only the empty view is queued: no rows, header, count or paging are built.
        if (grid.dataSet2.size == 0) {
            (grid.context as Activity).runOnUiThread(BtGridShowEmptyRunnable(task))
        } else {

            // The visibility list is built once, index-aligned with baslikSorguList: a column is
            // active unless it is named in baslikInvisibleList.
            if (grid.baslikInvisibleList.isNotEmpty() && grid.baslikAktifList.isEmpty()) {
                for (`val` in grid.baslikSorguList) {
                    grid.baslikAktifList.add(!grid.baslikInvisibleList.contains(`val`))
                }
            }
            // Captions from matching panel fields replace header texts by position i. A field of
            // any other type leaves Captiion as "", which still overwrites that header.
            if (grid.btControlPanel != null && grid.btControlPanel is BtPanel) {
                var i = 0
                for (`val` in grid.baslikSorguList) {
                    val objField = (grid.btControlPanel as BtPanel).getField(`val`)
                    if (objField != null) {
                        var Captiion = ""
                        if (objField is BtEdit) {
                            Captiion = objField.btCaption
                        } else if (objField is BtComboBox) {
                            Captiion = objField.btCaption
                        } else if (objField is BtCheck) {
                            Captiion = objField.btCaption
                        } else if (objField is BtListBox) {
                            Captiion = objField.btCaption
                        } else if (objField is BtImage) {
                            Captiion = objField.btCaption
                        }
                        if (grid.baslikTextList.isNotEmpty() && grid.baslikTextList.size > i) {
                            grid.baslikTextList[i] = Captiion
                        }
                    }
                    i++
                }
            }

            // lblList is refilled below in display order: the row-number label first, then each
            // visible cell's label.
            grid.lblList.clear()

            // Each row receives "" for any header column it lacks, so the cell loop further down
            // finds every key.
            for (i in 0 until grid.dataSet2.size) {
                for (`val` in grid.baslikSorguList) {
                    var found = false
                    for (s in grid.dataSet2[i].veriler.keys) {
                        if (`val` == s) {
                            found = true
                        }
                    }
                    if (!found) {
                        grid.dataSet2[i].veriler.put(`val`, "")
                    }
                }
            }

            // The page size comes from kayitSinir, then from the stored "MaksimumGridSatir"
            // setting, then falls back to the whole data set. For example, kayitSinir 0, a setting
            // of 0 and 120 rows give sayfa = 120, which is a single page.
            var sayfa = grid.kayitSinir
            if(sayfa<=0){
                sayfa = KayitliVeriInt("MaksimumGridSatir", grid.context)
            }
            if(sayfa==0){
                sayfa = grid.dataSet2.size
            }

            // redKosulField and redKosulDeger are ';'-separated and paired by position. Each value
            // starts with '>', '<' or '=' followed by its operand, so fields "tutar;durum" with
            // ">1000;=IPTAL" mark a row whose tutar is 1500.
            if (grid.redKosulField.isNotEmpty() && grid.redKosulDeger.isNotEmpty()) {

               // Only the current page is checked. For example, sayfaNo 1 with sayfa 50 covers
               // indices 50 to 99, and the check stops early at dataSet2.size.
               var k = grid.sayfaNo * sayfa
               var s = (grid.sayfaNo + 1) * sayfa

                while (k < s && k != grid.dataSet2.size) {
                    val kosulField = BtDelimitter(grid.redKosulField, ';')
                    val kosulDeger = BtDelimitter(grid.redKosulDeger, ';')
                    var m = 0
                    for (item in kosulField) {
                        try {
                            if (grid.baslikSorguList.contains(item)) {
                                // A missing or non-numeric value counts as 0.0 for the '>' and '<'
                                // comparisons.
                                var musterimiz = 0.0
                                try {
                                    val `val` = grid.dataSet2[k].veriler[item] ?: "0"
                                    musterimiz = `val`.toDouble()
                                } catch (ex: Exception) {
                                }

                                // After the first matching condition, break leaves the field loop,
                                // so each row index is added once per run. An empty value or a
                                // missing pair throws; that exception is printed, and the next
                                // pair is tried because m still advances.
                                when (kosulDeger[m][0]) {
                                    '>' -> if (musterimiz > GetString(kosulDeger[m], 1, kosulDeger[m].length - 1).toDouble()) {
                                        redList.add(k)
                                        break
                                    }
                                    '<' -> if (musterimiz < GetString(kosulDeger[m], 1, kosulDeger[m].length - 1).toDouble()) {
                                        redList.add(k)
                                        break
                                    }
                                    '=' -> if (grid.dataSet2[k].veriler[item] == GetString(kosulDeger[m], 1, kosulDeger[m].length - 1)) {
                                        redList.add(k)
                                        break
                                    }
                                }
                            }
                        } catch (ex: Exception) {
                            println(">>" + ex.message)
                        }
                        m += 1
                    }
                    k += 1
                }
            }
            // i starts at the zero-based index of the page's first record; the ++i below makes the
            // visible row number one-based, so the row's data afterward is dataSet2[i - 1]. j
            // counts rows within the page and drives the striping.
            var i = grid.sayfaNo * sayfa
            var k = (grid.sayfaNo + 1) * sayfa
            var j = 0
            while (i < k && i != grid.dataSet2.size) {

                val tr = TableRow(grid.context)
                val lbl = BtLabel(grid.context)
                lbl.setTextSize(grid.textSize)
                lbl.text = (++i).toString()
                lbl.btFullText = lbl.text.toString()
                grid.lblList.add(lbl)
                j += 1
                lbl.gravity = Gravity.LEFT
                lbl.setPadding(DpToPx(5f), DpToPx(3f), DpToPx(5f), 0)
                lbl.setTextColor(Color.WHITE)
                lbl.setBackgroundResource(R.drawable.grid_column_satir_no)
                if (grid.gridBuyukMu) {
                    lbl.textSize = 18f
                    lbl.layoutParams = TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, DpToPx(35f))
                }
                // measure(0, 0) gives the label's natural width; the widest row number is recorded
                // in slot 0.
                lbl.measure(0, 0)
                if (lbl.measuredWidth > grid.maxWidth[0]) {
                    grid.maxWidth[0] = lbl.measuredWidth
                    grid.sizeTestText[0] = lbl.text.toString()
                }
                (grid.context as Activity).runOnUiThread(BtGridAddRowRunnable(tr, lbl))

                // n indexes baslikAktifList over all columns, while w advances only for visible
                // ones, so maxWidth[w + 1] matches the slots created at the top.
                var n = 0
                // width index counts only the visible columns
                var w = 0



                for (`val` in grid.baslikSorguList) {

                    if (grid.baslikAktifList.size > 0 && !grid.baslikAktifList[n])
                    {
                        n += 1
                        continue
                    }

                    // The key scan always finds val, because the fill step above added "" for
                    // every missing header column.
                    for (`val2` in grid.dataSet2[i - 1].veriler.keys) {
                        if (`val2` == `val`) {
                            val deger =  grid.dataSet2[i - 1].veriler[`val2`]

                            var veri = deger.toString()
                            veri = KarakterDegistir(veri, '\n', ' ')
                            // kolonTip picks the formatting below: 0 takes the numeric path, 1
                            // takes the date path, and anything else is shown as text.
                            val kolonTip = DetayKelimeKontrol(`val2`, grid.kolonTipList)

                            val Object1 = BtLabel(grid.context)

                            if(grid.phoneDisplayList.contains(`val2`)){
                                Object1.setBtDisplayType(DisplayType.Phone)
                            }
                            else if(grid.mailDisplayList.contains(`val2`)){
                                Object1.setBtDisplayType(DisplayType.Email)
                            }

                            Object1.setTextSize(grid.textSize)
                            Object1.gridLabel = true

                            Object1.btName = `val2`
                            Object1.setTextColor(Color.BLACK)

                            // When btDrawSingleRow is set, rows at odd positions within the page
                            // (j = 1, 3, …) use a different background, giving alternating
                            // stripes.
                            if (j % 2 != 0 && grid.btDrawSingleRow) {
                                Object1.setBackgroundResource(R.drawable.grid_column_dizayn3)
                            } else {
                                Object1.setBackgroundResource(R.drawable.grid_colum_dizayn2)
                            }
                            // The tag carries the row's dataSet2 index for later lookups.
                            Object1.tag = i - 1

                            Object1.setPadding(DpToPx(5f, grid.context), DpToPx(3f, grid.context), DpToPx(5f, grid.context), 0)
                            when (kolonTip) {
                                0 -> {
                                    if (veri == "") {
                                        Object1.text = ""
                                    } else {
                                        // Values are rounded half-up to two places, so 12.345
                                        // becomes 12.35; a result that BtFloatToStrOnd renders as
                                        // "0,00" is shown blank.
                                        var bigdecimal: BigDecimal? = BigDecimal(veri)
                                        bigdecimal = bigdecimal!!.setScale(2, BigDecimal.ROUND_HALF_UP)
                                        if (BtFloatToStrOnd(bigdecimal.toPlainString()) == "0,00") {
                                            Object1.text = ""
                                        } else {
                                            Object1.text = BtFloatToStrOnd(bigdecimal.toPlainString())
                                        }
                                    }
                                    Object1.gravity = Gravity.RIGHT
                                }
                                1 -> {
                                    if (veri == "") {
                                        Object1.text = ""
                                    } else {
                                        // A value with a time part after 'T' or a space keeps only
                                        // the part before it, which TarihDuzenle formats; a value
                                        // with neither is shown unchanged.
                                        if (veri.contains("T")) {
                                            var cal = BtDelimitter(veri, 'T')
                                            Object1.text = TarihDuzenle(cal[0])
                                            Object1.gravity = Gravity.LEFT
                                        } else if (veri.contains(" ")) {
                                            var cal = BtDelimitter(veri, ' ')
                                            Object1.text = TarihDuzenle(cal[0])
                                            Object1.gravity = Gravity.LEFT
                                        } else {
                                            Object1.text = veri
                                            Object1.gravity = Gravity.LEFT
                                        }
                                    }
                                }
                                else ->
                                    if (veri == "") {
                                        Object1.text = ""
                                    } else {
                                        Object1.text = veri
                                        Object1.gravity = Gravity.LEFT
                                    }
                            }
                            // btFullText keeps the untruncated text before StringKisalt shortens
                            // the visible text to 13 when gridColumns is false.
                            Object1.btFullText = Object1.text.toString()
                            grid.lblList.add(Object1)
                            if (!grid.gridColumns) {
                                Object1.text = StringKisalt(Object1.text.toString(), 13)
                            }
                            if (grid.gridBuyukMu) {
                                Object1.textSize = 18f
                                Object1.layoutParams = TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, DpToPx(35f))
                            }

                            // Object2 carries the column caption and is used only to measure the
                            // header width; it is never queued into the row.
                            val Object2 = BtLabel(grid.context)
                            Object2.setTextSize(grid.textSize)

                            // The caption is looked up by the column's position in
                            // baslikSorguList, so baslikTextList must stay index-aligned with it.
                            if (grid.baslikTextList.size != 0) {
                                for (z in 0 until grid.baslikSorguList.size) {
                                    if (`val2` == grid.baslikSorguList[z]) {
                                        Object2.text = grid.baslikTextList[z]
                                        break
                                    }
                                }
                            } else {
                                Object2.text = BtFirstUp(`val2`)
                            }

                            if (grid.gridBuyukMu) {
                                Object2.textSize = 18f
                                Object2.layoutParams = TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, DpToPx(35f))
                            }

                            Object2.setPadding(DpToPx(5f), DpToPx(3f), DpToPx(5f), 0)
                            Object2.measure(0, 0)
                            Object1.measure(0, 0)

                            // A cell is widened to its caption's width when the caption is wider,
                            // and the column's maxWidth slot keeps the larger of the two widths,
                            // with sizeTestText recording the text that produced it.
                            if (Object2.measuredWidth > Object1.measuredWidth) {
                                if (grid.gridBuyukMu) {
                                    Object1.layoutParams = TableRow.LayoutParams(Object2.measuredWidth, DpToPx(35f))
                                } else {
                                    Object1.layoutParams = TableRow.LayoutParams(Object2.measuredWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
                                } //set column width
                                if (Object2.measuredWidth > grid.maxWidth[w + 1]) {
                                    grid.maxWidth[w + 1] = Object2.measuredWidth
                                    grid.sizeTestText[w + 1] = Object2.text.toString() //test string
                                }
                            } else {
                                if (Object1.measuredWidth > grid.maxWidth[w + 1]) {
                                    grid.maxWidth[w + 1] = Object1.measuredWidth
                                    grid.sizeTestText[w + 1] = Object1.text.toString() //test string
                                }
                            }
                            (grid.context as Activity).runOnUiThread(BtGridOpenAddCell(grid, redList, Object1, i - 1, tr))

                        }

                    }

                    n += 1
                    w += 1

                }


                (grid.context as Activity).runOnUiThread(BtGridOpenAddTableRow(grid,tr))
            }


            // Each collected index is passed to SetRowColorRed once all rows on the page have been
            // handed to the UI thread.
            if(redList.isNotEmpty()) {
                for (s in redList) {
                    grid.SetRowColorRed(s)
                }
            }

            // The header reads row 0 and the measured widths, so it is queued after the rows (it was queued before any row)
            (grid.context as Activity).runOnUiThread(BtGridOpenBuildHeader(task))
            (grid.context as Activity).runOnUiThread(BtGridShowCountRunnable(task))

            if (grid.dataSet2.size > 0) {

                (grid.context as Activity).runOnUiThread(BtGridOpenShowPaging(task))

            }

        }


        // gridHazir is set and the progress display stopped on every path, including the
        // empty-result path and the no-query path.
        grid.gridHazir = true
        (appContext as BtAltForm).ProgressStop()
    }
}
