/*
 * Prepares request payloads and parses JSON replies with Gson, using one shared instance that
 * initUtils creates on first call. POST maps get the stored role id added, and dataEncoder turns a
 * map into a UTF-8 JSON request body.
 */
package com.caltezo.network.network

import com.blankj.utilcode.util.SPUtils
import com.caltezo.utils.Klog
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.util.HashMap
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody

class DataUtils<T> private constructor() {
    /**
     * A null map is sent as an empty JSON object, {}. HTML escaping is off, so characters such as
     * < and & go out literally.
     */
    fun dataEncoder(map: HashMap<String, Any>?): RequestBody {
        var map = map
        val str: String
        if (null == map) {
            map = HashMap()
        }
        str = GsonBuilder()
                .disableHtmlEscaping()
                .create()
                .toJson(map)
        Klog.d("-----$str-------")
        val JSON = "application/json; charset=utf-8".toMediaTypeOrNull()

        return RequestBody.create(JSON, str)
    }

    fun dataGET(map: HashMap<String, Any>?): HashMap<String, Any> {

        return if (map == null) HashMap() else map;
    }

    fun dataPost(map: HashMap<String, Any>?): HashMap<String, Any> {
        var map = map
        if (null == map) {
            map = HashMap()
        }

        // When a map is passed, this writes into the caller's own map rather than a copy.
        map["role_id"] = SPUtils.getInstance().getString("userRoleId")
        Klog.d("请求数据 $map")
        return map
    }

    fun <T> jsonDecoders(json: String, clazz: Class<T>): T {

        return Gson().fromJson<T>(json, clazz)
    }

    fun <T> jsonDecoder(json: String, clazz: Class<T>): T {
        return Gson().fromJson(json, clazz)
    }

    companion object {
        private var dataUtils: DataUtils<*>? = null
        fun initUtils(): DataUtils<*> {
            if (dataUtils == null) {
                dataUtils = DataUtils<Any>()
            }
            return dataUtils!!
        }
    }
}
