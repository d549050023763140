/*
 * Serializable record pairing a device's mac and name with its list of DevHistoryItem entries.
 */
package com.caltezo.bean

import java.io.Serializable

data class DevHistory(
        val mac: String,
        val equipmentName: String,
        var perproductionTime: String,
        var token: String,
        var id: String,
        val historyRecord: List<DevHistoryItem>
) : Serializable
