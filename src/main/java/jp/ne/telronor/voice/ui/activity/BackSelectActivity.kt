/*
 * Lets the user pick a background image from a server-supplied list and returns the chosen name to
 * the caller. On creation, GetBackImgTask fetches JSON for the current user off the main thread
 * while the list starts with an empty adapter. The JSON is kept in getBackJson, and
 * createUserAdapter turns it into a fresh CastBackImgAdapter each time it is called. Tapping a row
 * records the position in the shared selectorPosition and reveals the save button, which sends the
 * choice through BackImgUploadTask and finishes with the name in the result.
 */
package jp.ne.telronor.voice.ui.activity

import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL

import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.adapter.CastBackImgAdapter
import jp.ne.telronor.voice.config.ServerConfig
import jp.ne.telronor.voice.info.BackImgInfo
import jp.ne.telronor.voice.info.savedate.UserDetailInfo
import jp.ne.telronor.voice.task.BackImgUploadTask
import jp.ne.telronor.voice.utils.Utils

import org.json.JSONException
import org.json.JSONObject

class BackSelectActivity : BaseActivity() {
    private var imgGallery: ListView? = null

    private var backImgInfo: BackImgInfo? = null
    private var backImgInfos = ArrayList<BackImgInfo>()
    /**
     * 背景画像名
     */
    private var imgName: String? = null
    /**
     * 背景画像取得APIのJson文字列
     */
    private var getBackJson: String? = null
    /**
     * Jsonデータを取得するURL
     */
    private var jsonUrl: String? = null
    private var castBackImgAdapter: CastBackImgAdapter? = null
    private var sava: TextView? = null
    private var close: ImageView? = null

    /**
     * Fetches the background list. jsonUrl is built on the main thread before the request, and the
     * response string comes back to the main thread in onPostExecute.
     */
    private inner class GetBackImgTask : AsyncTask<Void?, Void?, String?>() {

        protected override fun onPreExecute() {
            val id = UserDetailInfo.userId
            // For example, with userId u1 the URL is GET_DEF_BACK followed by id=u1.
            jsonUrl = ServerConfig.GET_DEF_BACK + "id=" + id
            Log.i("背景画像取得URL", jsonUrl)
        }

        /**
         * Reads the whole response body as one string. A malformed URL or any I/O failure is
         * logged and yields null, which later produces an empty list.
         */
        protected override fun doInBackground(vararg voids: Void?): String? {
            try {
                val url = URL(jsonUrl)
                val conn = url.openConnection() as HttpURLConnection

                val inputStream = conn.inputStream
                // InputStreamを文字列に変換
                val str = Utils.convertInputStreamToString(inputStream)

                conn.disconnect()

                return str
            } catch (e: MalformedURLException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }

            return null
        }

        protected override fun onProgressUpdate(vararg values: Void?) {
            super.onProgressUpdate(*values)
        }

        /**
         * Runs on the main thread, so replacing the adapter here is allowed. A null result still
         * installs an adapter, just an empty one.
         */
        protected override fun onPostExecute(aVoid: String?) {
            getBackJson = aVoid

            if (getBackJson != null) {
                Log.i("背景画像取得JSON", getBackJson)
            }

            castBackImgAdapter = createUserAdapter()
            imgGallery!!.setAdapter(castBackImgAdapter)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_back_select)

        // The task stores its result in getBackJson and rebuilds the list when it arrives.
        // reload() also reads that value one second later.
        GetBackImgTask().execute()

        // The task started above cannot deliver before onCreate returns, because onPostExecute is
        // posted to this same main thread, so imgGallery is already bound when it runs.
        iniView()
        initListen()

        reload()
    }

    /**
     * Writes the companion field because its setter is private. The value therefore outlives this
     * instance and is what the save button reads.
     */
    fun setSelectorPosition(selectorPosition: Int) {
        BackSelectActivity.selectorPosition = selectorPosition
    }

