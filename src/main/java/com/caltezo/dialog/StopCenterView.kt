/*
 * Shows a centered yes/no confirmation popup. No just dismisses, while yes dismisses and then
 * calls onYes on the listener passed to the constructor.
 */
package com.caltezo.dialog

import android.content.Context
import android.widget.TextView
import com.caltezo.utils.clickWithTrigger
import com.lxj.xpopup.core.CenterPopupView
import com.yalantis.ucrop.util.ScreenUtils
import com.zhongding.commonlibrary.R

class StopCenterView(context: Context,  private var onYesListener: OnYesListener)  : CenterPopupView(context) {

    override fun getImplLayoutId(): Int = R.layout.dialog_stop

    override fun onCreate() {
        super.onCreate()

        findViewById<TextView>(R.id.tvNo).clickWithTrigger {
            dismiss()
        }


        findViewById<TextView>(R.id.tvYes).clickWithTrigger {
            dismiss()
            onYesListener.onYes()
        }

    }

    /**
     * Replaces the base class width cap with the full screen width reported by ScreenUtils.
     */
    override fun getMaxWidth(): Int {
        return ScreenUtils.getScreenWidth(context)
    }

    interface OnYesListener{

        fun onYes()
    }
}
