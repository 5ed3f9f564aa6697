/*
 * Shows a paged grid of cast users, either for one category or for a "more" listing, loaded as
 * JSON over HTTP. onCreate wires the views and the scroll listener, then reload starts
 * GetFellInfo. That task builds the URL from the intent extras and the current page, downloads the
 * body off the main thread and stores it in the companion json_string in onPostExecute.
 * createTagSearchGridViewAdapter then parses that body through createTagUserInfos and hands the
 * rows to the adapter. Scrolling to the last item raises page and repeats the fetch, gated by the
 * loading and previousTotal fields.
 */
package jp.ne.telronor.voice.ui.activity

import android.os.AsyncTask
import android.os.Bundle
import android.view.View
import android.widget.AbsListView
import android.widget.GridView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import com.bigkoo.alertview.AlertView
import com.bigkoo.alertview.OnItemClickListener

import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL

import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.config.ServerConfig
import jp.ne.telronor.voice.info.TopGridViewUserInfo
import jp.ne.telronor.voice.info.savedate.UserDetailInfo
import jp.ne.telronor.voice.task.GoProfileTask
import jp.ne.telronor.voice.ui.adapter.TopGridViewAdapter
import jp.ne.telronor.voice.utils.AlertUtil
import jp.ne.telronor.voice.utils.Flags
import jp.ne.telronor.voice.utils.LogUtils
import jp.ne.telronor.voice.utils.Utils

import org.json.JSONException
import org.json.JSONObject

class CatagoryActivity : BaseActivity(), OnItemClickListener, TopGridViewAdapter.ClickListener {

    private var tagGrid: GridView? = null
    private var tagSearchGridViewAdapter: TopGridViewAdapter? = null
    private val tagUserInfos = ArrayList<TopGridViewUserInfo>()
    private var pb: ProgressBar? = null
    private var title: String? = null

    /**
     * Category id sent as feel_id. It is read from the "feel" extra in initView and is used only
     * when isMore is false.
     */
    private var fellFlg = 0

    private var toolbar: Toolbar? = null
    private var toolbarTitle: TextView? = null
    /**
     * When true, GetFellInfo requests GET_TOP_MORE and leaves fellFlg out of the URL.
     */
    private var isMore = false

    private val displayCnt = 10//表示件数
    /**
     * Item count seen when the last load finished. A larger totalItemCount means new rows arrived,
     * which re-arms paging.
     */
    private var previousTotal = 0
    /**
     * Sent with every request. It starts at 1 and is only ever increased, by the scroll listener.
     */
    private var page = 1    //ページング

    // 読み込み処理中フラグ
    private var loading = true


    override fun onResume() {
        super.onResume()
    }

