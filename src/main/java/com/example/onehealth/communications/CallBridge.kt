/*
 * Exposes closeCall to WebView JavaScript, which runs the supplied close callback.
 */
package com.example.onehealth.communications

import android.webkit.JavascriptInterface

private class CallBridge(private val close: () -> Unit) {
    @JavascriptInterface
    fun closeCall() { close() }
}
