/*
 * Returns the backend address from secure preferences, replacing it with DEFAULT_URL when it is
 * blank, a listed earlier address, a trycloudflare.com host or the local USB address.
 */
package com.example.onehealth.core.network

import android.content.Context
import com.example.onehealth.core.security.SecureBackendPreferences

object ServerConfig {
 const val DEFAULT_URL = "https://care-backend.example"
 private const val OLD_TEST_URL = "https://old-tunnel.example"
 private const val PREVIOUS_TEST_URL = "https://previous-tunnel.example"
 private const val OLD_PUBLIC_SSLIP_URL = "https://legacy-public.example"
 const val PUBLIC_TEST = true
 const val LABEL = "OneHealth Cloud Server"

 fun url(context: Context): String {
  val prefs=SecureBackendPreferences.get(context)
  val saved=prefs.getString("url","").orEmpty().trimEnd('/')
  val old = saved == OLD_PUBLIC_SSLIP_URL || saved == OLD_TEST_URL || saved == PREVIOUS_TEST_URL ||
    (saved.startsWith("https://") && saved.endsWith(".trycloudflare.com") && saved != DEFAULT_URL) ||
    saved == "http://127.0.0.1:8787"
  if(saved.isBlank()||old){
   // commit writes synchronously and reports failure, so the default is returned only once it is
   // saved.
   val saved=prefs.edit().putString("url",DEFAULT_URL).commit()
   if(!saved) throw IllegalStateException("Could not save OneHealth server address.")
   return DEFAULT_URL
  }
  return saved.ifBlank { DEFAULT_URL }
 }
}
