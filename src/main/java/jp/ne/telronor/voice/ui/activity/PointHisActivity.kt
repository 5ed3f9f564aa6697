/*
 * Shows the point history of the user held in UserDetailInfo in a list filled from the server.
 * onCreate sets the layout, prepares the empty-state text and the close button, then calls
 * setUpPointList. That method attaches an empty adapter and starts a BaseAsyncTask. Its callback
 * turns each JSON entry into a PointHisInfo with formatted reason and expiry texts and hands the
 * whole batch to the adapter at once.
 */
package jp.ne.telronor.voice.ui.activity

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import java.text.SimpleDateFormat

import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.adapter.PointHisAdapter
import jp.ne.telronor.voice.config.ServerConfig
import jp.ne.telronor.voice.info.PointHisInfo
import jp.ne.telronor.voice.info.savedate.UserDetailInfo
import jp.ne.telronor.voice.task.BaseAsyncTask
import jp.ne.telronor.voice.utils.AlertUtil

import org.json.JSONException
import org.json.JSONObject

class PointHisActivity : BaseActivity() {
    /**
     * Assigned in setUpPointList before the task starts, so the callback can always reach it.
     */
    private lateinit var pointHisAdapter: PointHisAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_point_his)
        initView()

        setUpPointList()
    }

    private fun initView() {
        // The no_data text view starts hidden, with its message already set.
        val backBtn = findViewById<TextView>(R.id.no_data)
        backBtn.visibility = (View.GONE)
        backBtn.text = "履歴がありません。"
        val backClose = findViewById<ImageView>(R.id.close)
        backClose.setOnClickListener( object : View.OnClickListener {
            override fun onClick(p0: View?) {
                finish()
            }

        })
    }

    private fun setUpPointList() {
        pointHisAdapter = PointHisAdapter(this)
        val pointHisLists = findViewById<ListView>(R.id.point_his_list)
        pointHisLists.adapter = pointHisAdapter
        // The user id is appended to the query string as is, with no encoding.
        val url = ServerConfig.GET_POINT_HISTORY + "id=" + UserDetailInfo.userId
        val baseAsyncTask = BaseAsyncTask(this, url)
        baseAsyncTask.setOnCallBack(object : BaseAsyncTask.CallBackTask() {
            override fun CallBack(result: JSONObject?) {
                // Any JSONException, such as a missing "result" key or a missing field in one
                // entry, ends this block before addAll, so that response adds no rows at all.
                try {
                    if (null == result) {
                        // On a null result the user sees an alert, and the list keeps whatever it
                        // showed before.
                        AlertUtil.showAlert(applicationContext, "表示に失敗しました。", "通信状態をお確かめください。")
                    } else {
                        // Entries are collected first so the adapter receives them in one addAll
                        // call.
                        val array = ArrayList<PointHisInfo>()
                        val jsonArray = result.getJSONArray("result")
                        for (i in 0 until jsonArray.length()) {
                            val jsObj = jsonArray.getJSONObject(i)
                            var required = ""
                            // Known codes map to fixed labels, so "auth" shows the
                            // account-verification label. Any other code, such as "bonus", is
                            // shown unchanged.
                            when (jsObj.getString("required")) {
                                "cp" -> {
                                    required = "キャンペーン"
                                }

                                "present" -> {
                                    required = "運営からのプレゼント"
                                }

                                "auth" -> {
                                    required = "アカウント認証"
                                }

                                else -> {
                                    required = jsObj.getString("required")
                                }
                            }
                            val pointHisInfo = PointHisInfo().also {
                                it.isExpired = jsObj.getInt("is_expired")
                                it.createdAt = jsObj.getString("created_at")
                                // The point_reason resource is formatted with the label and the
                                // point count, so "cp" with point 100 yields the campaign label
                                // combined with 100.
                                it.required = getString(R.string.point_reason,required, jsObj.getInt("point"))
                                // The server sends times with seconds, and the display form drops
                                // them, so a time of 13:07:09 is shown as 13:07.
                                val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                                val convertedDateStr = SimpleDateFormat("yyyy年MM月dd日 HH:mm")
                                        .format(format.parse(jsObj.getString("expired_at")))
                                it.expiredAt = getString(R.string.point_expired, convertedDateStr)
                            }
                            array.add(pointHisInfo)

                        }
                        pointHisAdapter.addAll(array)
                    }
                } catch (je: JSONException) {
                }
            }
        })
        // The request runs asynchronously, and rows appear only when CallBack fires later.
        baseAsyncTask.execute()

    }
}
