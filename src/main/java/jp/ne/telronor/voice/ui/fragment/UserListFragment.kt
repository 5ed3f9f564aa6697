/*
 * Shows a paged list of users loaded from the server as JSON and adds each page to the list as the
 * user scrolls. onActivityCreated creates the adapter, binds the views and the click listener,
 * then starts the first fetch. Each GetUserList run builds the URL from the current page and then
 * increments it. It downloads in the background, stores the raw text in the companion
 * userListResult, and calls createUserListAdapter, which parses that text and appends the rows.
 * The adapter reports positions through callbackPos, which starts the next fetch near the bottom
 * unless isLoading is set. A failed page is never requested again, because page has already moved
 * on.
 */
package jp.ne.telronor.voice.ui.fragment

import android.app.Activity
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import android.widget.ProgressBar

import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.bigkoo.alertview.OnItemClickListener
import com.ligl.android.widget.iosdialog.IOSDialog

import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL

import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.adapter.UserListAdapter
import jp.ne.telronor.voice.config.ServerConfig
import jp.ne.telronor.voice.info.UserListInfo
import jp.ne.telronor.voice.info.savedate.UserDetailInfo
import jp.ne.telronor.voice.task.GoProfileTask
import jp.ne.telronor.voice.ui.activity.BlockMntUpActivity
import jp.ne.telronor.voice.utils.Flags
import jp.ne.telronor.voice.utils.Utils

import org.json.JSONException
import org.json.JSONObject

/**
 * Fragment of USERLIST about Voice Talk.
 */
