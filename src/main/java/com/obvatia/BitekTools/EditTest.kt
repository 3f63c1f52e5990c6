/*
 * A text field that keeps its real value in editText and shows it through setText, with input
 * coming from a custom popup keypad rather than typing. On construction it reads editName from XML
 * attributes, then Setup attaches a KeyboardFocusListener that opens and closes that popup on
 * focus changes. Finally it applies the btedit2_dizayn background.
 */
package com.obvatia.BitekTools

import android.content.Context
import android.text.InputType
import android.util.AttributeSet
import android.widget.EditText
import android.widget.PopupWindow
import com.obvatia.bitekmobil.R

class EditTest : EditText {
    /**
     * The popup most recently shown by KeyboardFocusListener on focus gain; it stays null until
     * the field is first focused, and is dismissed on focus loss.
     */
    var keyboard: PopupWindow? = null
    var editName:String = ""

    /**
     * Keypad handlers build this string and then copy it into the view, so the visible text
     * follows it rather than the other way round.
     */
    var editText:String = ""    // Gerçek değer

    constructor(context: Context) : super(context) {
        init(context, null, 0)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context, attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init(context, attrs, defStyle)
    }

    private fun init(context: Context, attrs: AttributeSet?, defStyle: Int) {
        val a = context.obtainStyledAttributes(attrs, R.styleable.EditTest, defStyle, 0)

        try{
            editName = a.getString(R.styleable.EditTest_editName) ?: ""
         }catch (ex:Exception){
        }
        finally {
            // The finally block recycles the TypedArray even when reading editName throws, and a
            // missing attribute leaves editName as "".
            a.recycle()
        }

        Setup()

        setBackgroundResource(R.drawable.btedit2_dizayn)            // Standard dizaynı atıyoruz
     }

    private fun Setup(){
        // With TYPE_NULL the field takes no typed text, so digits only arrive through the popup
        // keypad's handlers.
        inputType = InputType.TYPE_NULL

         // onFocus change için listener atıyoruz
         onFocusChangeListener = KeyboardFocusListener(this)


     }

}
