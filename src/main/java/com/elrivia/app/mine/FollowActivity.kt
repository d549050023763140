/*
 * Shows the signed-in user's followed doctors and lets them unfollow several at once. initView
 * sets up the title bar, builds the adapter over the shared mData list and starts the load, which
 * fills mData and switches between the list header and the empty view. The edit toggle shows
 * selection icons, row taps flip Doctor.isSelect and refresh the selected count, and the cancel
 * button passes the selected doctors to followStatus, which unfollows them one request at a time.
 * The adapter, both counters and the unfollow chain all read and change the same mData list.
 */
package com.elrivia.app.mine

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.ToastUtils
import com.caltezo.AppManager
import com.caltezo.BaseActivity
import com.caltezo.bean.Doctor
import com.caltezo.network.network.HttpReslut
import com.caltezo.network.network.HttpUtils
import com.caltezo.network.network.ResultCallBack
import com.caltezo.network.network.RetrofitUtils
import com.caltezo.network.recyclerview.MultiLayoutRecyclerAdapter
import com.caltezo.network.recyclerview.MultiLayoutViewHolder
import com.caltezo.utils.clickWithTrigger
import com.caltezo.view.BackTitleBarView
import com.caltezo.view.EmptyView
import com.elrivia.app.R

class FollowActivity : BaseActivity(){



    override fun layoutId(): Int {
        return R.layout.activity_follow
    }

    private lateinit var adapter: MultiLayoutRecyclerAdapter<Doctor>
    private var isEdit = false

    /**
     * The adapter receives this list by reference in initAdapter, so it is only changed in place
     * (clear, addAll, remove); assigning a new list would leave the adapter showing the old one.
     */
    private var mData = arrayListOf<Doctor>()

    override fun initView() {
        findViewById<BackTitleBarView>(R.id.btbv).run {
            setBgColor(R.color.white)
            setBarTitle("关注").backImg.clickWithTrigger {
                AppManager.getAppManager().finishActivity(this@FollowActivity)
            }
        }
        // The adapter is a lateinit field and the load callback calls notifyDataSetChanged on it,
        // so it is built before the request starts.
        initAdapter()

        initData()
    }

    override fun onClickListener() {
        super.onClickListener()

        findViewById<TextView>(R.id.tvStatus).clickWithTrigger {
           // Switching modes leaves every isSelect flag as it was, so earlier selections reappear
           // when edit mode is entered again; the full refresh rebinds each row to show or hide
           // its icon.
           isEdit = !isEdit
            if (isEdit){
                findViewById<TextView>(R.id.tvStatus).text = "完成"
                findViewById<LinearLayout>(R.id.llCancel).visibility = View.VISIBLE
            }else{
                findViewById<TextView>(R.id.tvStatus).text = "编辑"
                findViewById<LinearLayout>(R.id.llCancel).visibility = View.GONE
            }
            adapter.notifyDataSetChanged()
        }

        findViewById<TextView>(R.id.tvCancel).clickWithTrigger {
            // Copies the selected doctors into their own list; followStatus removes items from
            // this copy as it goes, while mData stays the displayed list.
            val mList = arrayListOf<Doctor>()
            for (item in mData){
                if (item.isSelect){
                    mList.add(item)
                }
            }
            // Stops before showLoading, so there is no loading indicator left to dismiss.
            if (mList.size == 0){
                ToastUtils.showShort("请选择")
                return@clickWithTrigger
            }
            showLoading()
            followStatus(mList)
        }
    }


    private fun initAdapter(){
        adapter = object :MultiLayoutRecyclerAdapter<Doctor>(R.layout.item_follow,this,mData){
            override fun onBindBodyView(holder: MultiLayoutViewHolder?, data: Doctor?, realPosition: Int) {

                // isEdit controls only the icon's visibility, and isSelect controls which image it
                // shows.
                val ivSelect = holder!!.getView(R.id.ivSelect) as ImageView
                if (isEdit){
                    ivSelect.visibility = View.VISIBLE
                }else{
                    ivSelect.visibility = View.GONE
                }
                if (data!!.isSelect){
                    ivSelect.setImageResource(R.mipmap.icon_blue_select_ok)
                }else{
                    ivSelect.setImageResource(R.mipmap.icon_blue_select_false)
                }

                holder.setImageUrl(R.id.civDoctor,data.doctorLogo,R.mipmap.icon_logo)
                holder.setViewText(R.id.tvName,data.realName)
                holder.setViewText(R.id.tvHospital,data.affiliatedHospital ?: "暂无医院")
                holder.setViewText(R.id.tvDepartment,data.department)
            }
        }

        findViewById<RecyclerView>(R.id.rvFollow).run {
            layoutManager = LinearLayoutManager(this@FollowActivity)
            adapter = this@FollowActivity.adapter
        }

        adapter.setmAdapterItemClickListener(object : MultiLayoutRecyclerAdapter.AdapterItemClickListener<Any>{
            override fun adapterItemClick(`object`: Any?, position: Int) {
                // Taps outside edit mode are ignored, and position indexes mData directly, so
                // adapter positions must match mData indices.
                if (isEdit){
                    mData[position].run {
                        isSelect = !isSelect
                    }
                    adapter.notifyDataSetChanged()
                    sumCancel()
                }

            }

        })
    }

