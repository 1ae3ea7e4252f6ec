/*
 * Shows a full-screen WebView with a fixed panel page that keeps the screen on and hides the
 * system bars. Navigation stays within the panel's URL prefix. When the main page fails to load, a
 * waiting page is shown and the panel is reloaded every five seconds until it loads. Back is first
 * offered to the page's own puenteTvAtras handler, and the activity finishes unless that handler
 * returns true. A small object exposed to JavaScript as puenteTv reports the app version.
 */
package com.galvanor.puente

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.net.http.SslError
import android.window.OnBackInvokedDispatcher

class Tele : Activity() {

    private lateinit var web: WebView

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        actionBar?.hide()
        // mantener la pantalla encendida
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        web = WebView(this).apply {
            setBackgroundColor(Color.parseColor("#0D0F14"))
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.mediaPlaybackRequiresUserGesture = false
            // Only methods annotated @JavascriptInterface can be called from the page.
            addJavascriptInterface(Puente(), "puenteTv")
            webViewClient = object : WebViewClient() {
                // Returning true blocks the load, so links outside the panel prefix do nothing,
                // while links under it open in this WebView.
                override fun shouldOverrideUrlLoading(v: WebView, r: WebResourceRequest): Boolean =
                    !r.url.toString().startsWith("https://tienda.example/puente/")
                @Suppress("OVERRIDE_DEPRECATION")
                override fun onReceivedSslError(v: WebView, h: SslErrorHandler, e: SslError) = h.cancel()
                override fun onReceivedError(v: WebView, r: WebResourceRequest, e: WebResourceError) {
                    // Failures of subresources are ignored, and only a failed page load switches
                    // to the waiting page.
                    if (r.isForMainFrame) {
                        v.loadDataWithBaseURL(null, ESPERA, "text/html", "utf-8", null)
                        // Each failed reload calls this handler again, which repeats the
                        // five-second cycle until the network is back.
                        v.postDelayed({ v.loadUrl(PAGINA) }, 5000) // reintentar hasta que la red levante
                    }
                }
            }
        }
        setContentView(web)
        ocultarBarras()
        web.loadUrl(PAGINA)

        // On API 33 and later, back goes through OnBackInvokedDispatcher, and older versions use
        // onBackPressed below.
        if (Build.VERSION.SDK_INT >= 33) {
            onBackInvokedDispatcher.registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT) { atras() }
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Bars hidden with sticky immersive flags can reappear after focus loss, so they are
        // hidden again here.
        if (hasFocus) ocultarBarras()
    }

    private fun ocultarBarras() {
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
    }

    private fun atras() {
        // The result comes back JSON-encoded, so a true boolean arrives as the string "true". A
        // missing handler, false or null all finish the activity.
        web.evaluateJavascript("window.puenteTvAtras ? window.puenteTvAtras() : false") { r ->
            if (r != "true") finish()
        }
    }

    @Deprecated("Android 12 o anterior")
    override fun onBackPressed() = atras()

    override fun onDestroy() {
        // Releases the WebView's native resources before the activity goes away.
        web.destroy()
        super.onDestroy()
    }

    /** Puerta abierta al panel: qué versión corre. */
    private class Puente {
        @JavascriptInterface
        fun version(): String = BuildConfig.VERSION_NAME
    }

    companion object {
        const val PAGINA = "https://tienda.example/puente/tv.html"
        private const val ESPERA =
            "<body style='background:#0d0f14;color:#9ea3b0;font:5vh sans-serif;" +
            "display:flex;align-items:center;justify-content:center;height:90vh'>" +
            "Puente: esperando internet…</body>"
    }
}
