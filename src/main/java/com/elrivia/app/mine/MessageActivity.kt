/*
 * Fetches the system message list from the server and shows it in a RecyclerView, where tapping a
 * row shows or hides that message's text. initView sets up the title bar's back button, then
 * builds the adapter over mData, then starts the request. The response callback refills mData and
 * tells the adapter to redraw.
 */
package com.elrivia.app.mine

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.blankj.utilcode.util.ToastUtils
import com.caltezo.AppManager
import com.caltezo.BaseActivity
import com.caltezo.bean.Message
import com.caltezo.network.network.HttpReslut
import com.caltezo.network.network.HttpUtils
import com.caltezo.network.network.ResultCallBack
import com.caltezo.network.network.RetrofitUtils
import com.caltezo.network.recyclerview.MultiLayoutRecyclerAdapter
import com.caltezo.network.recyclerview.MultiLayoutViewHolder
import com.caltezo.utils.clickWithTrigger
import com.elrivia.app.R
import kotlinx.android.synthetic.main.activity_message.*

class MessageActivity: BaseActivity() {

    // The adapter holds this same list, so new data is loaded by clearing and refilling it rather
    // than by assigning a new list.
    private var mData = ArrayList<Message>()
    // Assigned in initAdapter, which must run before initMsg's callback calls notifyDataSetChanged
    // on it.
    private lateinit var adapter: MultiLayoutRecyclerAdapter<Message>

    override fun layoutId(): Int {
        return R.layout.activity_message
    }

    override fun initView() {
        btbv.setBarTitle("消息通知").backImg.clickWithTrigger {
            AppManager.getAppManager().finishActivity(this)
        }
        // The order matters: initMsg's callback uses adapter, which does not exist until
        // initAdapter has run.
        initAdapter()
        initMsg()
    }

    private fun initAdapter() {
        adapter = object : MultiLayoutRecyclerAdapter<Message>(
            R.layout.item_message, this, mData
        ) {
            override fun onBindBodyView(
                holder: MultiLayoutViewHolder,
                data: Message,
                realPosition: Int
            ) {
                val tvContent = holder.getView<TextView>(R.id.tvContent)
                tvContent.text = "${data.updateInformation}"
                // Rows are recycled, so every bind sets the text back to VISIBLE; without this a
                // row collapsed earlier would show another message already collapsed.
                tvContent.visibility = View.VISIBLE
                holder.setViewText(R.id.tvTime, data.updateTime)
                // Tapping the row expands or collapses the message content
                holder.getView<LinearLayout>(R.id.llMsg).clickWithTrigger {
                    if (tvContent.visibility == View.VISIBLE){
                        tvContent.visibility = View.GONE
                    }else{
                        tvContent.visibility = View.VISIBLE
                    }
                }
            }
        }
        val layoutManager = LinearLayoutManager(this)
        rvMessage.layoutManager = layoutManager
        rvMessage.adapter = adapter
    }

    private fun initMsg(){
        HttpUtils.initUtils().method(
            RetrofitUtils.getInstance().systemMsg(),
            object : ResultCallBack<HttpReslut<List<Message>>>() {
                override fun returnBody(t: HttpReslut<List<Message>>) {
                    // The status code is compared as the string "200"; any other code shows the
                    // server's msg as a toast.
                    if (t.code == "200" ){
                        val list = t.data
                        // A null or empty list only shows the empty view; mData and the rows
                        // already on screen are left as they were.
                        if (list!= null && list.size > 0){
                            vEmpty.visibility = View.GONE
                            mData.clear()
                            mData.addAll(list)
                            adapter.notifyDataSetChanged()
                        }else{
                            vEmpty.visibility = View.VISIBLE
                        }
                    }else{
                        ToastUtils.showShort(t.msg)
                    }
                }
            })

    }
}
