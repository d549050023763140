/*
 * Uploads exactly two recording files to Qiniu cloud storage and then reports the recording's
 * details to the backend. qnToken fetches an upload token for the saved phone number and device
 * id. upFile then uploads the list one file at a time, starting the next upload from each
 * completion callback. upData posts a parameter map once the list is empty. The two file names are
 * kept in companion fields that qnToken sets and upData reads. Success ends in
 * onListener.onListener(), and a failed backend post offers a retry dialog.
 */
package com.elrivia.app

import android.os.Build
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.ToastUtils
import com.caltezo.AppManager
import com.caltezo.BaseActivity
import com.caltezo.bean.QNToken
import com.caltezo.network.network.HttpReslut
import com.caltezo.network.network.HttpUtils
import com.caltezo.network.network.ResultCallBack
import com.caltezo.network.network.RetrofitUtils
import com.caltezo.utils.DialogUtils
import com.caltezo.utils.Klog
import com.lxj.xpopup.interfaces.OnCancelListener
import com.lxj.xpopup.interfaces.OnConfirmListener
import com.qiniu.android.http.ResponseInfo
import com.qiniu.android.storage.UpCompletionHandler
import org.json.JSONObject
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

//上传文件
class FileUpdata private constructor(){

    companion object {
        /**
         * Holds only the file name, not a full path, and it is sent to the backend as the storage
         * key.
         */
        private var audioPath = ""
        private var fhrpath = ""

        //上传七牛云
        fun qnToken(
            activity: BaseActivity,
            userEquipmentId: String,
            files: ArrayList<File>,
            beginDate:String,
            fhr:String,
            timeLong: String,
            onListener: OnListener
        ) {
            // The call requires exactly two files, in order: index 0 is the audio and index 1 is
            // the heart-rate file.
            if (files.isNullOrEmpty() || files.size!=2){
                ToastUtils.showShort("上传你文件数量不足")
                return
            }
            audioPath = files[0].name
            fhrpath = files[1].name
            val observable = RetrofitUtils.getInstance().qnToekn(SPUtils.getInstance().getString("phone"),userEquipmentId)
            HttpUtils.initUtils().method(observable, object : ResultCallBack<HttpReslut<QNToken>>() {
                override fun returnBody(result: HttpReslut<QNToken>) {
                    // The code is compared as the string "200". A blank token shows the server
                    // message and stops the chain.
                    if (result.code=="200") {
                        val token = result.data.token ?: ""
                        if (token.isEmpty()) {
                            ToastUtils.showShort(result.msg.toString())
                        } else {
                            // The same list object is passed on, and upFile empties it as the
                            // uploads succeed.
                            upFile(activity,userEquipmentId,token,files,beginDate,fhr,timeLong,onListener)
                        }
                    }else{
                        ToastUtils.showShort(result.msg)
                    }
                }
            }, true, false)
        }

        //上传文件
        private fun upFile(
            activity: BaseActivity,
            userEquipmentId: String,
            token: String,
            files: ArrayList<File>,
            beginDate:String,
            fhr:String,
            timeLong: String,
            onListener: OnListener
        ) {
            if (files.isNullOrEmpty())return

            // Always uploads the head of the list, using its name as the key, so the stored key
            // matches the names saved in audioPath and fhrpath.
            val file = files[0]
            val key = file.name
            App.uploadManager.put(file, key, token, object : UpCompletionHandler {
                override fun complete(key: String?, info: ResponseInfo?, response: JSONObject?) { //res包含hash、key等信息，具体字段取决于上传策略的设置
                    if (info!!.isOK) {
                        // Removing the file changes the caller's list. With two files, the first
                        // callback removes file 0 and recurses for file 1, and the second callback
                        // leaves the list empty and calls upData.
                        files.remove(file)
                        if (files!=null && files.isNotEmpty()) {
                            upFile(activity, userEquipmentId, token, files, beginDate, fhr, timeLong, onListener)
                        }else{
                            activity.dismissLoading()
                            upData(activity, userEquipmentId, beginDate, fhr, timeLong, onListener)
                        }
                    } else {
                        // On failure the chain stops with no retry, and the files not yet uploaded
                        // stay in the list.
                        activity.dismissLoading()
                        ToastUtils.showShort("qiniu$key,\\r\\n $info,\\r\\n $response\"")
                        Klog.d("qiniuUpload Fail")
                    }
                    Klog.d("qiniu$key,\r\n $info,\r\n $response")
                }
            }, null)
        }

        //上传个人参数到后台
        private fun upData(
                activity: BaseActivity,
                userEquipmentId: String,
                beginDate:String,
                fhr:String,
                timeLong: String,
                onListener: OnListener
            ) {
            val map: HashMap<String, String> = HashMap()
            map["audioPath"] = audioPath   //音频路径
            map["beginDate"] = beginDate //开始录制时间
            map["deviceModel"] = ""//设备型号
            map["fhrpath"] = fhrpath//胎心路径
            map["phone"] = SPUtils.getInstance().getString("phone")
            map["phoneModel"] = Build.MODEL
            map["save"] = "0" //是否上传服务器
            // The time is the current epoch milliseconds minus one second, so a clock of 5000 ms
            // sends "4000".
            map["uploadTime"] = (System.currentTimeMillis() - 1000).toString()//上传检测时间
            map["source"] = "2" //2.医生APP
            map["userEquipmentId"] = userEquipmentId//关联患者手机编号
            // The pattern yields only year-month-day from the device clock and default time zone.
            map["preproductionTime"] = SimpleDateFormat("yyyy-MM-dd").format(Date()) //当前日期
            map["timeLong"] = timeLong//录制时长
            Klog.d("-------$map")
            val observable = RetrofitUtils.getInstance().fileUpload(map)
            HttpUtils.initUtils().method(observable, object : ResultCallBack<HttpReslut<Any>>() {
                override fun returnBody(result: HttpReslut<Any>) {
                    activity.dismissLoading()
                    if (result.code=="200") {
                        onListener.onListener()
                    }else{
                        DialogUtils.initDialog(activity).builder(""+result.msg)
                            .showDialog("取消", OnCancelListener {
                                // Cancelling closes the calling activity and drops the report.
                                AppManager.getAppManager().finishActivity(activity)
                            },"重新上传", OnConfirmListener {
                                // A retry resends only the metadata, since the files are already
                                // stored. The map is rebuilt, so uploadTime and the date are
                                // recomputed.
                                upData(activity, userEquipmentId, beginDate, fhr, timeLong, onListener)
                            })
                    }
                }
            }, false)
        }

        //接口监听
        interface OnListener{
            /**
             * Called only after the backend accepts the metadata with code "200".
             */
            fun onListener()
        }

    }
}