    override fun onDestroy() {
        // Stops the adapter's telephone icon work before teardown. It uses ?. because the field
        // stays null until initView runs.
        tagSearchGridViewAdapter?.stopTelIcon()
        super.onDestroy()
    }


    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_catagory)

        pb = findViewById(R.id.progress_bar) as ProgressBar
        tagGrid = findViewById(R.id.tag_grid_view) as GridView
        // setScrollListener and initView need tagGrid, initListen needs the toolbar found in
        // initView, and reload reads the extras set in initView, so this order must hold.
        setScrollListener()
        initView()
        initListen()
        //gridViewにTagUserInfoを渡す
        reload()
    }

    override fun callbackClick(id: String?) {
        // Opens the tapped user's profile as a cast user. A null id throws here.
        GoProfileTask(this, Flags.UserType.Cast.value, id!!).execute()
    }

    private fun initView() {
        tagSearchGridViewAdapter = TopGridViewAdapter(this)
        tagSearchGridViewAdapter!!.setListener(this)
        tagGrid!!.adapter = tagSearchGridViewAdapter
        toolbar = findViewById(R.id.menu_toolbar) as Toolbar
        toolbarTitle = findViewById(R.id.tag_title) as TextView
        // extras!! throws if the intent carries no extras at all. A missing key gives null, 0 or
        // false instead.
        title = intent.extras!!.getString("name")
        fellFlg = intent.extras!!.getInt("feel")
        isMore = intent.extras!!.getBoolean("isMore")
        toolbarTitle!!.text = title
        toolbar!!.setNavigationIcon(R.drawable.ic_btn_arrow_w)
    }

    private fun initListen() {
        toolbar!!.setNavigationOnClickListener { finish() }
    }


    private fun reload() {
        // Each call starts a fresh GetFellInfo for whatever page holds at that moment.
        GetFellInfo().execute()
    }

    //gridViewに表示するものをセットする
    private fun createTagSearchGridViewAdapter(): TopGridViewAdapter {
        // Fallback for when the field is null. Only initView attaches an adapter to tagGrid.
        if (tagSearchGridViewAdapter == null) {
            tagSearchGridViewAdapter = TopGridViewAdapter(this)
        }
        // Passes only the rows of the latest response, because tagUserInfos is cleared on every
        // parse.
        tagSearchGridViewAdapter!!.addAll(createTagUserInfos())
        return tagSearchGridViewAdapter as TopGridViewAdapter
    }

    //tagUserInfosにjsonからとったデータを代入する
    private fun createTagUserInfos(): ArrayList<TopGridViewUserInfo> {
        tagUserInfos.clear()
        try {
            // A null body means the fetch failed. The alert is shown and tagUserInfos is returned
            // empty.
            if (json_string == null) {
                // This alert's item clicks come back to onItemClick, which does nothing.
                AlertView("\u901a\u4fe1\u30a8\u30e9\u30fc", "\u904b\u55b6\u30c1\u30fc\u30e0\u306b\u554f\u3044\u5408\u308f\u305b\u304f\u3060\u3055\u3044\u3002", null, arrayOf("確認"), null, this, AlertView.Style.Alert, this).show()
            } else {
                val jsonObject = JSONObject(json_string!!)

                // Stored in the companion, so the last status is shared by every instance of this
                // activity.
                STATE_CODE = jsonObject.getInt("status")
                if (STATE_CODE == Flags.Status.Success.value) { //success
                    // The list holds only the rows of the current response.
                    tagUserInfos.clear()

                    val tagJsonArray = jsonObject.getJSONArray("result")
                    val tagLength = tagJsonArray.length()
                    // A missing key or wrong type throws JSONException and ends the loop. Rows
                    // added before that point stay in the list and are still returned.
                    for (i in 0 until tagLength) {
                        val tagObject = tagJsonArray.getJSONObject(i)
                        val list = TopGridViewUserInfo()
                        list.userId = tagObject.getString("id")
                        list.name = tagObject.getString("name")
                        list.onelinetext = tagObject.getString("oneline_text")
                        list.isOnline = tagObject.getString("login_flg")
                        list.tagOne = tagObject.getString("tag1")
                        list.tagTwo = tagObject.getString("tag2")
                        list.tagThree = tagObject.getString("tag3")
                        list.promColor = tagObject.getInt("prom_color")
                        list.promInfo = tagObject.getString("prom_info")
                        list.reviewCount = tagObject.getInt("review_count")
                        list.reviewPoint = tagObject.getDouble("review_point")
                        val pointFlg = tagObject.getString("point_flg")
                        list.pointFlg = pointFlg

                        // The image URL depends on icon_type: Default prefixes DEF_IMG_URL, Upload
                        // prefixes UPLOAD_IMG_LINK, and any other value keeps img_file as given.
                        // For example, Default with "a.png" gives DEF_IMG_URL + "a.png".
                        var attach = tagObject.getString("img_file")
                        val mine = tagObject.getString("icon_type")
                        if (mine == Flags.ImgType.Default.value) {
                           attach = ServerConfig.DEF_IMG_URL + attach
                        } else if (mine == Flags.ImgType.Upload.value){
                            attach = ServerConfig.UPLOAD_IMG_LINK + attach
                        }

                        list.url = attach
                        val customSound = tagObject.getString("voice")
                        // The voice file is always prefixed with CAST_SOUND_URL, even when the
                        // value is empty.
                        list.profileCustomerIntroVoiceFile = ServerConfig.CAST_SOUND_URL + customSound
                        tagUserInfos.add(list)
                    }
                } else {           //許されないエラー
                    // Any status other than Success is logged and shown in an alert, and the list
                    // is returned empty.
                    LogUtils.outd(TAG, "GetFellInfo-Api", "失敗", "" + STATE_CODE)
                    AlertUtil.showAlert(this, TAG + " | createTagUserInfos", "Api 失敗｜Status: " + STATE_CODE)
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return tagUserInfos
    }

    private fun setScrollListener() {
        tagGrid!!.setOnScrollListener(object : AbsListView.OnScrollListener {
            // loading starts true and is cleared once totalItemCount exceeds previousTotal, that
            // is, once a load has added rows. Example: page 1 adds 10 rows, so previousTotal
            // becomes 10. When the last visible position reaches 10, page becomes 2 and loading is
            // set again until the total grows past 10. If a load adds no rows, loading stays true
            // and no further page is requested.
            override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                val lastItem = firstVisibleItem + visibleItemCount
                if (loading && totalItemCount > previousTotal) {
                    loading = false
                    previousTotal = totalItemCount
                }
                if (lastItem == totalItemCount) {//リストビューの最後に到達した時点でloading以外
                    if (!loading) {
                        page += 1

                        //ローディングアニメーションを表示する
                        pb!!.visibility = View.VISIBLE
                        //再読み込み
                        reload()
                        // reload only starts the task, so this flag blocks repeat requests from
                        // later onScroll calls until new rows arrive.
                        loading = true
                    }
                }
            }

            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {

            }
        })
    }

    //jsonファイルを取得する
    private inner class GetFellInfo : AsyncTask<Void, Void, String>() {

        /**
         * Built in onPreExecute on the main thread, so page and the flags are read there rather
         * than in the background.
         */
        internal var json_url: String = ""

        override fun onPreExecute() {
            // Example: with isMore false, fellFlg 3 and page 2, the URL is GET_CATEGORY + "id=" +
            // userId + "&feel_id=3&page=2".
            if (isMore) {
                json_url = ServerConfig.GET_TOP_MORE + "id=" + UserDetailInfo.userId + "&page=" + page.toString()
            } else {
                json_url = ServerConfig.GET_CATEGORY + "id=" + UserDetailInfo.userId + "&feel_id=" +
                        fellFlg + "&page=" + page.toString()
            }
            LogUtils.outd(TAG, "GetFellInfo-Api", "url", "" + json_url)
        }

        override fun onProgressUpdate(vararg values: Void) {
            super.onProgressUpdate(*values)
        }

        /**
         * Returns the whole response body, or null when the URL is malformed or the connection or
         * read fails. A null body later leads to the error alert.
         */
        override fun doInBackground(vararg voids: Void): String? {
            try {
                val url = URL(json_url)
                val connection = url.openConnection() as HttpURLConnection
                val inputStream = connection.inputStream
                val json = Utils.convertInputStreamToString(inputStream)
                connection.disconnect()
                return json
            } catch (e: MalformedURLException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            return null
        }

        override fun onPostExecute(result: String?) {

            // Written to the companion before parsing, because createTagUserInfos reads the body
            // only from there.
            json_string = result
            this@CatagoryActivity.tagSearchGridViewAdapter = createTagSearchGridViewAdapter()
            // Hides the indicator that the scroll listener shows before each next page.
            pb!!.visibility = View.INVISIBLE
        }
    }

    companion object {
        /**
         * Companion fields are shared by every instance of this activity.
         */
        var STATE_CODE: Int = 0
        var json_string: String? = null
        var TAG = "CatagoryActivity"
    }

    /**
     * Click callback of the error AlertView. No action is taken.
     */
    override fun onItemClick(o: Any, position: Int) {

    }

    override fun onPointerCaptureChanged(hasCapture: Boolean) {}

}
