/*
 * Shows the image from the caller's "uri" extra in a crop view. On save, it writes the cropped
 * bitmap as a PNG in app-private storage and returns that file's absolute path to the caller under
 * "data". The output size comes from the "width" and "height" extras, which default to 400 each.
 * The crop frame size comes from "focusX" and "focusY", which fall back to the view's current
 * frame size. The close button finishes without setting a result, so the caller gets a cancelled
 * result.
 */
package jp.ne.telronor.voice.ui.activity

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.lzy.imagepicker.view.CropImageView
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import jp.ne.telronor.voice.R

class ImageCropActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_crop_image)

        var CropWidth = 0
        var CropHeight = 0

        val mCropView = findViewById<View>(R.id.cv_crop_image) as CropImageView
        val intent = intent
        // The activity requires extras, because launching it with none throws here at the non-null
        // assertion.
        val b = intent.extras!!
        mCropView.setImageURI(b.getParcelable<Uri>("uri"))
        CropWidth = intent.getIntExtra("width", 400)
        CropHeight = intent.getIntExtra("height", 400)
        val focusX: Int =
            intent.getIntExtra("focusX", mCropView.getFocusWidth())
        val focusY: Int =
            intent.getIntExtra("focusY", mCropView.getFocusHeight())
        mCropView.setFocusWidth(focusX)
        mCropView.setFocusHeight(focusY)
        val btnClose = findViewById<View>(R.id.crop_view_close) as ImageView
        btnClose.setOnClickListener { finish() }
        val isSaveRectangle = false
        val btnOk = findViewById<View>(R.id.crop_view_save) as TextView
        btnOk.setOnClickListener {
            val bitmap = mCropView.getCropBitmap(CropWidth, CropHeight, isSaveRectangle)
            val intent = Intent()
            val sdf = SimpleDateFormat("yyyy_MM_dd_HH_mm_ss")
            // The name carries the current time to the second, as
            // year_month_day_hour_minute_second. Two saves within the same second get the same
            // name, and the second write replaces the first file.
            val fileNameImage: String = "RingRing_" + sdf.format(Date()) + ".png"
            val fileCropImg = File(filesDir, fileNameImage)
            try {
                val outputStream = FileOutputStream(fileCropImg)
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
            } catch (e: FileNotFoundException) {
            }
            intent.putExtra("data", fileCropImg.getAbsolutePath())
            setResult(RESULT_OK, intent)
            finish()
        }
    }
}
