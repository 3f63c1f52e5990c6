// Stand-in for MPAndroidChart's Description (library not served): keeps the chart's description text.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
    private String mText = "";

    public String getText() { return mText; }
    public void setText(String text) { mText = text; }
}
