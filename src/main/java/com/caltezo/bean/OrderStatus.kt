/*
 * Carries an order's ids, chat ids, start and end times and prepay id as strings; only type can be
 * reassigned.
 */
package com.caltezo.bean

data class OrderStatus(var type: String,
                       val  orderId:String,
                       val userIdIm:String,
                       val doctorIdIm:String,
                       val doctorImId:String,
                       val startTime:String,
                       val endTime:String,
                       val orderNo:String,
                       val prepayId:String
)
