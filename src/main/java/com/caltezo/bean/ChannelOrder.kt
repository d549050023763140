package com.caltezo.bean

/**
 * 佣金历史订单
 */
data class ChannelOrder(
        var incomeAmount:String,
        var type:String,//订单类型（1预约，2充值）
        var paymentStatus:String,//1已支付，2未支付
        var addTime:String,
        var userId:String,
        var withdrawTime:String//取现时间
)
