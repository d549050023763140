package com.caltezo.utils

import android.view.View
import android.widget.TextView
import com.bigkoo.pickerview.listener.CustomListener
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import com.zhongding.commonlibrary.R
import java.util.Date

/** Hands the picked date on as "yyyy-MM-dd". */
class StartDateTimeSelectListener(private val listener: TimePickerUtils.OnSelectItemListener) :
    OnTimeSelectListener {
    override fun onTimeSelect(date: Date?, v: View?) {
        listener.onSelectItem(StringUtils.getDate(date))
    }
}

/**
 * Wires item_time_picker's title, confirm and cancel. Confirm reports the wheels' date through
 * the picker's select listener and closes the picker.
 */
open class StartDateLayoutListener(private val utils: TimePickerUtils, private val title: String) :
    CustomListener {
    override fun customLayout(v: View) {
        v.findViewById<TextView>(R.id.tvTitle)!!.text = title
        v.findViewById<View>(R.id.tvSubmit)!!.setOnClickListener {
            utils.pvCustomLunar.returnData()
            utils.pvCustomLunar.dismiss()
        }
        v.findViewById<View>(R.id.tvCancel)!!.setOnClickListener { utils.pvCustomLunar.dismiss() }
    }
}

/** Same layout wiring for the end-date picker. */
class EndDateLayoutListener(utils: TimePickerUtils, title: String) : StartDateLayoutListener(utils, title)
