package com.caltezo.network.network

import retrofit2.HttpException

/**
 * A failed request: code is the HTTP status when the server answered with one, otherwise -1
 * (no connection, timeout, unreadable answer).
 */
class ApiException(e: Throwable) : Exception(e.message, e) {
    val code = (e as? HttpException)?.code() ?: -1

    override fun toString() = "ApiException(code=$code, ${cause?.javaClass?.simpleName}: $message)"
}
