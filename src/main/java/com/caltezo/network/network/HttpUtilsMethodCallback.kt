/*
 * Success handler for calls that share one response type. It can hide the current screen's loading
 * indicator, then hands the body to the given ResultCallBack.
 */
package com.caltezo.network.network

import android.app.Activity
import com.caltezo.AppManager
import com.caltezo.BaseActivity

/**
 * 当接口统一返回类型的时候可以使用次类在将数据返回  并关闭loading
 * @param isHintLoading   true 自动关闭loading
 * @param resultCallBack
 */
class HttpUtilsMethodCallback<T>(private val isHintLoading: Boolean, private val resultCallBack: ResultCallBack<T>) : RxResultCallback<T>() {
    protected override fun onSuccess(t: T) {
        super.onSuccess(t)
        if (isHintLoading) {
            val activity: Activity? = AppManager.getAppManager().currentActivity()
            // The current activity is cast to BaseActivity, so it must extend it.
            if (activity != null) {
                (activity as BaseActivity).dismissLoading()
            }
        }
        resultCallBack.returnBody(t)
    }
}
