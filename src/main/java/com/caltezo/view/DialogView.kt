/*
 * A centered XPopup dialog with an optional title, message, cancel, confirm, skip and close
 * controls. The setter methods only store values in fields; onCreate reads them once when the
 * popup builds its content. They take effect only if called before that, and later calls do not
 * change the shown views. Each button dismisses the dialog first and then calls its listener, if
 * one was set; the close icon only dismisses. Title and message are rendered as HTML, and an empty
 * one hides its view.
 */
package com.caltezo.view

import android.content.Context
import android.graphics.Color
import android.text.Html
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.caltezo.utils.clickWithTrigger
import com.lxj.xpopup.core.CenterPopupView
import com.lxj.xpopup.interfaces.OnCancelListener
import com.lxj.xpopup.interfaces.OnConfirmListener
import com.zhongding.commonlibrary.R

class DialogView : CenterPopupView {
    /**
     * Title and message are set only by the constructor; an empty string hides rlTitle or
     * tvMessage in onCreate.
     */
    private var title: String
    private var message: String
    private var isHintCancel = false
    private var confirmListener: OnConfirmListener? = null
    private var cancelListener: OnCancelListener? = null
    /**
     * Hex strings passed to Color.parseColor in onCreate, such as "#3295FD"; an empty string falls
     * back to #222222, and a malformed one makes parseColor throw IllegalArgumentException.
     */
    private var cancelColor = "#222222"
    private var confirmColor = "#3295FD"
    /**
     * Resource ids passed to setBackgroundResource, not color values.
     */
    private var cancelBG =   R.color.white
    private var confirmBG =   R.color.white

    private var jumpListener: OnJumpListener? = null
    private var jump = ""

    private var cancel = "取消"
    private var confirm = "确定"
    /**
     * Applied to tvMessage only when the message is non-empty.
     */
    private var gravity = Gravity.CENTER


    constructor(context: Context, title: String, message: String) : super(context) {
        this.title = title
        this.message = message
    }

    /**
     * The skip button stays hidden unless jump() receives non-empty text, which sets this to
     * false.
     */
    private var isHintJump = true
    /**
     * True by default, so the close icon is hidden unless close(false) is called.
     */
    private var isHintClose = true


    override fun getMaxWidth(): Int {
        return 0
    }

    override fun getImplLayoutId(): Int {
        return R.layout.dialog_view
    }


