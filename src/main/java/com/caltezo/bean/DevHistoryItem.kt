/*
 * Holds one device detection history entry as immutable strings; Serializable so whole instances
 * can pass through Java object serialization.
 */
package com.caltezo.bean

import java.io.Serializable

data class DevHistoryItem(
    val date: String,
    val testResult: String, //正常 异常
    val detectionTime: String,
    val id: String,
    val farpathDownloadLink: String,
    val audiopathDowloadLink: String,
    val fhrPath: String,  //转换好后的fhr曲线数据
    val audioPath: String, //mp3文件下载地址
    val typeDetail: String //检测类型 判断宫缩还是胎停
) : Serializable
