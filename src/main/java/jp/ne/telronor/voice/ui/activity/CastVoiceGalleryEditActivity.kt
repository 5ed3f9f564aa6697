/*
 * Lets a cast member edit three voice gallery slots, each holding a title, an icon image and a
 * recorded voice, and posts the edited slots to the server. Each slot's buttons start a child
 * activity for a result, and onActivityResult writes the returned title, cropped image or voice
 * path back into that slot, marks it edited and shows the save button. An image goes through more
 * steps: it is picked from the gallery, cropped, Base64-encoded and uploaded, and the name the
 * server returns is stored in the slot. currentGallery records which slot started an image or
 * voice request, so it must be set before that request is launched. Saving sends one request per
 * edited slot and finishes once every callback has come back.
 */
package jp.ne.telronor.voice.ui.activity

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Base64
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat

import java.io.ByteArrayOutputStream
import java.io.File

import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.config.ServerConfig
import jp.ne.telronor.voice.info.savedate.UserDetailInfo
import jp.ne.telronor.voice.task.BasePostAsyncTask
import jp.ne.telronor.voice.ui.view.VoicegalleryEditView
import jp.ne.telronor.voice.utils.Constant
import jp.ne.telronor.voice.utils.DiaryUtil
import jp.ne.telronor.voice.utils.Utils

import org.json.JSONObject

class CastVoiceGalleryEditActivity : BaseActivity() {

    /**
     * Number of save requests still waiting for their callback; the activity finishes when it
     * drops back to zero.
     */
    var taskCnt = 0

    /**
     * Filled-slot count passed in by the caller; delete is refused while it is 1, and each
     * successful server delete lowers it.
     */
    var galleryNum = 0
    private var closeBtn: ImageView? = null
    private var saveBtn: TextView? = null

    private var galleryLinear: LinearLayout? = null
    /**
     * The three slot views in layout order; the listeners look up slots here by each slot's
     * position, and position + 1 is sent to the server as gallery_no.
     */
    val galleryList = arrayListOf<VoicegalleryEditView>()
    /**
     * The slot that started the latest image pick or recording; the results of those requests are
     * applied to it.
     */
    private var currentGallery:VoicegalleryEditView? = null

