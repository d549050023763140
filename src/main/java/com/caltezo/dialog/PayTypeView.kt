/*
 * Shows a bottom popup with a single pay action: tapping tvPay dismisses the popup first and then
 * calls the listener's onPay, while the close icon only dismisses it.
 */
package com.caltezo.dialog

import android.content.Context
import android.widget.ImageView
import android.widget.TextView
import com.caltezo.utils.clickWithTrigger
import com.lxj.xpopup.core.BottomPopupView
import com.zhongding.commonlibrary.R

class PayTypeView(mContext: Context, private var onClickListener: OnClickListener) : BottomPopupView(mContext) {

    override fun getImplLayoutId(): Int = R.layout.view_pay_type

    override fun onCreate() {
        super.onCreate()
        findViewById<TextView>(R.id.tvPay).clickWithTrigger {
            dismiss()
            onClickListener.onPay()
        }
        findViewById<ImageView>(R.id.ivClose).clickWithTrigger{
            dismiss()
        }
    }

    interface OnClickListener {
        fun onPay()


    }
}
