/*
 * Builds the two web screens. One loads the configured site in a WebView set up from WebConfig.
 * The other shows a local HTML page whose custom-scheme links either view an outside URL or ask
 * for a retry. Both go through WebScreen, which places the WebView under the snackbar host of the
 * provided SideEffectsHolder.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.SnackbarHost
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import org.json.JSONObject

// The part of the web content's configuration that WebViewContent uses.
class WebConfig(val url: String, val zoom: Boolean, val cache: Boolean) {
    companion object {
        /**
         * Needs url plus a settings object holding boolean zoom and cache; a missing key or a
         * wrong type throws JSONException.
         */
        fun parse(json: String): WebConfig {
            val config = JSONObject(json)
            val settings = config.getJSONObject("settings")
            return WebConfig(config.getString("url"), settings.getBoolean("zoom"), settings.getBoolean("cache"))
        }
    }
}

// Bits 0 and 2 of i1 mean modifier and url were not passed; url defaults to the config's.
fun WebViewContent(modifier: Modifier?, config: WebConfig, url: String?, vp: Composer, i: Int, i1: Int) =
    invokeComposable(vp, i) {
        WebScreen(if (i1 and 1 != 0) Modifier else modifier!!, { context ->
            WebView(context).apply {
                settings.javaScriptEnabled = true
                settings.setSupportZoom(config.zoom)
                settings.builtInZoomControls = config.zoom
                settings.cacheMode = if (config.cache) WebSettings.LOAD_DEFAULT else WebSettings.LOAD_NO_CACHE
                // The factory runs only when the view is first made, so a later config or url does
                // not reload an existing WebView.
                loadUrl(if (i1 and 4 != 0) config.url else url!!)
            }
        })
    }

// Shows html; its open: link views url outside the app and its retry: link calls onRetry.
fun WebViewWithRetry(html: String, url: String, onRetry: () -> Unit, vp: Composer, i: Int) =
    invokeComposable(vp, i) {
        WebScreen(Modifier, { context ->
            WebView(context).apply { loadDataWithBaseURL(null, html, "text/html", "UTF-8", null) }
        }) { view ->
            view.webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView, link: String): Boolean {
                    when (Uri.parse(link).scheme) {
                        "open" -> view.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                        "retry" -> onRetry()
                    }
                    // Returning true stops the WebView from navigating for any link, so links with
                    // other schemes do nothing.
                    return true
                }
            }
        }
    }

// A full-size WebView with the root's snackbar over it.
@Composable
private fun WebScreen(modifier: Modifier, factory: (Context) -> WebView, update: (WebView) -> Unit = {}) {
    Box(modifier.fillMaxSize()) {
        // update runs after the factory and again on recomposition, and that is where
        // WebViewWithRetry attaches its client.
        AndroidView(factory, Modifier.fillMaxSize(), update)
        // Reading the holder fails with the local's error when no SideEffectsHolder is provided.
        SnackbarHost(LocalSideEffectsHolder.current.snackbarHostState, Modifier.align(Alignment.BottomCenter))
    }
}
