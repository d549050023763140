/*
 * Centered popup that edits either a name or a sex, depending on whether the title equals the
 * sex-edit label. In name mode a text field capped at 10 characters is shown, and confirm passes
 * the typed text but shows a toast on empty input. In sex mode a radio group is shown, and confirm
 * passes the current sex value. In both modes onConfirm receives a string and the popup then
 * dismisses.
 */
package com.caltezo.dialog

import android.content.Context
import android.text.InputFilter
import android.view.View
import com.blankj.utilcode.util.ToastUtils
import com.caltezo.utils.clickWithTrigger
import com.lxj.xpopup.core.CenterPopupView
import com.yalantis.ucrop.util.ScreenUtils
import com.zhongding.commonlibrary.R
import kotlinx.android.synthetic.main.dialog_edit_name_view.view.*

class EditNameView(context: Context, title: String, onConfirmListener: OnConfirmListener) :
    CenterPopupView(context) {
    // Starts as the male value, so confirming without touching the radio group reports that value.
    private var sex = "男"
    private var key: String = title
    private var onConfirmListener: OnConfirmListener = onConfirmListener
    private var toastMsg: String = ""
    override fun getImplLayoutId(): Int {
        return R.layout.dialog_edit_name_view
    }

    override fun onCreate() {
        super.onCreate()

        if ("修改性别" != key) {
            etUserName.visibility = View.VISIBLE
            rgSex.visibility = View.GONE
        } else {
            etUserName.visibility = View.GONE
            rgSex.visibility = View.VISIBLE
        }
        etUserName.hint = "请输入姓名"
        // Any title other than the sex label is replaced by the fixed name title.
        tvTitle.text = if ("修改性别" != key) "修改姓名" else key
        toastMsg = "请输入姓名"
        etUserName.filters = arrayOf(InputFilter.LengthFilter(10))
        ivClose.clickWithTrigger(500) {
            dismiss()
        }
        btConfirm.clickWithTrigger {
            if ("修改性别" != key) {
                val userName = etUserName.text.toString()
                if (userName.isEmpty()) {
                    ToastUtils.showShort(toastMsg)
                    return@clickWithTrigger
                }else{
                    onConfirmListener.onConfirm(userName)
                }
            }else{
                onConfirmListener.onConfirm(sex)
            }
            dismiss()
        }

        // Only the two known radio ids change sex. Any other id keeps the previous value.
        rgSex.setOnCheckedChangeListener { group, checkedId ->
            if (checkedId==R.id.rbM){
                sex="男"
            }else if (checkedId==R.id.rbF){
                sex="女"
            }
        }
    }

    // Lets the popup grow to the full screen width.
    override fun getMaxWidth(): Int {
        return ScreenUtils.getScreenWidth(context)
    }

    interface OnConfirmListener {
        fun onConfirm(userName: String)
    }
}
