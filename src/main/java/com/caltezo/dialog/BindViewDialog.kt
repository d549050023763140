/*
 * Bottom popup that shows the bind layout. Tapping the return view dismisses it and then calls the
 * listener's onReturn, while the close icon only dismisses it.
 */
package com.caltezo.dialog

import android.content.Context
import com.caltezo.utils.clickWithTrigger
import com.lxj.xpopup.core.BottomPopupView
import com.zhongding.commonlibrary.R
import kotlinx.android.synthetic.main.dialog_bind_view.view.*

class BindViewDialog(
    mContext: Context,
    private var onBindListener: OnBindListener
) : BottomPopupView(mContext) {
    override fun getImplLayoutId(): Int {
        return R.layout.dialog_bind_view
    }

    override fun onCreate() {
        super.onCreate()
        tvReturn.clickWithTrigger {
            dismiss()
            onBindListener.onReturn()
        }
        ivClose.clickWithTrigger {
            dismiss()
        }
    }

    // Callback supplied by whoever creates the popup. Only the return view triggers it, never the
    // close icon.
    interface OnBindListener {
        fun onReturn()
    }
}
