package com.caltezo.bean

import java.io.Serializable

/**
 * Describe：用户基本信息
 */
data class UserInfo (val nickName:String,
                    val avatar:String,
                    val phone:String,
                    val pregnantDoctor:String,//分配医生
                    val consumption:String,//消费
                    val consultationRecord:String,//问诊记录
                     val sex: String,
                     val birthday: String,
                     val preproductionTime: String//预产期
):Serializable
