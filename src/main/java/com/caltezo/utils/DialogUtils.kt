/*
 * Builds and shows confirm-style popups through XPopup using one shared instance. Callers must
 * first run initDialog to set the context, then a builder overload to create a new DialogView.
 * They may then style its buttons, and finally call a showDialog overload to attach the buttons
 * and display it. The view stays held in the instance, so each builder call replaces the previous
 * one.
 */
package com.caltezo.utils

import android.content.Context
import android.view.Gravity
import com.blankj.utilcode.util.ToastUtils
import com.caltezo.view.DialogView
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.interfaces.OnCancelListener
import com.lxj.xpopup.interfaces.OnConfirmListener
import com.zhongding.commonlibrary.R

/**
 * 弹框工具  使用前请init  initDialog(Context)
 *
 */
class DialogUtils private constructor() {
    /**
     * Every builder overload sets this, and the styling and show methods read it; it is null until
     * the first builder call.
     */
    private var dialogView: DialogView? = null

    /**
     * 二次确认弹框
     * @param title 弹框标题
     * @param message 弹框内容
     */
    fun builder(title: String, message: String): DialogUtils {
        dialogView = DialogView(mContext, title, message)
        return dialogUtils!!
    }
    /**
     * A single string argument resolves here, while two strings pick the title overload above.
     */
    fun builder(message: String, gravity: Int = Gravity.CENTER): DialogUtils {
        dialogView = DialogView(mContext, "", message)
        return dialogUtils!!
    }

    /**
     * When no builder has run, both styling methods show a toast and return the instance early, so
     * the call chain keeps going.
     */
    fun btBackground(confirmBg:Int=R.color.white,cancelBg:Int=R.color.white):DialogUtils{
        if (dialogView==null){
            ToastUtils.showLong("请先调用 builder() ")
            return dialogUtils!!
        }
        dialogView?.confirmBG(confirmBg)
        dialogView?.cancelBG(cancelBg)

        return dialogUtils!!

    }
    fun btColor(confirmColor:String="#222222",cancelColor:String="#222222"):DialogUtils{
        if (dialogView==null){
            ToastUtils.showLong("请先调用 builder() ")
            return dialogUtils!!
        }
    dialogView?.cancelColor(cancelColor)
    dialogView?.confirmColor(confirmColor)
    return dialogUtils!!

    }
    /**
     * 说明性内容一条可包含跳转内容的item
     *
     */
    fun builder(message: String, jump: String, jumpListener: DialogView.OnJumpListener?): DialogUtils {
        dialogView = DialogView(mContext, "", message)
        dialogView?.jump(jump, jumpListener)
        return dialogUtils!!
    }

    /**
     * 说明性内容一条 点击空白处和回退会关闭此弹框内容
     * @param isHintClose 点击空白处取消弹框
     */
    fun builder(message: String, isHintClose: Boolean): DialogUtils {
        dialogView = DialogView(mContext, "", message)
        dialogView?.close(isHintClose)
        return dialogUtils!!
    }

    /**
     * 二次确认弹框
     * @param cancel 取消的字符串
     * @param cancelListener 取消监听
     * @param confirm  确定的字符串
     * @param confirmListener  确定监听
     */
    fun showDialog(cancel: String = "取消", cancelListener: OnCancelListener = OnCancelListener { },
                   confirm: String = "确定", confirmListener: OnConfirmListener = OnConfirmListener { }) {
        if (dialogView == null) {
            ToastUtils.showShort("请调用builder方法")
            return
        }
        dialogView?.cancel(cancel, cancelListener)
        dialogView?.confirm(confirm, confirmListener)
        // Touching outside and the back key are both disabled for this popup.
        XPopup.Builder(mContext).dismissOnTouchOutside(false).dismissOnBackPressed(
            false)
            .asCustom(dialogView)
            .show()
    }

    /**
     * 提示框
     * @param confirm 确定的字符串
     * @param confirmListener 确定监听
     * @param isHintCancel 点击空白处是否可以取消
     */
    fun showDialog(confirm: String = "确定",
                   confirmListener: OnConfirmListener = OnConfirmListener { },isHintCancel:Boolean=true) {
        if (dialogView == null) {
            ToastUtils.showShort("请调用builder方法")
            return
        }
        // The flag goes only to the view; the popup below is still built with outside-touch and
        // back dismissal turned off.
        dialogView?.isHintCancel(isHintCancel)
        dialogView?.confirm(confirm, confirmListener)
        XPopup.Builder(mContext).dismissOnTouchOutside(false).dismissOnBackPressed(false)
            .asCustom(dialogView)
            .show()
    }

    companion object {
        private var dialogUtils: DialogUtils? = null
        /**
         * Because this is lateinit, calling a builder before initDialog throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var mContext: Context
        /**
         * 初始化工具类
         */
        fun initDialog(mContext: Context): DialogUtils {
            // Every call replaces the context, so later dialogs use the most recent one, while the
            // instance itself is created only once.
            this.mContext = mContext
            if (dialogUtils == null) {
                dialogUtils = DialogUtils()
            }
            return dialogUtils!!
        }
    }

}
