/*
 * A WebView that tells its page about every non-empty size change by firing a window resize event.
 */
package com.example.onehealth.emergency

import android.content.Context
import android.webkit.WebView

internal class ResizeAwareWebView(context: Context) : WebView(context) {
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Zero sizes, such as before first layout, are skipped.
        if (w > 0 && h > 0) {
            post {
                evaluateJavascript("window.dispatchEvent(new Event('resize'));", null)
            }
        }
    }
}
