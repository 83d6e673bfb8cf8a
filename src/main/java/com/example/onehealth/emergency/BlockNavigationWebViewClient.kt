package com.example.onehealth.emergency

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

// Keeps the embedded map page from navigating anywhere else.
internal class BlockNavigationWebViewClient : WebViewClient() {
    /**
     * Returning true cancels every page-initiated navigation; loads started from code still
     * proceed.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean = true
}
