/*
 * Wraps a single reassignable token string in a data class.
 */
package com.caltezo.bean

data class QNToken (var token:String)
