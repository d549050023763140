/*
 * Holds one flat record mixing doctor profile, consultation order, earnings and chat conversation
 * fields in a single Serializable data class. Fees, amounts and counts are stored as strings; only
 * unRead is an Int and lastMessageTime a Long.
 */
package com.caltezo.bean

import android.graphics.Bitmap

import java.io.Serializable

/**
 * Generated equals and hashCode cover every constructor property, including vars such as isSelect
 * and unRead, so changing one alters equality and hash. Java serialization skips the transient
 * icon Bitmap.
 */
data class Doctor(
    val name: String,
    val doctorName: String,
    val incomeAmount: String,
    val avatar: String ,
    val job: String,
    val doctorConsultationfee: String,
    val department: String,
    val hospital: String,
    val hospitalName: String,
    var followType: String,
    val doctorId: String,
    val consultationRecord: String,
    val doctorintroduce: String,
    val viewsNumber:String,
    val benoticedNumber:String,
    val beconsultedNumber:String,
    val doctorParticulars:String,
    val doctorIntroduce:String,
    val doctorSpecialty:String,
    val doctorLogo:String,
    val realName:String,
    val affiliatedHospital:String,
    var isSelect:Boolean,
    var consultCode:String,
    val orderAmount:String,
    val amountToBeReleased:String,
    var type:String,
    var orderId:String,
    var userIdIm:String,
    var doctorIdIm:String,
    var startTime:String,
    var endTime:String,
    var userName:String,
    var userLogo:String,
    var unRead:Int,
    var conversationId:String,
    var id:String,
    var iconUrlList:List<Any>,
    var title:String,
    @Transient var icon:Bitmap,
    var isGroup:Boolean,
    var top:Boolean,
    var lastMessageTime:Long,
    var lastMessage:String,
): Serializable
