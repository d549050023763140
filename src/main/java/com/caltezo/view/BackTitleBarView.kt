/*
 * A title bar that inflates view_back_title_bar into itself, pushes its parent_rl row below the
 * status bar, and lets callers set the title text, title color and background, or reach the back,
 * right-text and right-image views directly. Each constructor stores the context in mContext
 * before calling initView, because initView and the color setters resolve resources through it.
 * The color methods take color resource ids, which ContextCompat.getColor resolves, not ARGB
 * values.
 */
package com.caltezo.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.caltezo.utils.PhotoUtils
import com.zhongding.commonlibrary.R

import java.lang.ref.WeakReference

class BackTitleBarView : LinearLayout {
    private lateinit var back: ImageView
    private lateinit var parentRl: RelativeLayout
    private lateinit var ll: LinearLayout
    private lateinit var title: TextView
    private lateinit var right_icon: TextView
    private lateinit var ivRight: ImageView

    private lateinit var mContext: Context

    constructor(context: Context?) : super(context) {
        context?.apply {
            mContext = context
        }
        initView()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {

        context?.apply {
            mContext = context
        }
        initView()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        context?.apply {
            mContext = context
        }
        initView()
    }

    private fun initView() {
        // With attachToRoot true, the returned view is this bar itself, so the lookups below
        // search the inflated children.
        val view = LayoutInflater.from(mContext).inflate(R.layout.view_back_title_bar, this, true)

        parentRl = view.findViewById(R.id.parent_rl)
        ll = view.findViewById(R.id.ll)
        right_icon = view.findViewById(R.id.right_icon)
        ivRight = view.findViewById(R.id.ivRight)
        // The cast requires parent_rl's parent to give it params that extend MarginLayoutParams; a
        // top margin equal to the status bar height keeps the row from sitting under the status
        // bar.
        val lp = parentRl.layoutParams as ViewGroup.MarginLayoutParams
        lp.topMargin = PhotoUtils.getStatusBarHeight(WeakReference(mContext))
        parentRl.layoutParams = lp

        back = view.findViewById(R.id.back)
        title = view.findViewById(R.id.title)
        //set背景 默认 R.color.picture_color_transparent
        parentRl.setBackgroundColor(ContextCompat.getColor(mContext, R.color.picture_color_transparent))
    }

    //设置背景
    fun setBgColor(color: Int) {
        // Colors ll, not parentRl, so the transparent background that initView sets on parentRl
        // stays.
        ll.setBackgroundColor(ContextCompat.getColor(mContext,color));
    }

    fun getright_icon(): TextView {
        return right_icon
    }

    fun getIvRight(): ImageView {
        return ivRight
    }

    fun getparentRl(): RelativeLayout {
        return parentRl
    }

    val backImg: ImageView
        get() = back

    //跟设置标题
    fun setBarTitle(str: String): BackTitleBarView {
        title.text = str
        return this
    }

    //设置颜色
    fun setBarTitleColor(color: Int) {
        title.setTextColor(ContextCompat.getColor(mContext, color))
    }

}
