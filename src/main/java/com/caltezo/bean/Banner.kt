/*
 * Serializable data holder, so banners can travel inside an Intent or Bundle.
 */
package com.caltezo.bean

import java.io.Serializable

data class Banner(
    val name: String,
    val path: String,
    val display: String
): Serializable
