/*
 * Vertical LinearLayout that centres a single grey text line with fixed wording. The class offers
 * no way to change the text.
 */
package com.caltezo.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Empty-state placeholder shown in place of a list that has no rows.
 */
class EmptyView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {
    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        val text = TextView(context)
        text.text = "暂无数据"
        text.setTextColor(Color.parseColor("#999999"))
        addView(text)
    }
}
