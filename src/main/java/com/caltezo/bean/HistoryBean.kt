/*
 * Immutable record of an order id, userIdIm, doctorIdIm and start/end times.
 */
package com.caltezo.bean

data class HistoryBean(
    val type: String,
    val orderId: String,
    val userIdIm: String,
    val doctorIdIm: String,
    val startTime: String,
    val endTime: String
)
