package com.caltezo.bean

/**
 * Every WeChat payment parameter is kept as a String; the class is not Serializable.
 */
data class OrderBean(
    val timeStamp:String,
    //订单号
    val orderNo:String,
    //appId
    val appId:String,
    //签名
    val sign:String,
    //商户号
    val partnerId:String,
    //微信返回的支付交易会话ID
    val prepayId:String,
    //随机字符串
    val nonceStr:String,
    //扩展字段
    val packageValue:String

)