    override fun onCreate() {

        super.onCreate()
        val tvJump = findViewById<TextView>(R.id.tvJump)
        tvJump.text = jump
        if (title.isEmpty()) {
            findViewById<RelativeLayout>(R.id.rlTitle).visibility = View.GONE
        } else {
            findViewById<RelativeLayout>(R.id.rlTitle).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvTitle).text = Html.fromHtml(title)
        }
        if (message.isEmpty()) {
            findViewById<TextView>(R.id.tvMessage).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.tvMessage).gravity = gravity
            findViewById<TextView>(R.id.tvMessage).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvMessage).text = Html.fromHtml(message)
        }

        findViewById<TextView>(R.id.tvCancel).text = cancel
        findViewById<TextView>(R.id.tvConfirm).text = confirm
        // Hiding cancel also hides the vLine divider along with it.
        if (!isHintCancel) {
            findViewById<TextView>(R.id.tvCancel).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.tvCancel).visibility = View.GONE
            findViewById<View>(R.id.vLine).visibility = View.GONE
        }
        if (!isHintJump) {
            findViewById<TextView>(R.id.tvJump).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.tvJump).visibility = View.GONE
        }

        // The icon is set to INVISIBLE rather than GONE, so its space in the layout is kept while
        // it is hidden.
        if (isHintClose) {
            findViewById<ImageView>(R.id.ivClose).visibility = View.INVISIBLE
        } else {
            findViewById<ImageView>(R.id.ivClose).visibility = View.VISIBLE
        }
        if (cancelColor.isEmpty()) {
            findViewById<TextView>(R.id.tvCancel).setTextColor(Color.parseColor("#222222"))
        } else {
            findViewById<TextView>(R.id.tvCancel).setTextColor(Color.parseColor(cancelColor))
        }

        if (confirmColor.isEmpty()) {
            findViewById<TextView>(R.id.tvConfirm).setTextColor(Color.parseColor("#222222"))
        } else {
            findViewById<TextView>(R.id.tvConfirm).setTextColor(Color.parseColor(confirmColor))
        }
        findViewById<TextView>(R.id.tvCancel).setBackgroundResource(cancelBG)
        findViewById<TextView>(R.id.tvConfirm).setBackgroundResource(confirmBG)

        if (confirm != "") {
            findViewById<TextView>(R.id.tvConfirm).text = confirm
        }
        if (cancel != "") {
            findViewById<TextView>(R.id.tvCancel).text = cancel
        }
        // Dismissal is requested before the listener is called, for all three buttons below.
        findViewById<TextView>(R.id.tvCancel).clickWithTrigger {
            dismiss()
            cancelListener?.onCancel()

        }
        findViewById<TextView>(R.id.tvConfirm).clickWithTrigger {
            dismiss()
            confirmListener?.onConfirm()
        }
        tvJump.clickWithTrigger {
            dismiss()
            jumpListener?.jump()
        }
        findViewById<ImageView>(R.id.ivClose).clickWithTrigger {
            dismiss()
        }
    }


    /**
     * 是否隐藏取消按钮,默认显示取消按钮
     */
    fun isHintCancel(isHintCancel: Boolean) {
        this.isHintCancel = isHintCancel
    }

    fun cancelColor(color: String) {
        this.cancelColor = color
    }

    fun confirmBG(bg: Int) {
        this.confirmBG = bg
    }
    fun cancelBG(bg: Int) {
        this.cancelBG = bg
    }

    fun messageGravity(gravity: Int) {
        this.gravity = gravity
    }

    /**
     * cancel 取消文字
     * cancelListener 取消监听
     */
    fun cancel(cancel: String, cancelListener: OnCancelListener?) {
        this.cancel = cancel
        this.cancelListener = cancelListener
    }

    /**
     * cancel 取消文字
     * color 取消文字颜色
     * cancelListener 取消监听
     */
    fun cancel(cancel: String, color: String, cancelListener: OnCancelListener?) {
        // This overrides any color set earlier with cancelColor(); the last call made before
        // onCreate wins.
        this.cancel = cancel
        this.cancelColor = color
        this.cancelListener = cancelListener
    }

    fun confirmColor(color: String) {
        this.confirmColor = color
    }

    /**
     * confirm 确定文字
     * color 确定文字颜色
     * confirmListener 确定监听
     */
    fun confirm(confirm: String, color: String, confirmListener: OnConfirmListener?) {
        this.confirm = confirm
        this.confirmColor = color
        this.confirmListener = confirmListener
    }

    /**
     * confirm 确定文字
     * confirmListener 确定监听
     */
    fun confirm(confirm: String, confirmListener: OnConfirmListener?) {
        this.confirm = confirm
        this.confirmListener = confirmListener
    }

    /**
     * jump 跳过文字
     * jumpListener 跳过监听
     */
    fun jump(jump: String, jumpListener: OnJumpListener?) {
        this.jump = jump
        // Empty text hides the skip button; for example, jump("", l) stores l, but the button
        // stays GONE, so l is never reached.
        isHintJump = jump.isEmpty()
        this.jumpListener = jumpListener
    }

    /**
     * 是否隐藏close按钮,默认隐藏close按钮
     */
    fun close(isHintClose: Boolean = true) {
        // Called with no argument, it keeps the default true and hides the icon; pass false to
        // show it.
        this.isHintClose = isHintClose
    }

    /**
     * Callback run after the skip button dismisses the dialog.
     */
    interface OnJumpListener {
        fun jump()
    }


}