    private fun initData(){
        val call = RetrofitUtils.getInstance().attentionToDoctors(SPUtils.getInstance().getString("userId"))
        HttpUtils.initUtils().method(call,object : ResultCallBack<HttpReslut<List<Doctor>>>(){
            override fun returnBody(result: HttpReslut<List<Doctor>>) {
                // Any code other than the string "200" only shows the server message and leaves
                // mData unchanged.
                if ("200" == result.code){
                    // A non-empty result replaces the list, so three doctors give "已关注3名". A null
                    // or empty result shows the empty view but does not clear mData.
                    if (result.data !=null && result.data!!.isNotEmpty()){
                        findViewById<LinearLayout>(R.id.llEdit).visibility = View.VISIBLE
                        findViewById<EmptyView>(R.id.vEmpty).visibility = View.GONE
                        mData.clear()
                        mData.addAll(result.data!!)
                        findViewById<TextView>(R.id.tvCount).text = "已关注${mData.size}名"
                        adapter.notifyDataSetChanged()
                    }else{
                        findViewById<EmptyView>(R.id.vEmpty).visibility = View.VISIBLE
                        findViewById<LinearLayout>(R.id.llEdit).visibility = View.GONE
                    }
                }else{
                    ToastUtils.showShort(result.msg)
                }
            }
        },true)

    }

    private fun sumCancel(){
        // Counts selected doctors still in mData, so doctors already unfollowed no longer count:
        // five selected and all removed gives "已选 0 名".
        var selectedCount = 0
        for (item in mData){
            if (item.isSelect){
                selectedCount++
            }
        }
        findViewById<TextView>(R.id.tvSelectCount).text = "已选 $selectedCount 名"
    }

    /**
     * 递归取消关注
     */

    private fun followStatus(mList : ArrayList<Doctor>){
        // Always takes the head of the list, which is non-empty because the cancel handler and the
        // recursive call both check its size first.
        val doctor = mList[0]
        val call = RetrofitUtils.getInstance().cancelConcerns( SPUtils.getInstance().getString("userId"),doctor.doctorId)
        HttpUtils.initUtils().method(call, object : ResultCallBack<HttpReslut<Any>>(){
            override fun returnBody(result: HttpReslut<Any>) {
                if ("200" == result.code){
                    // Each success removes the doctor from both lists and issues the next request
                    // from inside this callback, so requests run one after another. Selecting A, B
                    // and C sends three calls in that order, and the screen refreshes once, after
                    // C.
                    mList.remove(doctor)

                    mData.remove(doctor)
                    if (mList.size >0){
                        followStatus(mList)
                    }else{
                        dismissLoading()

                        // When every doctor has been unfollowed, the empty view replaces the list
                        // and both the edit and cancel bars are hidden.
                        if (mData.isEmpty()){
                            findViewById<EmptyView>(R.id.vEmpty).visibility = View.VISIBLE
                            findViewById<LinearLayout>(R.id.llEdit).visibility = View.GONE
                            findViewById<LinearLayout>(R.id.llCancel).visibility = View.GONE
                        }
                        findViewById<TextView>(R.id.tvCount).text = "已关注${mData.size}名"
                        sumCancel()
                        adapter.notifyDataSetChanged()
                    }

                }else{
                    // A failure ends the chain. Doctors removed before it stay gone, and the rest
                    // stay selected: if A succeeds and B fails, the list shows B and C still
                    // selected.
                    dismissLoading()
                    findViewById<TextView>(R.id.tvCount).text = "已关注${mData.size}名"
                    sumCancel()
                    adapter.notifyDataSetChanged()
                    ToastUtils.showShort(result.msg)
                }
            }

        }, false, false)
    }
}
