package com.caltezo.bean

import java.io.Serializable

/**
 * 大屏佣金设备
 */
data class ChannelDevice(
        val agentid: String,
        val machinetype: String,
        val sbid: String,
        var id:String,
        var machineId:String,
        var equitmentName: String,
        var address: String,
        var equimentHospitalName: String,
        var name: String,
        var picture: String,
        var sort: String,
        var total: String
) : Serializable {
}
