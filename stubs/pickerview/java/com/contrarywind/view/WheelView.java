// Stand-in for Android-PickerView's WheelView (not served; not the library): one vertical number
// wheel, here the platform NumberPicker.
package com.contrarywind.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

public class WheelView extends NumberPicker {
    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS); // pick by scrolling, not by typing
    }
}
