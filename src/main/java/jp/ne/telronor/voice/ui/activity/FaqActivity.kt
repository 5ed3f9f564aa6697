/*
 * Shows the FAQ page from ServerConfig.WEBVIEW_FAQ in a WebView, with a toolbar back button that
 * closes the screen.
 */
package jp.ne.telronor.voice.ui.activity

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.widget.Toolbar

import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.config.ServerConfig

class FaqActivity : BaseActivity() {

    private lateinit var toolbar: Toolbar
    private lateinit var myWebView:WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_faq)
        initView()
        initListen()
    }

    private fun initView() {
        toolbar = findViewById(R.id.faq_toolbar)
        toolbar.setNavigationIcon(R.drawable.ic_btn_arrow_w)
        myWebView = findViewById(R.id.faq)
        //webviewを使用
        myWebView.webViewClient = WebViewClient()
        val webSettings = myWebView.settings
        //javascript有効化
        webSettings.javaScriptEnabled = true
        //webviewに表示するurl
        myWebView.loadUrl(ServerConfig.WEBVIEW_FAQ)
    }

    private fun initListen() {
        toolbar.setNavigationOnClickListener {
            finish()
        }
    }
}
