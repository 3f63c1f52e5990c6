// Stand-in for MPAndroidChart's ComponentBase (library not served): keeps a chart part's text size and on/off state.
package com.github.mikephil.charting.components;

public abstract class ComponentBase {
    private float mTextSize = 10f;
    private boolean mEnabled = true;

    public float getTextSize() { return mTextSize; }
    public void setTextSize(float size) { mTextSize = size; }
    public boolean isEnabled() { return mEnabled; }
    public void setEnabled(boolean enabled) { mEnabled = enabled; }
}
