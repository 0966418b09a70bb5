/*
 * Exception for failed auth requests, optionally carrying an HTTP status code.
 */
package com.garlalin.agent.android.account

class AuthApiException(
    message: String,
    val statusCode: Int? = null,
) : IllegalStateException(message)
