package com.galravex.pay.wechat

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import com.galravex.lib.base.view.BaseActivity

/**
 * WeChat H5 pay: loads the order's page (extra "URL") with the Referer header the server gives
 * (extra "referer"); the page's weixin:// link opens WeChat. Closing here brings the pay screen
 * back, which then asks for the order status.
 */
class WechatPayWebActivity : BaseActivity() {

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        setContentView(webView)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            // The String form: it is what API 21-23 call, and newer ones call it by default.
            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                if (url.startsWith("weixin://")) {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    finish()
                    return true
                }
                return false
            }
        }
        val headers = HashMap<String, String>()
        headers["Referer"] = intent.getStringExtra("referer") ?: ""
        webView.loadUrl(intent.getStringExtra("URL") ?: "", headers)
    }
}
