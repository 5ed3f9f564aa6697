/*
 * Shows an analytics web page for the current user in a WebView, with a close icon that finishes
 * the activity.
 */
package jp.ne.telronor.voice.ui.activity

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.ImageView

import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.config.ServerConfig
import jp.ne.telronor.voice.info.savedate.UserDetailInfo

class AnalyticsActivity: BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_analytics)

        var close: ImageView = findViewById(R.id.analytics_close)
        close.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                finish()
            }
        })

        var webView: WebView = findViewById(R.id.analytics_view)
        // The user id is appended with no separator, so an id of 42 loads ANALYTICS_API followed
        // directly by 42.
        webView.loadUrl(ServerConfig.ANALYTICS_API + UserDetailInfo.userId)

    }
}
