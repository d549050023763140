/*
 * Shows a centered popup announcing an update with the given version and content text. When
 * isUpdata is true the close button is GONE, so the popup offers no close button of its own.
 * Otherwise closing dismisses it and calls onDismiss. The caller drives the download display
 * through hintUpdata, which swaps the button row for the progress row, and showProgress.
 */
package com.caltezo.dialog

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.caltezo.utils.clickWithTrigger
import com.lxj.xpopup.core.CenterPopupView
import com.zhongding.commonlibrary.R

class UpdateDialog(
    mContext: Context,
    private var version: String,
    private var content: String,
    private var isUpdata: Boolean,
    private var onClickListener: OnClickListener
) : CenterPopupView(mContext) {

    override fun getImplLayoutId(): Int = R.layout.dialog_update

    override fun onCreate() {
        super.onCreate()
        findViewById<TextView>(R.id.tvVersion).text = version
        findViewById<TextView>(R.id.tvContent).text = content

        if (isUpdata) {
            findViewById<TextView>(R.id.tvClose).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.tvClose).visibility = View.VISIBLE
        }

        // The popup stays open after this tap, so hintUpdata and showProgress can still update it.
        findViewById<TextView>(R.id.tvUpdate).clickWithTrigger {
            onClickListener.onUpData()
        }

        findViewById<TextView>(R.id.tvClose).clickWithTrigger {
            dismiss()
            onClickListener.onDismiss()
        }
    }

    fun hintUpdata(){
        findViewById<LinearLayout>(R.id.llUpdata).visibility = View.GONE
        findViewById<LinearLayout>(R.id.llProgress).visibility = View.VISIBLE
    }

    /**
     * The value is not clamped: 42 sets the bar to 42 and the label to "42%", and the bar's max
     * decides how full it looks.
     */
    fun showProgress(progress: Int){
        findViewById<ProgressBar>(R.id.progressBar).progress = progress
        findViewById<TextView>(R.id.tvProgress).text = "$progress%"
    }

    interface OnClickListener {
        fun onDismiss()
        fun onUpData()
    }
}
