/*
 * Shows the page at ServerConfig.WEBVIEW_LAW in a WebView under a toolbar whose back arrow closes
 * the activity. initView must run before initListen, because the listener is attached to the
 * toolbar that initView binds.
 */
package jp.ne.telronor.voice.ui.activity

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.widget.Toolbar

import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.config.ServerConfig

class LawActivity : BaseActivity() {
    private var myWebView: WebView? = null

    private var toolbar: Toolbar? = null

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_law)
        initView()
        initListen()
    }

    private fun initView() {
        toolbar = findViewById(R.id.law_toolbar) as Toolbar
        toolbar!!.setNavigationIcon(R.drawable.ic_btn_arrow_w)

        myWebView = findViewById(R.id.law) as WebView;
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        myWebView!!.webViewClient = WebViewClient()
        val webSettings = myWebView!!.settings
        // Turned on before loadUrl, so scripts on the loaded page run from the first load.
        webSettings.javaScriptEnabled = true

        myWebView!!.loadUrl(ServerConfig.WEBVIEW_LAW);

    }

    private fun initListen() {
        toolbar!!.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })
    }
}
