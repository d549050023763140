package com.caltezo.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Action sheet at the bottom of the screen: an optional title, one row per item and a cancel row.
 * It shows itself when created. Tapping an item closes the sheet and reports the item's index
 * minus one (the first item reports -1, the second 0), as the callers expect.
 * flag: whether a tap outside the sheet closes it.
 */
class BottomSlideDialog(
    context: Context, flag: Boolean, title: String?, items: Array<String>,
    private val listener: DialogOnitem
) : Dialog(context) {
    interface DialogOnitem {
        fun onItemClickListener(i: Int)
    }

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        val rowHeight = (50 * context.resources.displayMetrics.density).toInt()
        val root = LinearLayout(context)
        root.orientation = LinearLayout.VERTICAL
        root.setBackgroundColor(Color.parseColor("#f5f5f5"))
        fun addRow(text: String, color: String, topGap: Int, onClick: (() -> Unit)?) {
            val row = TextView(context)
            row.text = text
            row.gravity = Gravity.CENTER
            row.textSize = 16f
            row.setTextColor(Color.parseColor(color))
            row.setBackgroundColor(Color.WHITE)
            onClick?.let { row.setOnClickListener { it() } }
            val lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight)
            lp.topMargin = topGap
            root.addView(row, lp)
        }
        title?.let { addRow(it, "#999999", 0, null) }
        items.forEachIndexed { index, item ->
            addRow(item, "#222222", if (index == 0 && title == null) 0 else 1) {
                dismiss()
                listener.onItemClickListener(index - 1)
            }
        }
        addRow("取消", "#666666", rowHeight / 6) { dismiss() }
        setContentView(root)
        window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setGravity(Gravity.BOTTOM)
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        setCanceledOnTouchOutside(flag)
        show()
    }
}
