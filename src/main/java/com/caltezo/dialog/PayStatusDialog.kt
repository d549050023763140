/*
 * Shows a bottom popup reporting a payment result by comparing status with "1". That value gets
 * the success text, color and icon, and every other value, including "0" or anything unexpected,
 * gets the failure set. The return button's label follows the same choice and the button is made
 * visible five seconds after onCreate. Tapping it dismisses the popup and calls the listener's
 * onReturn only on success. The close icon is hidden but still wired to dismiss.
 */
package com.caltezo.dialog

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.caltezo.utils.clickWithTrigger
import com.lxj.xpopup.core.BottomPopupView
import com.zhongding.commonlibrary.R

class PayStatusDialog(
    mContext: Context,
    private var status: String,//1支付成功0支付失败
    private var onBindListener: OnBindListener
) :
    BottomPopupView(mContext) {
    override fun getImplLayoutId(): Int = R.layout.dialog_pay_view

    override fun onCreate() {
        super.onCreate()
        if ("1" == status) {
            findViewById<TextView>(R.id.tvPayStatus).setTextColor(Color.parseColor("#00A1FF"))
            findViewById<ImageView>(R.id.ivStatus).setImageResource(R.mipmap.icon_blue_select_ok)
            findViewById<TextView>(R.id.tvReturn).text="咨询"
            findViewById<TextView>(R.id.tvPayStatus).text = "支付成功"
        } else {
            findViewById<TextView>(R.id.tvPayStatus).setTextColor(Color.parseColor("#ff0000"))
            findViewById<ImageView>(R.id.ivStatus).setImageResource(R.mipmap.icon_grey_close)
            findViewById<TextView>(R.id.tvReturn).text="返回"
            findViewById<TextView>(R.id.tvPayStatus).text = "支付失败"
        }

        // Handler() binds to the thread running onCreate, so the reveal runs there 5000 ms later.
        Handler().postDelayed({ findViewById<TextView>(R.id.tvReturn).visibility = View.VISIBLE },5000L)

        findViewById<TextView>(R.id.tvReturn).clickWithTrigger {
            dismiss()
            // On failure the tap only dismisses; on success onReturn runs after dismiss().
            if ("1" == status){
                onBindListener.onReturn()
            }
        }

        // INVISIBLE keeps the icon's layout space, and the click handler below is still attached.
        findViewById<ImageView>(R.id.ivClose).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.ivClose).clickWithTrigger {
            dismiss()
        }
    }

    interface OnBindListener {
        fun onReturn()
    }
}
