/*
 * Serializable version update record; every field, including the forced-update flag sout, is a
 * String.
 */
package com.caltezo.bean

import java.io.Serializable

data class Message(
    //版本号
    val versionNumber:String,
    //更新时间
    val updateTime:String,
    //更新内容
    val updateInformation:String,
    //更新的链接
    val versionLink:String,
    //是否强制更新
    val sout:String):Serializable
