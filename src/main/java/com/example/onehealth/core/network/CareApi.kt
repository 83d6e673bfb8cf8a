/*
 * Validates a server address and sends one JSON request to it on the IO dispatcher, returning the
 * parsed reply. request re-checks the address with baseUrl on every call, so a bad address fails
 * before any connection opens. Replies outside 2xx, and bodies that are not JSON, become
 * CareApiException with the HTTP status.
 */
package com.example.onehealth.core.network

import com.example.onehealth.ui.CancellationReasonBroker
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object CareApi {
 fun baseUrl(raw:String): String {
  val input = raw.trim().trimEnd('/')
  val url = URI(input)
  require(url.host != null && url.userInfo == null && url.query == null && url.fragment == null && (url.path ?: "").isEmpty()) { "Enter a server address without a path" }
  require(url.scheme == "https" || (url.scheme == "http" && url.host == "")) { "Use HTTPS, or http://127.0.0.1:8787 for USB testing" }
  return url.toString()
 }

 suspend fun request(base:String, path:String, data:JSONObject?=null, token:String="", extraHeaders:Map<String,String> = emptyMap(), readTimeoutMs:Int=15000, timeoutMs:Int=readTimeoutMs): JSONObject = withContext(Dispatchers.IO) {
  // The broker prepares the outgoing payload for this path.
  val requestData = CancellationReasonBroker.prepare(path, data)
  val con=(URL("${baseUrl(base)}$path").openConnection() as HttpURLConnection)
  try {
   con.connectTimeout=10000
   // The timeout is clamped to between 1 and 120 seconds, so 500 becomes 1000 ms and 300000
   // becomes 120000 ms.
   con.readTimeout=timeoutMs.coerceIn(1000, 120000)
   // A 3xx reply is not followed; it goes down the error branch and ends as a CareApiException.
   con.instanceFollowRedirects=false
   con.useCaches=false
   // The method follows whether data was passed, not the broker's result.
   con.requestMethod=if(data==null)"GET"else"POST"
   con.setRequestProperty("Accept","application/json")
   con.setRequestProperty("Connection","close")
   con.setRequestProperty("User-Agent","OneHealth-Android/1.0")
   if(token.isNotBlank())con.setRequestProperty("Authorization","Bearer $token")
   extraHeaders.forEach { (name,value) -> if(name.isNotBlank() && value.isNotBlank()) con.setRequestProperty(name,value) }
   if(data!=null){
    val body=requestData.toString().toByteArray(Charsets.UTF_8)
    con.doOutput=true
    con.setRequestProperty("Content-Type","application/json; charset=utf-8")
    con.setFixedLengthStreamingMode(body.size)
    con.outputStream.use { it.write(body) }
   }
   // errorStream may be null, which gives empty text and so the invalid-response error.
   val stream=if(con.responseCode in 200..299)con.inputStream else con.errorStream
   val limit=4*1024*1024
   val text=stream?.bufferedReader()?.use { reader ->
    val out=StringBuilder()
    val chunk=CharArray(8192)
    while(true){
     val size=reader.read(chunk)
     if(size<0)break
     // The check runs before appending, which caps the text at 4194304 characters.
     if(out.length + size > limit)throw IllegalStateException("Server response is too large. Refine your request.")
     out.append(chunk,0,size)
    }
    out.toString()
   }.orEmpty()
   // The body is parsed before the status is checked so that an error reply's "error" field can
   // become the message.
   val payload = runCatching { JSONObject(text) }.getOrElse { throw CareApiException(con.responseCode,"Invalid server response. Check your backend address.") }
   if(con.responseCode !in 200..299) throw CareApiException(con.responseCode,payload.optString("error","Server returned ${con.responseCode}"))
   payload
  } finally {
   con.disconnect()
  }
 }
}
