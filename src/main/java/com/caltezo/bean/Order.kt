/*
 * Plain order record of type, date and paid amount, all held as Strings.
 */
package com.caltezo.bean

data class Order(
    val type:String,
    val date:String,
    //支付金额
    val money:String
)
