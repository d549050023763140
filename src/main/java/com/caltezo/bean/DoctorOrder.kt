/*
 * Immutable record of doctor order income, amounts, payment status and times, all strings,
 * compared by value as data class.
 */
package com.caltezo.bean

data class DoctorOrder(
    val id: String,  //主键
    val userId: String,
    val incomeAmount: String, //当次收入
    val userType: String,
    val withdrawal: String,
    val loan: String,
    val consultationId: String,  //咨询id
    val addTime: String,
    val withdrawTime: String,
    val paymentStatus: String,  //支付状态
    val orderTime: String,
    val orderAmount: String  //本单流水
)
