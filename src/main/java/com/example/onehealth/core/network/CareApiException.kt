package com.example.onehealth.core.network

class CareApiException(val statusCode:Int,message:String):IllegalStateException(message)
