// Stand-in for XPopup (not served; not the library): a full-width popup at the bottom of the screen.
package com.lxj.xpopup.core;

import android.content.Context;
import android.view.Gravity;

public class BottomPopupView extends BasePopupView {
    public BottomPopupView(Context context) { super(context); }

    @Override
    int popupGravity() { return Gravity.BOTTOM; }
}
