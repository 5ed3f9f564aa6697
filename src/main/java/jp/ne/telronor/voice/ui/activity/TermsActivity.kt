/*
 * Shows the terms page from ServerConfig.WEBVIEW_TS in a JavaScript-enabled WebView under a
 * toolbar whose navigation button closes the screen. initView must run before initListen, because
 * initListen dereferences the toolbar that initView assigns.
 */
package jp.ne.telronor.voice.ui.activity

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.widget.Toolbar
import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.config.ServerConfig

class TermsActivity: BaseActivity() {

    private var toolbar: Toolbar? = null
    private var myWebView: WebView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_terms)
        initView()
        initListen()
    }

    private fun initView() {
        toolbar = findViewById(R.id.terms_toolbar)
        toolbar!!.setNavigationIcon(R.drawable.ic_btn_arrow_w)

        // 利用規約
        myWebView = findViewById(R.id.terms)
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an external browser.
        myWebView!!.webViewClient = WebViewClient()

        // JavaScriptを有効にする
        val webSettings = myWebView!!.settings
        webSettings.javaScriptEnabled = true

        // WebViewにURLを指定する
        myWebView!!.loadUrl(ServerConfig.WEBVIEW_TS)
    }

    private fun initListen() {
        toolbar!!.setNavigationOnClickListener {
            finish()
        }
    }
}
