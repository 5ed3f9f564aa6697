/*
 * Shows one news item. It reads a link and a title from the launching intent's newslink and
 * newstitle extras, shows the title, and loads the link in an in-app WebView with JavaScript
 * enabled. The toolbar's back arrow closes the screen.
 */
package jp.ne.telronor.voice.ui.activity

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.utils.LogUtils

class NewsDetailActivity : AppCompatActivity() {
    private var newsLink : String? = null
    private var newsTitle : String? = null
    private lateinit var myWebView : WebView
    private lateinit var toolbar: Toolbar
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_news_detail)
        initView()
        initListen()
    }

    private fun initView() {
        val intent = intent
        newsLink = intent.getStringExtra("newslink")
        newsTitle = intent.getStringExtra("newstitle")
        toolbar = findViewById(R.id.news_detail_toolbar)
        toolbar.setNavigationIcon(R.drawable.ic_btn_arrow_w)
        // Without a link, the title view and WebView are left untouched.
        if (newsLink != null) {
            LogUtils.i("ニュースのリンクは" + this.newsLink!!)
            val newsTitleView = findViewById<View>(R.id.news_detail_title) as TextView
            newsTitleView.text = newsTitle
            myWebView = findViewById(R.id.news_detail)
            // A plain WebViewClient keeps link navigation inside this WebView instead of handing
            // it to a browser.
            myWebView.webViewClient = WebViewClient()
            val webSettings = myWebView.settings
            webSettings.javaScriptEnabled = true
            myWebView.loadUrl(newsLink)
        }
    }

    private fun initListen() {
        toolbar.setNavigationOnClickListener { finish() }
    }
}
