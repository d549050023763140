/*
 * Data holder for an about screen, with contact fields and a logo.
 */
package com.caltezo.bean

data class About(
    var logo: String,
    var synopsis:String,
    val name: String,
    val telephone: String,
    val landline: String
)
