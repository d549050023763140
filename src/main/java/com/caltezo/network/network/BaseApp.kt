package com.caltezo.network.network

import android.content.Context

/**
 * Holds the application context and the server base URL (ending in "/") that RetrofitUtils uses.
 * The JVM system property "app.server.url", when set, takes the place of the URL set here.
 */
class BaseApp private constructor() {
    private var context: Context? = null
    private var baseUrl = ""

    fun setAppContext(context: Context): BaseApp {
        this.context = context
        return this
    }

    fun setBase_url(url: String): BaseApp {
        baseUrl = url
        return this
    }

    fun getBase_url(): String = System.getProperty("app.server.url") ?: baseUrl

    companion object {
        private val baseApp = BaseApp()
        fun initBaseApp(): BaseApp = baseApp
    }
}