    /**
     * Path of the cropped image file returned by the crop screen; an empty value means there is
     * nothing to delete.
     */
    private var imgPath = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.activity_cast_voicegallery_edit)

        galleryNum = intent.getIntExtra("voice_gallery_num",0)
        setGalleryView()
        setCloseBtn()
        setSaveBtn()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A result with no intent returns early, so a picker or recorder that returns no data
        // leaves every slot unchanged.
        if (data == null) return
        //タイトル
        if (requestCode == REQUEST_CODE_VOICEGALLERY_TITLE && resultCode == RESULT_CODE) {
            // Title results carry the slot index back because currentGallery is not set for title
            // edits; only the custom RESULT_CODE is accepted here.
            val index = data.extras!!.getInt("voicegallery_index")
            galleryList[index].txtTitle!!.text = data.extras!!.getString("voicegallery_title")

            galleryList[index].edit = true

            saveBtn?.visibility = View.VISIBLE


        //画像
        } else if (requestCode == REQUEST_CODE_TAKE_IMAGE) {
            // The picked image is not applied yet; it goes to the crop screen first, and that
            // result comes back under REQUEST_CODE_PHOTO_REQUEST_CUT.
            cropPhoto(data.data!!)
        } else if (requestCode == REQUEST_CODE_PHOTO_REQUEST_CUT){
            // Any earlier cropped file is removed before imgPath is replaced, so only one
            // temporary file is tracked at a time.
            deleteImgInStorage()
            val imgs = data.getStringExtra("data")
            imgPath = imgs
            val bmp = BitmapFactory.decodeFile(imgPath)
            currentGallery?.iconImg?.setImageBitmap(bmp)
            // The crop is shown at once, but the slot's imageUrl is only filled in later, by the
            // upload callback in setImgByStr.
            saveBitmapToSharedPreferences(bmp,REQUEST_CODE_TAKE_IMAGE)

        //ボイス
        } else if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_RECORD_VOICE) {
            // The recorder returns a path, which becomes the slot's voiceUrl and is sent as
            // voice_name on save.
            val filePath = data.getStringExtra("voice_url")
            currentGallery?.voiceUrl = filePath
            currentGallery?.edit = true

            saveBtn?.visibility = View.VISIBLE


        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes a cropped file that is still left if the activity closes before the upload
        // callback has deleted it.
        deleteImgInStorage()
    }

    private fun deleteImgInStorage(){
        if (imgPath != ""){
            // Delete failures are ignored; imgPath is cleared only when no exception is thrown.
            try {
                val f = File(imgPath)
                f.delete()
                imgPath = ""
            } catch (e: Exception) {

            }
        }
    }

    private fun setGalleryView() {
        galleryLinear = findViewById(R.id.voice_gallery_list)
        // Cleared first so that calling this again does not add the views twice.
        galleryList.clear()
        galleryList.add(findViewById(R.id.voicegallery_edit1))
        galleryList.add(findViewById(R.id.voicegallery_edit2))
        galleryList.add(findViewById(R.id.voicegallery_edit3))
        for ((index, gallery) in galleryList.withIndex()) {
            gallery.setData(index)

            //タイトル編集
            gallery.editTitleBtn!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Passes the current title and the slot position, and the title screen returns
                    // both.
                    val intent = Intent(applicationContext, CastVoiceGalleryTitleEditActivity::class.java)
                    intent.putExtra("voicegallery_title", gallery.txtTitle!!.text.toString())
                    intent.putExtra("voicegallery_index", gallery.position)
                    startActivityForResult(intent, REQUEST_CODE_VOICEGALLERY_TITLE)
                }
            })
            //ボイスギャラリーレコード
            gallery.recordBtn!!.setOnClickListener(object :View.OnClickListener{
                override fun onClick(v: View?) {
                    // Set before launching so that onActivityResult knows which slot receives the
                    // recorded voice.
                    currentGallery = galleryList[gallery.position]
                    val intent = Intent(applicationContext, VoiceRecordCastActivity::class.java)
                    intent.putExtra("from","CastVoiceGalleryEditActivity")
                    startActivityForResult(intent, REQUEST_CODE_RECORD_VOICE)
                }
            })
            //画像選択
            gallery.iconImg!!.setOnClickListener(object :View.OnClickListener{
                override fun onClick(v: View?) {
                        currentGallery = galleryList[gallery.position]
                        // Without read permission this click only requests it and does not open
                        // the picker.
                        if (Utils.checkReadStoragePermission(applicationContext)) selectIconImg()
                    else askStoragePermission()
                }
            })
            //ボイスギャラリー削除
            gallery.deleteBtn!!.setOnClickListener(object :View.OnClickListener{
                override fun onClick(v: View?) {
                    // The last filled slot cannot be removed; the user only sees a warning.
                    if(galleryNum == 1){
                        AlertDialog.Builder(this@CastVoiceGalleryEditActivity)
                            .setTitle("ボイスギャラリー編集")
                            .setMessage("ボイスギャラリーは最低1つは必要です。")
                            .setPositiveButton("OK",null)
                            .show()
                    } else {
                        AlertDialog.Builder(this@CastVoiceGalleryEditActivity)
                            .setTitle("ボイスギャラリー編集")
                            .setMessage("${gallery.txtVoice!!.text.toString()}の内容を削除します。\nよろしいですか？")
                            .setPositiveButton("はい") { dialogInterface: DialogInterface, i: Int ->
                                deleteVoiceGallery(gallery.position)
                            }
                            .setNegativeButton("いいえ",null)
                            .show()
                    }

                }
            })
        }
    }

    /**
     * Slots with server data are deleted on the server and cleared only in the callback, which
     * also lowers galleryNum. Unsaved slots are cleared locally at once. The loop then shows the
     * save button if any slot is still marked edited. For example, if only slot two is edited,
     * slot one hides the button, then slot two shows it and the loop breaks.
     */
    fun deleteVoiceGallery(position: Int){
        val g = galleryList[position]
        if (g.hasRecordData) {
            val postData = hashMapOf<String, Any>(
                "cast_id" to UserDetailInfo.userId,
                "gallery_no" to (position + 1).toString()
            )

            val httpTask = BasePostAsyncTask(
                this@CastVoiceGalleryEditActivity,
                postData,
                ServerConfig.VOICE_GALLERY_DELETE
            )

            httpTask.setOnCallBack(object : BasePostAsyncTask.CallBackTask() {
                override fun CallBack(result: JSONObject) {
                    AlertDialog.Builder(this@CastVoiceGalleryEditActivity)
                        .setTitle("ボイスギャラリー編集")
                        .setMessage("ボイス${(position + 1).toString()}を削除しました。")
                        .setPositiveButton("OK", null)
                        .show()
                    clearGallery(g)
                    g.hasRecordData = false
                    galleryNum -= 1
                }
            })
            httpTask.execute()
        } else {
            clearGallery(position)
        }
        for(item in galleryList){
            if(item.edit){
                saveBtn?.visibility  = View.VISIBLE
                break
            } else {
                saveBtn?.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Resets the slot's fields and its edit flag so that save skips it; hasRecordData is left to
     * the caller.
     */
    private fun clearGallery(gallery: VoicegalleryEditView){
        //タイトル
        gallery.txtTitle?.text = ""
        //画像
        gallery.iconImg?.setImageResource(0)

        gallery.imageUrl = ""
        //ボイス
        gallery.voiceUrl = ""

        gallery.edit = false
    }

    private fun clearGallery(position: Int){
        clearGallery(galleryList[position])
    }

    //画像--------------------------------------------------

    private fun selectIconImg(){
        // Picks from external images through a chooser; the result arrives as
        // REQUEST_CODE_TAKE_IMAGE.
        val i = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        i.type = "image/*"

        val chooser = Intent.createChooser(i, "ギャラリーから画像を選択する")
        startActivityForResult(chooser, REQUEST_CODE_TAKE_IMAGE)
    }

    private fun askStoragePermission(){
        ActivityCompat.requestPermissions(
            this,
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
            Constant.Permission.READ_STORAGE
        )
    }

    //クローズボタン--------------------------------------------------

    private fun setCloseBtn(){
        closeBtn = findViewById(R.id.voice_gallery_edit_close)
        closeBtn!!.setOnClickListener {
            // A visible save button means there are unsaved edits, so closing shows the DiaryUtil
            // back dialog instead of finishing.
            if (saveBtn != null && saveBtn!!.visibility == View.VISIBLE){
                DiaryUtil.showBackAlertDialog(this)
            } else {
                finish()
            }
        }
    }

    //保存ボタン----------------------------------------

    private fun setSaveBtn(){
        saveBtn = findViewById(R.id.voice_gallery_edit_save)
        saveBtn?.visibility = View.INVISIBLE
        saveBtn?.setOnClickListener {
            // Every edited slot needs a title, an uploaded imageUrl and a voiceUrl; slots that are
            // not edited are ignored. A picked but not yet uploaded image still fails this check.
            var saveAble = true
            for (item in galleryList) {
                if (!item.edit) {
                    continue
                }
                if (item.txtTitle!!.text.isNullOrEmpty() || item.imageUrl.isNullOrEmpty() || item.voiceUrl.isNullOrEmpty()) {
                    saveAble = false
                    break
                }
            }
            if(saveAble) {
                val taskList = ArrayList<BasePostAsyncTask>()
                // Every task is counted in the loop before any task runs, so an early callback
                // cannot bring the count to zero while other requests remain. If no slot is
                // edited, nothing is sent and the activity stays open.
                taskCnt = 0
                for (g in galleryList) {
                    if(!g.edit)continue
                    val postData = hashMapOf<String, Any>(
                        "cast_id" to UserDetailInfo.userId,
                        "title" to g.txtTitle!!.text.toString(),
                        "voice_name" to g.voiceUrl,
                        "image_name" to g.imageUrl,
                        "gallery_no" to (g.position+1).toString(),
                        "del_flg" to "0"
                    )

                    val httpTask = BasePostAsyncTask(
                        this@CastVoiceGalleryEditActivity,
                        postData,
                        ServerConfig.VOICE_GALLERY_URL
                    )

                    httpTask.setOnCallBack(object : BasePostAsyncTask.CallBackTask() {
                        override fun CallBack(result: JSONObject) {
                            taskCnt -= 1
                            if (taskCnt == 0) {
                                finish()
                            }
                        }
                    })
                    taskCnt += 1

                    taskList.add(httpTask)
                }
                for (t in taskList) {
                    t.execute()
                }
            } else {
                AlertDialog.Builder(this@CastVoiceGalleryEditActivity)
                    .setTitle("ボイスギャラリー編集")
                    .setMessage("ボイス・テキスト・画像は全て設定してください。")
                    .setPositiveButton("OK",null)
                    .show()
            }
        }
    }

    //画像設定--------------------------------------------------

    private fun cropPhoto(uri: Uri){
        // The crop screen gets the picked Uri, a 400 by 400 output size and focus values from the
        // display metrics; it returns the cropped file path as "data".
        val intent = Intent(applicationContext, ImageCropActivity::class.java)
        val dm = resources.displayMetrics
        val windowManager = getWindowManager()
        windowManager.defaultDisplay.getMetrics(dm)
        val screenWidth = dm.widthPixels
        val screenHeigth = dm.widthPixels
        intent.putExtra("uri",uri)//ここだけUri型
        intent.putExtra("width",400)
        intent.putExtra("height",400)
        intent.putExtra("focusX",screenWidth)
        intent.putExtra("focusY",screenHeigth)
        startActivityForResult(intent,REQUEST_CODE_PHOTO_REQUEST_CUT)
    }

    @Suppress("DEPRECATION")
    private fun saveBitmapToSharedPreferences(bitmap: Bitmap, requestCode: Int) {
        // PNG is lossless, so the quality value 80 has no effect. The encoded string is also
        // written to private preferences under "image", which replaces any earlier entry.
        val stream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 80, stream)
        val byteArray = stream.toByteArray()
        val editor = getSharedPreferences("testSP", Context.MODE_PRIVATE).edit()
        val encodedDataStr = Base64.encodeToString(byteArray, Base64.DEFAULT)
        editor.putString("image", encodedDataStr)
        editor.commit()
        setImgByStr(encodedDataStr, requestCode)
    }

    fun setImgByStr(imgStr: String, requestCode: Int) {
        // Only REQUEST_CODE_TAKE_IMAGE starts an upload; any other code does nothing.
        if(requestCode == REQUEST_CODE_TAKE_IMAGE) {
            val postData = hashMapOf<String, Any>(
                "cast_id" to UserDetailInfo.userId,
                "image_file" to imgStr
            )

            val httpTask = BasePostAsyncTask(
                applicationContext,
                postData,
                ServerConfig.VOICE_GALLERY_IMAGE_URL
            )

            httpTask.setOnCallBack(object : BasePostAsyncTask.CallBackTask() {
                override fun CallBack(result: JSONObject) {
                    if(currentGallery != null){
                        // The server's "result" string becomes the slot's imageUrl, which is later
                        // sent as image_name when saving.
                        currentGallery!!.imageUrl = result.getString("result")
                    }
                    currentGallery?.edit = true
                    saveBtn?.visibility = View.VISIBLE

                    // The temporary cropped file is deleted once the upload has answered.
                    deleteImgInStorage()
                }
            })

            httpTask.execute()
        }
    }

    companion object{
        /**
         * Request codes that tell the child results apart in onActivityResult; RESULT_CODE is the
         * result code that onActivityResult requires from the title screen.
         */
        private var RESULT_CODE = 999
        private var REQUEST_CODE_VOICEGALLERY_TITLE = 666
        private var REQUEST_CODE_TAKE_IMAGE = 667
        private var REQUEST_CODE_RECORD_VOICE = 669
        private var REQUEST_CODE_PHOTO_REQUEST_CUT = 670
    }
}
