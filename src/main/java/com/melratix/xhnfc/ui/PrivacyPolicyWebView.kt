/*
 * Embeds a WebView in Compose that renders the privacy policy page bundled in the app assets.
 */
package com.melratix.xhnfc.ui

import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

private const val LOCAL_PRIVACY_POLICY_URL = "file:///android_asset/privacy.html"

@Composable
fun PrivacyPolicyWebView(modifier: Modifier = Modifier) {
    AndroidView(
        factory = { context ->
            WebView(context).apply {
                settings.javaScriptEnabled = false
                settings.domStorageEnabled = false
                settings.allowContentAccess = false
                settings.allowFileAccess = true
                settings.blockNetworkLoads = true
                // A plain WebViewClient keeps link navigation inside this view.
                webViewClient = WebViewClient()
                loadUrl(LOCAL_PRIVACY_POLICY_URL)
            }
        }, modifier = modifier
    )
}
