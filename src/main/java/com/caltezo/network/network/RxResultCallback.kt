/*
 * Base callback that registers each request's Disposable with the current BaseActivity. On failure
 * it logs the error and hides that activity's loading indicator. Success does nothing here and is
 * left to subclasses.
 */
package com.caltezo.network.network

import android.app.Activity
import com.blankj.utilcode.util.LogUtils
import com.caltezo.AppManager
import com.caltezo.BaseActivity
import io.reactivex.disposables.Disposable

/**
 * 接口回调 需要一其他固定的返回类型
 *
 */
open class RxResultCallback<T> : RxSubscriber<T>() {
    protected override fun addDisposable(d: Disposable?) {
        val activity: Activity? = AppManager.getAppManager().currentActivity()
        if (activity != null) {
            (activity as BaseActivity).addRxApiManager(d)
        }
    }

    /**
     * Empty here; HttpUtilsMethodCallback overrides it and calls it through super.
     */
    protected override fun onSuccess(t: T) {}
    protected override fun onFail(e: ApiException?) {
        LogUtils.d(e?.toString())
        val activity: Activity? = AppManager.getAppManager().currentActivity()
        if (activity != null) {
            (activity as BaseActivity).dismissLoading()
        }
    }
}