class UserListFragment : Fragment(), SwipeRefreshLayout.OnRefreshListener, OnItemClickListener,
    UserListAdapter.Listener {


    //データ部
    private var page = 1 // top page come up
    private var isEnd = false // 終わりまでいったらtrue
    /**
     * Set to true only by callbackPos. It is cleared 100 ms after each fetch finishes, so only one
     * scroll-triggered load runs at a time.
     */
    internal var isLoading = false // 処理中ならtrue
    private var progressBar: ProgressBar? = null

    private var userList: ListView? = null // user list
    private var userListAdapter: UserListAdapter? = null // listadapter

    /**
     * {@inheritDoc}
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // UserListAdapter作成
        userListAdapter = UserListAdapter(context!!)
        // The adapter must exist before initView attaches it. initListen must run after initView
        // because it uses userList. Both look views up through the activity, so the activity's
        // layout must already contain them.
        initView() // 表示初期化
        initListen() // リスナー初期化
        // This first fetch does not set isLoading, so a scroll callback that arrives while it runs
        // can start a second fetch.
        reload() // データ取得
    }

    /**
     * {@inheritDoc}
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isLoading = false
    }

    /**
     * {@inheritDoc}
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

            // With a null parent, layout parameters on the layout's root element are not applied.
            return inflater.inflate(R.layout.fragment_user_list, null)

    }

    /**
     * データ再取得
     */
    private fun reload() {
        // Creates a new task on every call, because an AsyncTask instance can be executed only
        // once.
        GetUserList().execute()
    }

    /**
     * ListViewAdapterにセットするデータ生成
     *
     * @return ユーザー情報リスト
     */
    private fun createUserListInfos(): ArrayList<UserListInfo> {

        // Returns an empty list when there is no response, when the status is not success, or when
        // the JSON cannot be parsed.
        val uList = ArrayList<UserListInfo>()

        var status = 0
        var message: String?

        try {

            // RESULTをJSONObjectに変換(準備)
            if (userListResult == null) {
                // A null result means the download failed; onPostExecute has already shown the
                // error dialog for this.
                return uList
            }

            // RESULTをJSONObjectに変換
            val jsonObject = JSONObject(userListResult)

            // ステータスコードを取得
            status = jsonObject.getInt("status") //statusを取得

            // Only a success status produces rows. Every other status shows a dialog and returns
            // the empty list.
            if (status == Flags.Status.Success.value) { //100の場合は値取得

                // RESULTセクション取得
                val jsonResultArr = jsonObject.getJSONArray("result")

                val len = jsonResultArr.length()
                // ui情報インスタンス生成
                for (i in 0 until len) {
                    // Each getString/getBoolean throws JSONException if its key is missing. This
                    // ends the loop, and the rows already added are still returned.
                    var roomObj = jsonResultArr.getJSONObject(i)
                    val uListInfo = UserListInfo()

                    // ui情報セット
                    uListInfo.lastSenderImgUrl = roomObj.getString("profile_img")
                    uListInfo.imgType = roomObj.getString("icon_type")
                    uListInfo.lastSender = roomObj.getString("profile_name")
                    uListInfo.timeElapsed = roomObj.getString("last_login")
                    uListInfo.userId = roomObj.getString("user_id")
                    uListInfo.userType = roomObj.getString("user_type")
                    // org.json returns the text "null" for a JSON null, which maps to 0 here. For
                    // example, "null" becomes 0 and "12" becomes 12.
                    uListInfo.coinCnt = Integer.parseInt(if (roomObj.getString("coin_cnt") == "null") "0" else roomObj.getString("coin_cnt"))
                    uListInfo.isPurchased = roomObj.getBoolean("is_purchased")

                    // リストに格納
                    uList.add(uListInfo)
                }

            } else {
                // データ未取得/ブラックリスト/アップデート/メンテナンス/サーバーエラーの場合は
                // アラートダイアログを表示し，処理を中断する

                message = jsonObject.getString("message") //messageを取得

                // A blacklisted user is the only case that finishes the host activity before
                // opening BlockMntUpActivity in Block mode.
                if (status == Flags.Status.blacklist.value) { //ブラックリスト用アラートダイアログ

                    IOSDialog.Builder(activity)
                        .setTitle(R.string.AlertTitleBlanklist)
                        .setMessage(R.string.AlertMsgBlanklist)
                        .setPositiveButton(
                            R.string.server_alert_confirm
                        ) { dialog, which ->
                            activity!!.finish()
                            val intent = Intent(activity, BlockMntUpActivity::class.java)
                            intent.putExtra("mode", Flags.BlockMode.Block.value)
                            startActivity(intent)
                        }
                        .show()

                } else if (status == Flags.Status.maintenance.value) {//サーバーメンテナンス用アラートダイアログ

                    // For maintenance and update, the current activity stays open underneath the
                    // new BlockMntUpActivity.
                    IOSDialog.Builder(activity)
                        .setTitle(R.string.AlertTitleMaintain)
                        .setMessage(R.string.AlertMsgMaintain)
                        .setPositiveButton(
                            R.string.server_alert_confirm
                        ) { dialog, which ->
                            val intent = Intent(activity, BlockMntUpActivity::class.java)
                            intent.putExtra("mode", Flags.BlockMode.Maintain.value)
                            startActivity(intent)
                        }
                        .show()

                } else if (status == Flags.Status.app_update.value) {//アプリアップデートアラートダイアログ

                    IOSDialog.Builder(activity)
                        .setTitle(R.string.AlertTitleUpdate)
                        .setMessage(R.string.AlertMsgUpdate)
                        .setPositiveButton(
                            R.string.server_alert_confirm
                        ) { dialog, which ->
                            val intent = Intent(activity, BlockMntUpActivity::class.java)
                            intent.putExtra("mode", Flags.BlockMode.Update.value)
                            startActivity(intent)
                        }
                        .show()

                } else {//その他アラートダイアログ

                    // Any other status shows the server's own message text with a button that does
                    // nothing.
                    IOSDialog.Builder(activity)
                        .setTitle(R.string.app_name)
                        .setMessage(message)
                        .setPositiveButton(
                            R.string.server_alert_confirm
                        ) { dialog, which -> }
                        .show()

                }

            }
        } catch (e: JSONException) {
            // A parse error is only logged. The caller still receives whatever rows were built
            // before it.
            e.printStackTrace()
        }

        return uList
    }

    private fun createUserListAdapter() {
        // Appends and never clears, so successive pages build up in the list. An empty result
        // leaves the list unchanged.
        userListAdapter!!.addAll(createUserListInfos())
        userListAdapter!!.notifyDataSetChanged()
    }

    /**
     * Adapterからの呼び出し コールバック 一番下に来たら追加ロード
     * @param pos ユーザー選択位置
     */
    override fun callbackPos(pos: Int) {
        // Fires only for the last row. With 20 rows, pos 19 > 18 triggers a load but pos 18 does
        // not. With 0 rows, every position passes.
        if (!isLoading && pos > userListAdapter!!.count - 2) {
            // 読み込み中じゃなくて、一番下なら追加読み込み
            isLoading = true
            reload()
        }
    }

    /**
     * 各種表示初期化
     */
    private fun initView() {
        //表示リソース初期化
        progressBar = activity!!.findViewById(R.id.progress_bar)
        progressBar!!.bringToFront()
        progressBar!!.visibility = View.GONE

        // リスト内容初期化

        userList = activity!!.findViewById(R.id.user_list)

        // Adapter設定
        if (getActivity() != null) {
            // Registering this fragment as the adapter's listener is what routes callbackPos calls
            // here.
            userList!!.adapter = userListAdapter
            userListAdapter!!.setListener(this)
        }
    }

    /**
     * 各種リスナー初期化
     */
    private fun initListen() {

        // リスナー設定
        userList!!.onItemClickListener = AdapterView.OnItemClickListener { parent, view, pos, id ->
            when (view.id) {
                // Only clicks whose item view has the lastSenderImg id do anything; all other
                // views are ignored.
                R.id.lastSenderImg -> {
                    var targetInfo = view.getTag(R.id.lastSenderImg) as UserListInfo
                    // Reads the UserListInfo stored under the lastSenderImg tag key and passes its
                    // userType and userId to GoProfileTask. Both must be non-null or the !!
                    // throws.
                    val asyncTask = GoProfileTask(activity as Activity, targetInfo.userType!!, targetInfo.userId!!)
                    asyncTask.execute()
                }
                else -> {
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

    }

    /**
     * {@inheritDoc}
     */
    override fun onItemClick(o: Any, pos: Int) {

    }

    /**
     * {@inheritDoc}
     */
    override fun onRefresh() {

    }

    /**
     * USERLISTデータ取得AsyncTask
     */
    inner class GetUserList : AsyncTask<Void, Void, String>(), OnItemClickListener {

        // データ部
        internal var json_url: String? = null

        /**
         * {@inheritDoc}
         */
        override fun onPreExecute() {
            //jsonのurl
            json_url = ServerConfig.GET_USER_LIST +
                "id=" + UserDetailInfo.userId +
                "&page=" + this@UserListFragment.page +
                "&blockList=" + UserDetailInfo.blockList
            // リスト追加なので、ページ変更
            this@UserListFragment.page++
        }

        /**
         * {@inheritDoc}
         */
        override fun doInBackground(vararg params: Void): String? {
            var result: String? = null

            var url: URL? = null
            try {
                // json_url was built in onPreExecute, which runs on the UI thread before this
                // background step.
                url = URL(json_url)
                val con = url.openConnection()

                val httpCon = con as HttpURLConnection
                // For an HTTP error status, reading inputStream throws IOException, so result
                // stays null.
                val `is` = httpCon.inputStream

                //通信に成功した
                result = Utils.convertInputStreamToString(`is`)

                //閉じる
                httpCon.disconnect()

            } catch (e: MalformedURLException) {
                // A malformed URL leaves result null, and onPostExecute treats that as a server
                // error.
                e.printStackTrace()

            } catch (e: IOException) {
                e.printStackTrace()
            }

            return result
        }

        /**
         * {@inheritDoc}
         */
        override fun onProgressUpdate(vararg progress: Void) {
            super.onProgressUpdate(*progress)
        }

        /**
         * {@inheritDoc}
         */
        override fun onPostExecute(result: String?) {

            // Stored in the companion field because createUserListInfos reads the response from
            // there rather than taking a parameter.
            userListResult = result
            // データ取得
            if (userListResult == null) {
                // The error dialog does not stop processing. The adapter update below still runs
                // and simply adds no rows.
                IOSDialog.Builder(activity)
                    .setTitle(R.string.AlertTitleError)
                    .setMessage(R.string.AlertMsgError)
                    .setPositiveButton(
                        R.string.server_alert_confirm
                    ) { dialog, which -> }
                    .show()
            }//RESULTが空，及び通信がエラーの場合は，サーバーエラーアラートダイアログを表示．

            this@UserListFragment.createUserListAdapter() //取得したデータをListViewAdapterにセット
            // After this, the Handler clears isLoading only after a 100 ms delay. Scroll callbacks
            // that arrive just as the new rows appear therefore cannot start another load.
            progressBar!!.visibility = View.GONE

            // 処理終わり
            Handler().postDelayed(Runnable { this@UserListFragment.isLoading = false }, 100)
        }

        /**
         * {@inheritDoc}
         */
        override fun onItemClick(o: Any, pos: Int) {

        }
    }

    companion object {
        /**
         * Shared by every instance of this fragment. Each fetch overwrites it with the latest raw
         * response, or with null on failure.
         */
        var userListResult: String? = null // user list result
    }
}
