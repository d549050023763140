/*
 * Holds a device's name, address and isBine flag as mutable properties.
 */
package com.elrivia.app.home

data class DevInfo(var devName:String,var devAddress:String,var isBine:Boolean)
