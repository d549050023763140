package com.caltezo.network.network

/**
 * Receives a request's answer on the main thread (see HttpUtils.method).
 */
abstract class ResultCallBack<T> {
    abstract fun returnBody(t: T)
}
