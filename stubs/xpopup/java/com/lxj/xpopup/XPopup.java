// Stand-in for XPopup (not served; not the library): the builder that applies the dismissal
// options to a popup and hands it back for show().
package com.lxj.xpopup;

import android.content.Context;
import com.lxj.xpopup.core.BasePopupView;
import com.lxj.xpopup.impl.LoadingPopupView;

public class XPopup {
    public static class Builder {
        private final Context context;
        private boolean backPressed = true, touchOutside = true, destroy;

        public Builder(Context context) { this.context = context; }

        public Builder dismissOnBackPressed(boolean value) { backPressed = value; return this; }

        public Builder dismissOnTouchOutside(boolean value) { touchOutside = value; return this; }

        public Builder isDestroyOnDismiss(boolean value) { destroy = value; return this; }

        public LoadingPopupView asLoading() { return asLoading(null); }

        public LoadingPopupView asLoading(CharSequence title) {
            return (LoadingPopupView) asCustom(new LoadingPopupView(context, title));
        }

        public BasePopupView asCustom(BasePopupView popup) {
            popup.setOptions(backPressed, touchOutside, destroy);
            return popup;
        }
    }
}
