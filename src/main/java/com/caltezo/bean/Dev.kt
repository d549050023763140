/*
 * Serializable device record; isBine is its only mutable property.
 */
package com.caltezo.bean

import java.io.Serializable

data class Dev(
        val equipmentName: String,
        val mac: String,
        val id: String, var isBine: Boolean
) : Serializable
