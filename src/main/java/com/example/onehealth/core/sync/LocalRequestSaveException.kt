package com.example.onehealth.core.sync

/** The request could not be saved in the local queue; nothing was sent. */
class LocalRequestSaveException(cause: Exception) : Exception(cause.message ?: "Could not save the request on this device.", cause)
