/*
 * Runs the numeric popup keypad for one EditTest. Each time the field gains focus, a new
 * PopupWindow is inflated from edit_test_keyboard and shown half a screen down. Its buttons edit
 * editTest.editText and then push that string to the view with setText. The popup is stored in
 * editTest.keyboard so the focus-loss branch can dismiss it. editText is the only state all the
 * handlers share, so the display and the value never drift apart as long as every change goes
 * through it.
 */
package com.obvatia.BitekTools

import android.app.Activity
import android.content.Context
import android.graphics.Point
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.PopupWindow
import com.obvatia.bitekmobil.GetString
import com.obvatia.bitekmobil.R

class KeyboardFocusListener(private val editTest:EditTest):View.OnFocusChangeListener
{

    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        if(hasFocus){

            // İlk etapta keyboard un konumunu bir belirlemek gerekiyor. Bunu için. Ekran boyları alınıyor
            val activity = editTest.context as Activity
            val display = activity.getWindowManager().getDefaultDisplay();
            val size = Point()
            display.getSize(size);
            val screenHeight = size.y;
            // For example, a 1920 px tall screen gives a y offset of 960, placing the keypad
            // around the lower half.
            val keyboardYpoz = screenHeight / 2;

            // A new popup is made on every focus gain; the reference kept in editTest.keyboard is
            // the one dismissed when focus is lost.
            val keyboard = PopupWindow()


            val inflater = editTest.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val layout = inflater.inflate(R.layout.edit_test_keyboard, null)
            keyboard.contentView = layout
            keyboard.width = ViewGroup.LayoutParams.MATCH_PARENT
            keyboard.height = ViewGroup.LayoutParams.WRAP_CONTENT

            // editTest keyboard veriyableına atıyoruz
            editTest.keyboard = keyboard

            // The popup is shown before the button listeners are attached below; the listeners are
            // all set in this same call, before any tap can reach them.
            keyboard.showAtLocation(layout, Gravity.CENTER_HORIZONTAL, 0, keyboardYpoz)

            val btnBack = layout.findViewById<ImageButton>(R.id.btnBack)
            btnBack.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Back i tıklandığında son karateri sil
                    if(editTest.editText.length > 0)
                        editTest.editText = editTest.editText.GetString(0, editTest.editText.length -1)

                    // Display Değerini ekrana aktar
                    editTest.setText(editTest.editText)
                }
            })


            val btn0 = layout.findViewById<Button>(R.id.btn0)
            btn0.setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    // Zero is appended only after at least one digit, so the value never begins
                    // with 0: tapping 0 then 5 on an empty field yields "5".
                    if(editTest.editText.length > 0)
                        editTest.editText = editTest.editText + "0"
                    editTest.setText(editTest.editText)
                }

            })

            // Digits 1 to 9 append unconditionally: starting from "12", tapping 3 gives "123",
            // which setText then shows.
            val btn1 = layout.findViewById<Button>(R.id.btn1)
            btn1.setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    editTest.editText = editTest.editText + "1"
                    editTest.setText(editTest.editText)
                }
            })

            val btn2 = layout.findViewById<Button>(R.id.btn2)
            btn2.setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    editTest.editText = editTest.editText + "2"
                    editTest.setText(editTest.editText)
                }

            })

            val btn3 = layout.findViewById<Button>(R.id.btn3)
            btn3.setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    editTest.editText = editTest.editText + "3"
                    editTest.setText(editTest.editText)
                }
            })

            val btn4 = layout.findViewById<Button>(R.id.btn4)
            btn4.setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    editTest.editText = editTest.editText + "4"
                    editTest.setText(editTest.editText)
                }
            })

            val btn5 = layout.findViewById<Button>(R.id.btn5)
            btn5.setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    editTest.editText = editTest.editText + "5"
                    editTest.setText(editTest.editText)
                }
            })

            val btn6 = layout.findViewById<Button>(R.id.btn6)
            btn6.setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    editTest.editText = editTest.editText + "6"
                    editTest.setText(editTest.editText)
                }
            })

            val btn7 = layout.findViewById<Button>(R.id.btn7)
            btn7.setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    editTest.editText = editTest.editText + "7"
                    editTest.setText(editTest.editText)
                }
            })

            val btn8 = layout.findViewById<Button>(R.id.btn8)
            btn8.setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    editTest.editText = editTest.editText + "8"
                    editTest.setText(editTest.editText)
                }
            })

            val btn9 = layout.findViewById<Button>(R.id.btn9)
            btn9.setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    editTest.editText = editTest.editText + "9"
                    editTest.setText(editTest.editText)
                }

            })

        }else{

            // Safe-call because keyboard is still null if the field loses focus before it was ever
            // focused.
            editTest.keyboard?.dismiss()
        }
    }

}
