/*
 * Fills two RecyclerViews from the server for the user id stored in SPUtils: a horizontal strip
 * from famousDoctor and a paged vertical list from doctorList. The adapters hold the fragment's
 * own ArrayLists, so every load changes those lists in place and then notifies the adapter.
 * Pull-to-refresh reloads both lists from page 1. Load-more raises page and appends the next page
 * to the vertical list. followStatus sends the follow or unfollow request and, on success, flips
 * followType on every copy of that doctor in both lists.
 */
package com.elrivia.app.home

import android.content.Intent
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.ToastUtils
import com.caltezo.BaseFragment
import com.caltezo.bean.Doctor
import com.caltezo.network.network.BaseApp
import com.caltezo.network.network.HttpReslut
import com.caltezo.network.network.HttpUtils
import com.caltezo.network.network.ResultCallBack
import com.caltezo.network.network.RetrofitUtils
import com.caltezo.utils.clickWithTrigger
import com.elrivia.app.R
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener

import io.reactivex.Observable

/**
 * 首页: the famous-doctor strip (HorizontalDoctorAdapter) and the doctor list
 * (VerticalDoctorAdapter), plus the entries to listening with a bound monitor and to the demo
 * recording.
 */
class HomeFragment : BaseFragment() {

    /**
     * Assigned in initView before the first request, because each response callback notifies these
     * adapters.
     */
    private lateinit var adapterH: HorizontalDoctorAdapter
    private lateinit var adapterV: VerticalDoctorAdapter
    /**
     * The adapters keep these same list objects, so the lists are only cleared and refilled, never
     * reassigned.
     */
    private var mHData: ArrayList<Doctor> = ArrayList()
    private var mVData: ArrayList<Doctor> = ArrayList()
    /**
     * 1-based page number for doctorList. It is read when the request is built and again when the
     * response arrives.
     */
    private var page = 1

    override fun getResourceId(): Int {
        return R.layout.fragment_home
    }

    override fun initView() {
        adapterH = HorizontalDoctorAdapter(this, R.layout.item_home_doctor_h, requireContext(), mHData)
        val layoutManager = LinearLayoutManager(activity)
        layoutManager.orientation = LinearLayoutManager.HORIZONTAL
        rootView.findViewById<RecyclerView>(R.id.rvDoctorH).layoutManager = layoutManager
        rootView.findViewById<RecyclerView>(R.id.rvDoctorH).adapter = adapterH
        adapterV = VerticalDoctorAdapter(this, R.layout.item_home_doctor_v, requireContext(), mVData)
        rootView.findViewById<RecyclerView>(R.id.rvDoctorV).layoutManager = LinearLayoutManager(activity)
        rootView.findViewById<RecyclerView>(R.id.rvDoctorV).adapter = adapterV
        initfamousDoctor()
        initDoctorList()
    }

