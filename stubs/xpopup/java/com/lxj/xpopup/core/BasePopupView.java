// Stand-in for XPopup (not served; not the library): a popup is a FrameLayout holding the layout
// of getImplLayoutId(); show() puts it into a full-screen translucent android.app.Dialog over a
// dimmed backdrop, at the gravity the subclass gives (centre or bottom).
package com.lxj.xpopup.core;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public abstract class BasePopupView extends FrameLayout {
    private Dialog dialog;
    private boolean created;
    private boolean dismissOnBackPressed = true, dismissOnTouchOutside = true, destroyOnDismiss;

    public BasePopupView(Context context) {
        super(context);
        setClickable(true); // taps on the popup itself must not reach the backdrop
    }

    protected int getImplLayoutId() { return 0; }

    /** Called once, after the popup's layout has been inflated into it. */
    protected void onCreate() {}

    /** Widest the popup may be, in px; 0 means the default. */
    protected int getMaxWidth() { return 0; }

    /** Where the popup sits on the screen. */
    abstract int popupGravity();

    /** Set by XPopup.Builder. */
    public void setOptions(boolean backPressed, boolean touchOutside, boolean destroy) {
        dismissOnBackPressed = backPressed;
        dismissOnTouchOutside = touchOutside;
        destroyOnDismiss = destroy;
    }

    public BasePopupView show() {
        if (dialog == null) {
            if (!created && getImplLayoutId() != 0) {
                LayoutInflater.from(getContext()).inflate(getImplLayoutId(), this, true);
            }
            FrameLayout backdrop = new FrameLayout(getContext());
            backdrop.setBackgroundColor(0x80000000);
            backdrop.setOnClickListener(v -> { if (dismissOnTouchOutside) dismiss(); });
            int gravity = popupGravity();
            int width = gravity == Gravity.BOTTOM ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
            if (getParent() != null) ((ViewGroup) getParent()).removeView(this);
            backdrop.addView(this, new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT, gravity));
            dialog = new Dialog(getContext(), android.R.style.Theme_Translucent_NoTitleBar);
            dialog.setContentView(backdrop);
            dialog.setCancelable(dismissOnBackPressed);
            dialog.setOnDismissListener(d -> {
                if (destroyOnDismiss) {
                    ((ViewGroup) getParent()).removeView(this);
                    dialog = null;
                }
            });
            if (!created) {
                created = true;
                onCreate();
            }
        }
        dialog.show();
        return this;
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }

    public boolean isShow() {
        return dialog != null && dialog.isShowing();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int max = getMaxWidth();
        if (max <= 0 && popupGravity() != Gravity.BOTTOM) max = getResources().getDisplayMetrics().widthPixels * 4 / 5;
        if (max > 0 && MeasureSpec.getSize(widthMeasureSpec) > max) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(max, MeasureSpec.getMode(widthMeasureSpec));
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
