/*
 * Shows year-month-day pickers from the bigkoo pickerview library through one shared instance that
 * initUtils returns. showStartDate allows dates from 1950 up to today, and showEndDate allows
 * today through 2100; both open on today. Each call builds a new picker into pvCustomLunar.
 * showEndDate passes the chosen day to an OnSelectItemListener as yyyy-MM-dd text and then closes
 * the picker.
 */
package com.caltezo.utils

import android.content.Context
import android.graphics.Color
import android.view.View
import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import com.bigkoo.pickerview.view.TimePickerView
import com.zhongding.commonlibrary.R
import java.util.Calendar
import java.util.Date

class TimePickerUtils private constructor() {
    /**
     * Receives the picked day as yyyy-MM-dd text, in the format StringUtils.getDate produces in
     * showEndDate.
     */
    interface OnSelectItemListener {
        fun onSelectItem(date: String)
    }

    /**
     * Each show call overwrites this. When a day is chosen, the end-date listener dismisses
     * whichever picker it then holds.
     */
    lateinit var pvCustomLunar: TimePickerView
    fun showStartDate(mContext: Context, title: String,
                      onSelectItemListener: OnSelectItemListener) {
        val selectedDate = Calendar.getInstance() //系统日期
        val startDate = Calendar.getInstance() //起始日期
        val endDate = Calendar.getInstance() //结束日期
        // Uses set(year, month, date), so the range starts on 1 January 1950. The
        // time of day stays as now.
        startDate[1950, Calendar.JANUARY] = 1
        // calendMonth is zero-based to match Calendar.set, so the range ends today. Passing the
        // one-based month property would push the end one month later.
        endDate.set(StringUtils.year, StringUtils.calendMonth, StringUtils.day)
        //时间选择器
        pvCustomLunar = TimePickerBuilder(mContext, StartDateTimeSelectListener(onSelectItemListener)//选中事件回调
            )
                .setDate(selectedDate)// 如果不设置的话，默认是系统时间
                .setRangDate(startDate, endDate)//起始终止年月日设定
                .setLayoutRes(R.layout.item_time_picker, StartDateLayoutListener(this, title))//自定义布局
                .setType(booleanArrayOf(true, true, true, false, false, false)) //分别对应年月日 时分秒，默认全部显示

                .isCenterLabel(false) //是否只显示中间选中项的label
                .setDividerColor(Color.parseColor("#f5f5f5"))//设置分割线的颜色

                .setItemVisibleCount(5)
                .setTextColorCenter(Color.parseColor("#2E80FD"))//设置选中项文字颜色

                .setLineSpacingMultiplier(2.5f)
                .build()
        // The builder chain above gives StartDateTimeSelectListener the caller's listener, and
        // gives StartDateLayoutListener this instance and the title for the item_time_picker
        // layout.
        pvCustomLunar.show()
    }

    fun showEndDate(mContext: Context, title: String,
                    onSelectItemListener: OnSelectItemListener) {
        val selectedDate = Calendar.getInstance() //系统日期
        val startDate = Calendar.getInstance() //起始日期
        val endDate = Calendar.getInstance() //结束日期
        // The range ends on 31 December 2100.
        endDate[2100, Calendar.DECEMBER] = 31
        // Because the range starts today, past days cannot be picked here.
        startDate.set(StringUtils.year, StringUtils.calendMonth, StringUtils.day)
        //时间选择器
        pvCustomLunar = TimePickerBuilder(mContext, object :OnTimeSelectListener{
                // The chosen Date is formatted as zero-padded yyyy-MM-dd text before it reaches
                // the listener, and then the picker is closed.
                override fun onTimeSelect(date: Date?, v: View?) {
                        //选中事件回调
                            onSelectItemListener.onSelectItem(StringUtils.getDate(date))
                            pvCustomLunar.dismiss()
                    }
            }
            )
                .setDate(selectedDate)// 如果不设置的话，默认是系统时间
                .setRangDate(startDate, endDate)//起始终止年月日设定
                .setLayoutRes(R.layout.item_time_picker, EndDateLayoutListener(this, title))//自定义布局
                .setType(booleanArrayOf(true, true, true, false, false, false)) //分别对应年月日 时分秒，默认全部显示
                .isCenterLabel(false) //是否只显示中间选中项的label
                .setDividerColor(Color.parseColor("#f5f5f5"))//设置分割线的颜色
                .setItemVisibleCount(5)
                .setTextColorCenter(Color.parseColor("#2E80FD"))//设置选中项文字颜色
                .setLineSpacingMultiplier(2.5f)
                .build()
        pvCustomLunar.show()
    }

    fun showCustomEndDate(mContext: Context,
                          startCal: Calendar,
                          endCal: Calendar,
                          onSelectItemListener: OnSelectItemListener) {
    }

    fun showSelectDate(mContext: Context,
                       onSelectItemListener: OnSelectItemListener) {
    }

    companion object {
        private var utils: TimePickerUtils? = null
        /**
         * The instance is created on the first call and reused afterwards, so all callers share
         * pvCustomLunar.
         */
        fun initUtils(): TimePickerUtils {
            if (utils == null) {
                utils = TimePickerUtils()
            }
            return utils!!
        }
    }
}
