/*
 * Shows a row of selectable titles, each with an underline, inside a RecyclerView inflated into
 * this LinearLayout. initView inflates the layout and builds the adapter over mData, the one list
 * that initData and initHData refill in place. initData lays the titles out as a grid with one
 * column per title, and initHData lays them out as a horizontal scrolling list. Tapping a title
 * that is not selected clears every selection, marks that title, redraws the rows and passes its
 * titleId to the listener. Colors set through initColor only take effect the next time rows are
 * bound.
 */
package com.caltezo.view.titlebar

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.caltezo.network.recyclerview.MultiLayoutRecyclerAdapter
import com.caltezo.network.recyclerview.MultiLayoutViewHolder
import com.yalantis.ucrop.util.ScreenUtils
import com.zhongding.commonlibrary.R

class TitleBarSelectView : LinearLayout{
    constructor(context: Context):super(context){
        initView()
    }

    constructor(context: Context, attrs: AttributeSet?):super(context,attrs){
        initView()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int):super(context,attrs,defStyleAttr){
        initView()
    }
    private var isFirstLine=false
    /**
     * The adapter is attached before the inflated view is added, and removeAllViews leaves that
     * view as the only child.
     */
    private fun initView(){
       val view=View.inflate(context,R.layout.title_bar_select_view,null)
        rvTitleBar=view.findViewById(R.id.rvTitleBar)
        initAdapter()
        removeAllViews()
        addView(view)
    }

    private fun initAdapter() {
        // Starts with two columns until initData or initHData replaces the layout manager.
        rvTitleBar?.layoutManager = GridLayoutManager(context, 2)
        adapter = object : MultiLayoutRecyclerAdapter<TitleBar>(R.layout.item_title_bar_select_view, context, mData) {
            override fun onBindBodyView(helper: MultiLayoutViewHolder, item: TitleBar, realPosition: Int) {
                var vLine=helper.getView<View>(R.id.vLine)
                val layoutParams = vLine.layoutParams
                // Underline width follows the title length
                when(item.title.length){
                    2->layoutParams?.width=ScreenUtils.dip2px(context,40f)
                    3->layoutParams?.width=ScreenUtils.dip2px(context,50f)
                    4->layoutParams?.width=ScreenUtils.dip2px(context,60f)
                    5->layoutParams?.width=ScreenUtils.dip2px(context,70f)
                    6->layoutParams?.width=ScreenUtils.dip2px(context,80f)
                    else->layoutParams?.width=ScreenUtils.dip2px(context,100f)
                }
                vLine.layoutParams = layoutParams

                helper.setViewText(R.id.tvTitle,item.title)
                var tvTitle=helper.getView<TextView>(R.id.tvTitle)
                // In grid mode each cell gets the screen width divided by the title count, so
                // 1080px shared by 4 titles gives 270px each.
                if(isGridOrLinear){
                    // In grid mode every title gets an equal share of the screen width
                    var llTitle=helper.getView<LinearLayout>(R.id.llTitle)
                    var layoutParams= llTitle?.layoutParams
                    layoutParams?.width= getContext().resources.displayMetrics.widthPixels/mData.size
                    llTitle?.layoutParams = layoutParams
                }


                // Colors are parsed from the current strings on every bind, and Color.parseColor
                // throws IllegalArgumentException if a string passed to initColor cannot be
                // parsed.
                tvTitle?.isSelected=item.isSelect
                if(item.isSelect) {
                    vLine.setBackgroundColor(Color.parseColor(selectLineColor))
                    tvTitle?.setTextColor(Color.parseColor(selectTextColor))
                }else{
                    vLine.setBackgroundColor(Color.parseColor(defLineColor))
                    tvTitle?.setTextColor(Color.parseColor(defTextColor))
                }
            }
        }
        rvTitleBar?.adapter = adapter
        adapter?.setmAdapterItemClickListener(object : MultiLayoutRecyclerAdapter.AdapterItemClickListener<Any> {
            override fun adapterItemClick(any: Any?, pos: Int) {
                var titleBar=mData.get(pos)
                // Tapping the title that is already selected does nothing, so the listener only
                // fires when the selection changes.
                if(!titleBar.isSelect) {
                    for (item in mData) {
                        item.isSelect = false
                    }
                    titleBar.isSelect = true
                    adapter?.notifyDataSetChanged()
                    onSelectTitleListener?.onSelectTitle(titleBar.titleId,rvTitleBar!!)
                }
            }
        })

    }
    /**
     * No redraw happens here, so rows already on screen keep their old colors until the adapter is
     * next notified.
     */
    fun initColor(selectTextColor: String, defTextColor: String, selectLineColor: String, defLineColor: String) {
        this.selectTextColor = selectTextColor
        this.defTextColor = defTextColor
        this.selectLineColor = selectLineColor
        this.defLineColor = defLineColor
    }

    private var adapter: MultiLayoutRecyclerAdapter<TitleBar>? = null


    private var rvTitleBar: RecyclerView? = null
    private var onSelectTitleListener: OnSelectTitleListener?=null
    private var isGridOrLinear=true
    fun initData(data: List<TitleBar>) {
        isGridOrLinear=true
        // The grid has one column per title, so data must not be empty, because GridLayoutManager
        // rejects a span count below 1.
        rvTitleBar?.layoutManager = GridLayoutManager(context, data.size)
        mData.clear()
        mData.addAll(data)
        adapter?.notifyDataSetChanged()
    }

    fun initHData(data: List<TitleBar>) {
        // In list mode the cell width is left to the item layout, and the equal-share sizing in
        // onBindBodyView is skipped.
        isGridOrLinear=false
        val layoutManager = LinearLayoutManager(context)
        layoutManager.orientation = LinearLayoutManager.HORIZONTAL
        rvTitleBar?.layoutManager = layoutManager
        mData.clear()
        mData.addAll(data)
        adapter?.notifyDataSetChanged()
    }


    private val mData: MutableList<TitleBar> = ArrayList()
    private var selectTextColor = "#222222"

    private var defTextColor = "#666666"

    private var selectLineColor = "#017EFF"

    private var defLineColor = "#ffffff"

    fun childView():RecyclerView?{
        return rvTitleBar
    }
    /**
     * Selects the title at position without calling the listener, and position must be a valid
     * index into mData.
     */
    fun isFristItem(isFirstLine: Boolean, position: Int) {
        this.isFirstLine=isFirstLine
        for (item in mData) {
            item.isSelect = false
        }

        mData.get(position).isSelect = true
        adapter?.notifyDataSetChanged()
    }

    fun onSelectTitleListener(onSelectTitleListener:OnSelectTitleListener){
        this.onSelectTitleListener=onSelectTitleListener
    }
}
