/*
 * Shows a web page from ServerConfig.WEBVIEW_PP inside the app, under a toolbar whose navigation
 * icon closes the screen. initView must run before initListen, because initListen uses the toolbar
 * that initView assigns.
 */
package jp.ne.telronor.voice.ui.activity

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.widget.Toolbar

import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.config.ServerConfig

class PrivacyActivity : BaseActivity() {
    private var toolbar: Toolbar? = null
    private var myWebView: WebView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy)
        initView()
        initListen()
    }

    private fun initView() {
        toolbar = findViewById(R.id.privacy_toolbar)
        toolbar!!.setNavigationIcon(R.drawable.ic_btn_arrow_w)
        myWebView = findViewById(R.id.privacy)
        // Setting a WebViewClient keeps link navigation inside this WebView instead of handing it
        // to an external browser.
        myWebView!!.webViewClient = WebViewClient()
        val webSettings = myWebView!!.settings
        webSettings.javaScriptEnabled = true
        myWebView!!.loadUrl(ServerConfig.WEBVIEW_PP)
    }

    private fun initListen() {
        toolbar!!.setNavigationOnClickListener { finish() }
    }
}
