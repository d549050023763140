// Stand-in for XPopup (not served; not the library): a popup centred on the screen.
package com.lxj.xpopup.core;

import android.content.Context;
import android.view.Gravity;

public class CenterPopupView extends BasePopupView {
    public CenterPopupView(Context context) { super(context); }

    @Override
    int popupGravity() { return Gravity.CENTER; }
}
