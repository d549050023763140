package com.caltezo.network.network

import com.caltezo.AppManager
import com.caltezo.BaseActivity
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Runs a request on the io threads and hands the answer to the callback on the main thread.
 * isShowLoading shows the current BaseActivity's loading popup first; isHintLoading closes it
 * when the answer arrives (a failure always closes it).
 */
class HttpUtils private constructor() {
    fun <T> method(observable: Observable<T>, callback: ResultCallBack<T>, isShowLoading: Boolean = true, isHintLoading: Boolean = true) {
        if (isShowLoading) (AppManager.getAppManager().currentActivity() as? BaseActivity)?.showLoading()
        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(HttpUtilsMethodCallback(isHintLoading, callback))
    }

    companion object {
        private val httpUtils = HttpUtils()
        fun initUtils(): HttpUtils = httpUtils
    }
}