    override fun onClickLintener() {
        super.onClickLintener()
        //听胎音: the bound devices, a nearby one opens the monitor
        rootView.findViewById<TextView>(R.id.tvListen).clickWithTrigger {
            startActivity(BindDevListActivity::class.java)
        }
        //胎音示例: PlaydemoActivity downloads both URLs (a null one throws) but plays its local example copy
        rootView.findViewById<TextView>(R.id.tvDemo).clickWithTrigger {
            // Copies the localAudio assets into the record directory on every tap, before the
            // activity starts.
            MonitorActivity.copyFilesFassets(requireContext(), "localAudio", MonitorActivity.getRecordDir().absolutePath)
            val intent = Intent(activity, PlaydemoActivity::class.java)
            intent.putExtra("mp3Url", BaseApp.initBaseApp().getBase_url() + "files/demo.mp3")
            intent.putExtra("jsonUrl", BaseApp.initBaseApp().getBase_url() + "files/demo_fhr.json")
            startActivity(intent)
        }
        rootView.findViewById<SmartRefreshLayout>(R.id.srl)
            .setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
                override fun onLoadMore(refreshLayout: RefreshLayout) {
                    // Raised before the request, so initDoctorList asks for the next page and its
                    // response appends rather than replaces.
                    page++
                    initDoctorList()
                    // The spinner stops after a fixed 2 s, whatever the request does.
                    refreshLayout.layout.postDelayed({ refreshLayout.finishLoadMore() }, 2000)
                }

                override fun onRefresh(refreshLayout: RefreshLayout) {
                    // Resetting to 1 makes the doctorList response clear mVData before adding.
                    page = 1
                    initfamousDoctor()
                    initDoctorList()
                    refreshLayout.layout.postDelayed({ refreshLayout.finishRefresh() }, 2000)
                }
            })
    }

    private fun initfamousDoctor() {
        val famousDoctor =
            RetrofitUtils.getInstance().famousDoctor(SPUtils.getInstance().getString("userId"))
        HttpUtils.initUtils().method(famousDoctor, object : ResultCallBack<HttpReslut<List<Doctor>>>() {
            override fun returnBody(listHttpReslut: HttpReslut<List<Doctor>>) {
                // The result code is compared as the string "200"; any other code shows the
                // server's msg.
                if ("200" == listHttpReslut.code) {
                    // A null or empty result leaves the strip showing its previous doctors.
                    if (listHttpReslut.data != null && listHttpReslut.data!!.isNotEmpty()) {
                        mHData.clear()
                        mHData.addAll(listHttpReslut.data!!)
                        adapterH.notifyDataSetChanged()
                    }
                } else {
                    ToastUtils.showShort(listHttpReslut.msg)
                }
            }
        }, false)
    }

    private fun initDoctorList() {
        // Asks for 10 doctors per page, with the page number sent as text.
        val doctorList = RetrofitUtils.getInstance().doctorList(
            SPUtils.getInstance().getString("userId"),
            "10",
            page.toString()
        )
        HttpUtils.initUtils().method(doctorList, object : ResultCallBack<HttpReslut<List<Doctor>>>() {
            override fun returnBody(listHttpReslut: HttpReslut<List<Doctor>>) {
                if ("200" == listHttpReslut.code) {
                    // An empty page changes nothing, and page keeps its raised value.
                    if (listHttpReslut.data != null && listHttpReslut.data!!.isNotEmpty()) {
                        // Page 1 replaces the list, later pages append.
                        if (page == 1) {
                            mVData.clear()
                        }
                        mVData.addAll(listHttpReslut.data!!)
                        adapterV.notifyDataSetChanged()
                    }
                } else {
                    ToastUtils.showShort(listHttpReslut.msg)
                }
            }
        }, true)
    }

    /**
     * Follows or unfollows the doctor of a row; the adapters show "+ 关注" only for followType
     * "0", so "0" sends concerns and anything else cancelConcerns.
     */
    fun followStatus(item: Doctor) {
        val observable: Observable<HttpReslut<Any>> = if ("0" == item.followType) {
            RetrofitUtils.getInstance()
                .concerns(SPUtils.getInstance().getString("userId"), item.doctorId)
        } else {
            RetrofitUtils.getInstance().cancelConcerns(
                SPUtils.getInstance().getString("userId"),
                item.doctorId
            )
        }
        // On success followType is flipped locally instead of reloading the lists.
        HttpUtils.initUtils().method(observable, object : ResultCallBack<HttpReslut<Any>>() {
            override fun returnBody(httpReslut: HttpReslut<Any>) {
                if ("200" == httpReslut.code) {
                    if ("0" == item.followType) {
                        item.followType = "1"
                        ToastUtils.showShort("关注成功")
                    } else {
                        item.followType = "0"
                        ToastUtils.showShort("取消关注")
                    }
                    // The same doctor may be in both lists as separate objects; both redraw.
                    for (d in mHData + mVData) {
                        // The local followType has already been flipped, so every matching copy
                        // gets the new value.
                        if (d.doctorId == item.doctorId) d.followType = item.followType
                    }
                    adapterH.notifyDataSetChanged()
                    adapterV.notifyDataSetChanged()
                } else {
                    ToastUtils.showShort(httpReslut.msg)
                }
            }
        })
    }
}
