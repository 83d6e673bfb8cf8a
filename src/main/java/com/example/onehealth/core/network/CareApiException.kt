package com.example.onehealth.core.network

import java.io.IOException

class CareApiException(val statusCode:Int,message:String):IllegalStateException(message)

/** A message for the member: the server's own error text, or a plain word when it cannot be reached. */
fun Throwable.userText(): String = when (this) {
    is IOException -> "Cannot reach the OneHealth server. Check your connection and try again."
    else -> message?.trim().orEmpty().ifBlank { "Something went wrong. Please try again." }
}
