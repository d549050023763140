package com.caltezo.network.network

/**
 * The server's answer envelope {code, msg, data}; code "200" means success. WeChat's OAuth answers
 * (access_token, openid, ...) are parsed into the same class.
 */
class HttpReslut<T>(
    val code: String,
    val msg: String,
    val data: T,
    val access_token: String,
    val openid: String,
    val unionid: String,
    val headimgurl: String,
    val nickname: String,
    val sex: String,
    val type: String
)
