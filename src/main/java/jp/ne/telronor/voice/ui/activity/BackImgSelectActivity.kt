/*
 * Lets the user pick one of five background images from a grid and returns the chosen image's name
 * to the calling activity. Tapping a cell updates the adapter's state and records the position in
 * the companion selectorPosition. The select button reads that position back, puts the image name
 * in the "imgpath" extra and finishes with result code 999.
 */
package jp.ne.telronor.voice.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.GridView

import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.adapter.BackImgAdapter
import jp.ne.telronor.voice.config.ServerConfig
import jp.ne.telronor.voice.info.BackImgInfo

class BackImgSelectActivity: BaseActivity() {
    private lateinit var imgGallery: GridView
    private lateinit var backImgAdapter: BackImgAdapter
    private lateinit var backImgSelect: Button
    var imgPath: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_back_img_select)
        initView()
        initListen()
    }

    private fun initView() {
        imgGallery = findViewById(R.id.back_img_group)
        backImgSelect = findViewById(R.id.back_img_select)
        backImgAdapter = BackImgAdapter(this)
        backImgAdapter.add(BackImgInfo(ServerConfig.IMG_URL+"cast_thumb_m8.png"))
        backImgAdapter.add(BackImgInfo(ServerConfig.IMG_URL+"cast_thumb_m7.png"))
        backImgAdapter.add(BackImgInfo(ServerConfig.IMG_URL+"cast_thumb_m1.png"))
        backImgAdapter.add(BackImgInfo(ServerConfig.IMG_URL+"cast_thumb_m2.png"))
        backImgAdapter.add(BackImgInfo(ServerConfig.IMG_URL+"cast_thumb_m3.png"))
        imgGallery.adapter = backImgAdapter
    }

    private fun initListen(){
        imgGallery.setOnItemClickListener(object : AdapterView.OnItemClickListener{
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                backImgAdapter.changeState(position)
                // The position is stored in the companion object, so the choice outlives this
                // activity instance.
                setSelectorPosition(position)
            }
        })

        backImgSelect.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                val intent : Intent = Intent()
                //バックにimgpath入れる
                intent.putExtra("imgpath", backImgAdapter.getItem(selectorPosition)?.imgName)
                // The caller receives result code 999 rather than RESULT_OK.
                setResult(999, intent)
                finish()
            }
        })
    }

    fun setSelectorPosition(position:Int){
        selectorPosition = position
    }

    /**
     * Shared by all instances and writable only from inside this class, which it does through
     * setSelectorPosition.
     */
    companion object{
        var selectorPosition: Int = 0
            private set
    }

}
