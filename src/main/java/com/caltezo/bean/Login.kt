package com.caltezo.bean

import java.io.Serializable

/**
 * Serializable; phone, userId, token and data can be reassigned, the rest cannot.
 */
data class Login(
    var phone:String,
    var userId:String,
    var token:String,
    var data:String,
    val type:String,//是否注册过 true 注册了  false 没注册
    val identity:String,//1会员2非会员
    val usersig:String,//腾讯access
    val agentId:String,
    val imCommunicationAccount:String
): Serializable
