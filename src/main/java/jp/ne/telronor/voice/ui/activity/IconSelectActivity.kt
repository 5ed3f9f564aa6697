/*
 * Shows a grid of default icons for the current user, lets the user pick one and saves the choice
 * on the server. GetIconTask builds the URL with the user id, downloads the list into getIconJson
 * and rebuilds the grid adapter, and reload() rebuilds it once more a second after onCreate.
 * createUserInfos turns the stored JSON into BackImgInfo items. A grid tap records the index in
 * the companion's selectorPosition; the save button posts that icon through IconUpdateTask,
 * returns its name to the caller with result code 999 and closes.
 */
package jp.ne.telronor.voice.ui.activity

import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView

import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL

import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.adapter.BackImgAdapter
import jp.ne.telronor.voice.config.ServerConfig
import jp.ne.telronor.voice.info.BackImgInfo
import jp.ne.telronor.voice.info.savedate.UserDetailInfo
import jp.ne.telronor.voice.task.IconUpdateTask
import jp.ne.telronor.voice.utils.Utils
import jp.ne.telronor.voice.utils.afterFinished

import org.json.JSONException
import org.json.JSONObject

class IconSelectActivity : BaseActivity() {

    private var backImgAdapter: BackImgAdapter? = null
    /**
     * Replaced with a new list on each parse, so items never pile up across rebuilds.
     */
    private var backImgInfos = ArrayList<BackImgInfo>()
    private var backImgInfo: BackImgInfo? = null
    private var imgName: String? = null
    private var json_url: String? = null
    /**
     * Stays null until GetIconTask finishes, and is null after a failed download; createUserInfos
     * then returns an empty list.
     */
    private var getIconJson: String? = null

    private var imgGallery: GridView? = null
    private var close: ImageView? = null
    private var sava: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_icon_select)
        // The fetch result is stored in getIconJson and the grid is rebuilt when it arrives, and in reload().
        GetIconTask().execute()
        iniView()
        initListen()
        reload()
    }

    private fun iniView() {
        imgGallery = findViewById(R.id.cast_icon_img_group)
        sava = findViewById(R.id.cast_icon_def_img_save)
        close = findViewById(R.id.cast_icon_def_img_close)
        backImgAdapter = BackImgAdapter(this)
        // Starts with an empty adapter so the grid is in place before any data arrives.
        imgGallery!!.setAdapter(backImgAdapter)
    }

    private fun reload() {
        // After 1000 ms, rebuilds from whatever getIconJson holds at that moment; if the download
        // is still running the grid stays empty until onPostExecute fills it.
        Handler().postDelayed({
            backImgAdapter = createUserAdapter()
            imgGallery!!.setAdapter(backImgAdapter)

        }, 1000)
    }

    private fun createUserInfos(): ArrayList<BackImgInfo> {
        backImgInfos = ArrayList<BackImgInfo>()
        if (getIconJson != null) {
            try {

                val obj = JSONObject(getIconJson!!)
                // Icons are listed only for status 100; other statuses give an empty grid.
                if (obj.getInt("status") == 100) {
                    val array = obj.getJSONArray("result")

                    for (i in 0 until array.length()) {

                        val result = array.getJSONObject(i)

                        imgName = result.getString("icon_name")

                        backImgInfo = BackImgInfo(imgName)

                        backImgInfos.add(backImgInfo as BackImgInfo)
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }

        return backImgInfos
    }

    private inner class GetIconTask : AsyncTask<Void, Void, String>() {
        /**
         * Returns the response body, or null when the URL is malformed or the connection fails.
         */
        protected override fun doInBackground(vararg voids: Void): String? {

            try {
                val url = URL(json_url!!)
                val urlConnection = url.openConnection() as HttpURLConnection
                val `in` = urlConnection.inputStream
                val result = Utils.convertInputStreamToString(`in`)

                urlConnection.disconnect()
                return result

            } catch (e: MalformedURLException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }

            return null
        }

        protected override fun onPreExecute() {

            // Runs on the main thread before doInBackground, so json_url is set by the time the
            // background thread reads it.
            json_url = ServerConfig.GET_DEF_ICON + "id=" + UserDetailInfo.userId
        }

        protected override fun onProgressUpdate(vararg values: Void) {
            super.onProgressUpdate(*values)
        }

        protected override fun onPostExecute(result: String?) {
            getIconJson = result
            // Each rebuild makes a new adapter, so any selection state held by the previous
            // adapter is dropped.
            backImgAdapter = createUserAdapter()
            imgGallery!!.setAdapter(backImgAdapter)
        }
    }

    private fun createUserAdapter(): BackImgAdapter {
        val backImgAdapter = BackImgAdapter(this)
        backImgAdapter.addAll(createUserInfos())
        return backImgAdapter
    }

    private fun initListen() {
        // A tap records the index both in the adapter and in the static selectorPosition, and only
        // then shows the save button.
        imgGallery!!.setOnItemClickListener { adapterView, view, i, l ->
            backImgAdapter!!.changeState(i)
            setSelectorPosition(i)
            sava!!.visibility = View.VISIBLE
        }

        close!!.setOnClickListener {
            finish()
        }
        sava!!.setOnClickListener {
            // Reads the shared static index, which starts at 0, so it names the item tapped last
            // on this screen or an index left over from earlier.
            val backImgInfo = backImgAdapter!!.getItem(IconSelectActivity.selectorPosition) as BackImgInfo
            val imgName = backImgInfo.imgName

            val info = HashMap<String, String>()
            info["id"] = UserDetailInfo.userId
            info["icon"] = imgName!!
            info["type"] = "1"

            val iconUpdateTask = IconUpdateTask(info)
            iconUpdateTask.execute(ServerConfig.UPDATE_ICON)

            // The flag is set only if the update has reported status 100. The check still runs
            // after finish().
            iconUpdateTask.afterFinished {
                if (IconUpdateTask.status == 100) {
                    CastRegisterActivity.isSetIconImg = true
                }
            }

            // The caller receives result code 999 with the chosen name under "imgname", without
            // waiting for the server update.
            val intent = Intent()
            intent.putExtra("imgname", imgName)
            setResult(999, intent)
            finish()
        }
    }

    fun setSelectorPosition(selectorPosition: Int) {
        IconSelectActivity.selectorPosition = selectorPosition
    }

    companion object {

        /**
         * Kept in the companion, so every instance shares it and it outlives the activity; only
         * setSelectorPosition writes it.
         */
        var selectorPosition = 0
            private set
    }
}
