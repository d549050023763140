package com.caltezo.bean

/**
 * Data holder whose fields are all mutable and non-null strings.
 */
data class ChannelBean(
    var name: String,
    var useType: String,
    var avatar: String,
    var icome: String,
    var myIcome: String
)
