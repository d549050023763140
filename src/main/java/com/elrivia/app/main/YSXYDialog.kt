/*
 * A centered popup that SplashActivity shows before continuing. Cancel and commit each dismiss the
 * popup first and then call the matching OnClickListener method. The tvYHXY and tvYSZC links open
 * YHXYActivity and YSActivity without dismissing, so the popup is still there when the user comes
 * back.
 */
package com.elrivia.app.main

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.elrivia.app.R
import com.elrivia.app.mine.YHXYActivity
import com.elrivia.app.mine.YSActivity
import com.lxj.xpopup.core.CenterPopupView

class YSXYDialog(context: Context,private var onClickListener: OnClickListener) : CenterPopupView(context) {
    override fun onCreate() {
        super.onCreate()
        findViewById<TextView>(R.id.tvCancel).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                dismiss()
                onClickListener.onClose()
            }
        })
        findViewById<TextView>(R.id.tvCommit).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                dismiss()
                onClickListener.onCommit()
            }
        })
        findViewById<TextView>(R.id.tvYHXY).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                context.startActivity(Intent(context,YHXYActivity::class.java))
            }
        })
        findViewById<TextView>(R.id.tvYSZC).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                context.startActivity(Intent(context,YSActivity::class.java))
            }
        })
    }

    interface OnClickListener {
        fun onClose()
        fun onCommit()
    }

    /**
     * This layout must contain tvCancel, tvCommit, tvYHXY and tvYSZC, since onCreate looks each
     * one up and uses it without a null check.
     */
    override fun getImplLayoutId(): Int {
        return R.layout.dialog_ysxy
    }

    override fun getMaxWidth(): Int {
        return 0
    }

}