    private fun iniView() {
        imgGallery = findViewById(R.id.cast_back_img_group)

        sava = findViewById(R.id.cast_back_def_img_save)
        close = findViewById(R.id.cast_back_def_img_close)

        castBackImgAdapter = CastBackImgAdapter(this)
        imgGallery!!.setAdapter(castBackImgAdapter)
    }

    private fun reload() {
        // Rebuilds the adapter once, 1000 ms later, on the main thread, from whatever JSON has
        // arrived by then. The task rebuilds it again when its response arrives.
        Handler().postDelayed(Runnable {
            castBackImgAdapter = createUserAdapter()
            imgGallery!!.setAdapter(castBackImgAdapter)
        }, 1000)
    }


    /**
     * Returns an empty list when no JSON has arrived, when status is not 100, or when parsing
     * fails; on a failure midway, entries added before it are kept. Example:
     * {"status":100,"result":[{"bg_name":"a"},{"bg_name":"b"}]} gives two BackImgInfo entries, a
     * then b.
     */
    private fun createUserInfos(): ArrayList<BackImgInfo> {
        // A new list on each call, so repeated rebuilds do not append duplicates.
        backImgInfos = ArrayList()
        if (getBackJson != null) {
            try {
                val jsonObj = JSONObject(getBackJson!!)
                val status = jsonObj.getInt("status")
                if (status == 100) {
                    val list = jsonObj.getJSONArray("result")
                    val ListSize = list.length()
                    for (i in 0..<ListSize) {
                        val userDetailInfo = list.getJSONObject(i)
                        imgName = userDetailInfo.getString("bg_name")
                        Log.i("bg_name名前", imgName)
                        backImgInfo = BackImgInfo(imgName!!)
                        backImgInfos.add(backImgInfo!!)
                    }
                }
            } catch (e: JSONException) { // JSONの解析に失敗した場合
                e.printStackTrace()
            }
        }
        return backImgInfos
    }

    /**
     * Always builds a new adapter, so callers must install it on imgGallery and keep it in the
     * field the click handlers use.
     */
    private fun createUserAdapter(): CastBackImgAdapter {
        val castBackImgAdapter = CastBackImgAdapter(this)
        castBackImgAdapter.addAll(createUserInfos())
        return castBackImgAdapter
    }

    private fun initListen() {
        // The position indexes the adapter currently in the castBackImgAdapter field, the same one
        // changeState and the save button read.
        imgGallery!!.setOnItemClickListener(AdapterView.OnItemClickListener { parent: AdapterView<*>?, view: View?, position: Int, id: Long ->
            castBackImgAdapter!!.changeState(position)
            setSelectorPosition(position)
            // The save button only becomes visible once a row has been tapped.
            sava!!.setVisibility(View.VISIBLE)
        })

        // Since BaseActivity swallows the back key, this close button and save are the ways out of
        // the screen.
        close!!.setOnClickListener(View.OnClickListener { view: View? ->
            finish()
        })

        sava!!.setOnClickListener(View.OnClickListener { view: View? ->
            //背景画像の保存
            var m = castBackImgAdapter?.getItem(selectorPosition)
            var imgname: String? = m?.imgName
            val map = HashMap<String?, String?>()
            map.put("id", UserDetailInfo.userId)
            map.put("bg", imgname)
            map.put("type", "1")
            BackImgUploadTask(map as Map<String, String>).execute(ServerConfig.UPDATE_BACK_IMG)
            // The result is set and the activity finishes straight away. Nothing here waits for
            // BackImgUploadTask to complete.
            //戻り値を用意
            val data = Intent()
            data.putExtra("imgname", imgname)
            Log.i("選択画像", imgname)
            // The caller receives the name under the imgname extra with result code 999.
            setResult(999, data)
            finish()
        })
    }

    companion object {
        /**
         * Shared across all instances of this activity and written only through
         * setSelectorPosition.
         */
        var selectorPosition: Int = 0
            private set
    }
}
