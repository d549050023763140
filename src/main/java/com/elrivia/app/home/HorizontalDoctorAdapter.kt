/*
 * Binds one Doctor to each row of a horizontal list on the home screen. It fills the avatar, name,
 * job, department, hospital and introduction, and styles a follow button from the doctor's follow
 * state. Tapping the row opens DoctorInfoActivity with the Doctor as an extra keyed by that
 * activity's class name. Tapping the follow button passes the same Doctor to the owning
 * HomeFragment's followStatus.
 */
package com.elrivia.app.home

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.widget.RelativeLayout
import android.widget.TextView

import com.caltezo.bean.Doctor
import com.caltezo.network.recyclerview.MultiLayoutRecyclerAdapter
import com.caltezo.network.recyclerview.MultiLayoutViewHolder
import com.caltezo.utils.clickWithTrigger
import com.elrivia.app.R

class HorizontalDoctorAdapter(
    private val fragment: HomeFragment,
    mLayoutId: Int,
    context: Context,
    mData: List<Doctor>
) : MultiLayoutRecyclerAdapter<Doctor>(mLayoutId, context, mData) {

    override fun onBindBodyView(holder: MultiLayoutViewHolder, data: Doctor, realPosition: Int) {
        // The logo mipmap is the fallback image for the avatar.
        holder.setImageUrl(R.id.ivDoctor, data.avatar, R.mipmap.icon_logo)
        holder.setViewText(R.id.tvDoctorName, data.name)
        holder.setViewText(R.id.tvJob, data.job)
        // A null department shows the placeholder "暂无" instead of empty text.
        holder.setViewText(R.id.tvDepartment, data.department ?: "暂无")
        holder.setViewText(R.id.tvHospital, data.hospital)
        val tvFollow = holder.getView(R.id.tvFollow) as TextView
        //判断是否关注  0没关注
        if ("0" == data.followType) {
            tvFollow.text = "+ 关注"

            tvFollow.setBackgroundResource(R.drawable.shape_follow_true)
            tvFollow.setTextColor(Color.parseColor("#ffffff"))

        } else {

            tvFollow.text = "已关注"
            tvFollow.setBackgroundResource(R.drawable.shape_follow_false)
            tvFollow.setTextColor(Color.parseColor("#D2D5D9"))

        }

        holder.setViewText(R.id.tvDes, data.doctorintroduce)

        val rlDoctor = holder.getView(R.id.rlDoctor) as RelativeLayout
        rlDoctor.clickWithTrigger {
            val intent = Intent(fragment.activity, DoctorInfoActivity::class.java)
            // The extra key is the activity's fully qualified class name, so DoctorInfoActivity
            // must read the Doctor back under that same key.
            intent.putExtra(DoctorInfoActivity::class.java.name, data)
            fragment.startActivity(intent)
        }

        (holder.getView(R.id.tvFollow) as TextView).clickWithTrigger {
            //关注/取消关注接口
            fragment.followStatus(data)
        }
    }

}
