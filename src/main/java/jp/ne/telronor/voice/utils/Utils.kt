/*
 * Stateless helpers for formatting and parsing date strings in the yyyy-MM-dd HH:mm:ss pattern,
 * mm:ss call durations, an estimate of a TextView's wrapped height, dp/px conversion, fetching and
 * parsing JSON, storage permission checks, looking up drawables by name and loading user images
 * with Glide. The methods share no state. getTextViewHeight relies on checkHalf to count character
 * widths. getJsonStr does blocking network I/O, so it must run off the main thread.
 */
package jp.ne.telronor.voice.utils

import android.content.Context
import android.content.pm.PackageManager
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.config.ServerConfig

import org.json.JSONException
import org.json.JSONObject

// よく使う処理たち
object Utils {
    // 現在日時を文字列で取得
    fun getNowDateByFormat(): String {
        val date = Date()
        // The pattern uses the device's default locale and time zone, and it matches
        // getAHourLaterDateByFormat and getDateFromString, so their strings round-trip.
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        return format.format(date)
    }

    // 1時間後の時刻を取得
    fun getAHourLaterDateByFormat(): String{
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val dateObj = Date()
        val calendar = Calendar.getInstance()
        calendar.time = dateObj
        // The calendar rolls over past midnight, so 23:30:00 becomes 00:30:00 of the next day.
        calendar.add(Calendar.HOUR, 1)
        return format.format(calendar.time)
    }

    // 文字列から時間(Date)を参照
    fun getDateFromString(dateStr: String): Date? {
        val  format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        // Any parse failure, including text that does not match the pattern, yields null instead
        // of throwing.
        return try {
            format.parse(dateStr)
        }catch (e: Exception){
            null
        }
    }

    // Int(秒数) で通話時間の文字列を取得
    fun getCallTimeString(time: Int): String {
        // For example, 125 seconds gives min 2 and sec 5, padded to 02:05. Minutes are not capped,
        // so 6000 seconds gives 100:00.
        val min = time / 60
        val sec = time % 60
        val minStr = if(min < 10){"0$min"}else{"$min"}
        val secStr = if(sec < 10){"0$sec"}else{"$sec"}
        return "$minStr:$secStr"
    }

    // TextViewの縦幅を取得
    fun getTextViewHeight(textDp: Int, textViewWidthDp: Int, textView: TextView): Int {
        val memoText = textView.text.toString()
        // Measuring one full-width character gives the height of a single line, which is used
        // below as the unit for each extra wrapped line.
        textView.text = "あ"
        textView.fitsSystemWindows = true
        textView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            ,View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        val baseTextHeight = textView.measuredHeight
        var lineCount = 0
        var twoByteCount = 0
        // maxCount is the number of full-width characters per line, and the loop compares against
        // twice that because checkHalf counts full-width as 2. For example, 200dp wide with 20dp
        // text wraps once the count exceeds 20. A textDp of zero throws ArithmeticException.
        val maxCount = textViewWidthDp / textDp
        for (i in memoText.toCharArray().indices) {
            twoByteCount += checkHalf(memoText.toCharArray()[i])
            // A backslash followed by the letter n restarts the width count.
            if(memoText.toCharArray()[i] == '\\' && (i < memoText.toCharArray().size - 1 && memoText.toCharArray()[i + 1] == 'n')){
                twoByteCount = 0
            }
            if(twoByteCount > maxCount * 2){
                lineCount++
                twoByteCount = 0
            }
        }
        // The original text is restored before the final measurement, so the view's content is
        // unchanged on return.
        textView.text = memoText
        textView.fitsSystemWindows = true
        textView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            ,View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        // Each counted wrap adds 1.13 single-line heights. For example, two wraps with a 40px line
        // add 90px.
        return textView.measuredHeight + (lineCount.toDouble() * baseTextHeight * 1.13).toInt()
    }

    // 半角なら1、全角なら2を返す
    fun checkHalf(src: Char): Int{
        // Only characters that encode to one UTF-8 byte count as 1. Everything longer counts as 2,
        // including three-byte half-width katakana.
        val byteData = src.toString().toByteArray(Charsets.UTF_8)
        return if (byteData.size < 2) 1 else 2
    }

    // DP to PX
    fun convertDpToPx(context: Context, dp: Int): Int {
        val scale = context.resources.displayMetrics.density
        // Adding 0.5 rounds to the nearest pixel. At density 2.625, 10dp gives 26.75, which
        // becomes 26.
        return (dp * scale + 0.5).toInt()
    }

    // PX to DP
    fun convertPx2Dp(px: Int, context: Context): Int{
        val scale = context.resources.displayMetrics.density
        // This truncates instead of rounding, so 26px at density 2.625 gives 9.9, which becomes 9.
        return (px / scale).toInt()
    }

    // jsonのテキストを受け取りJsonObjectを返す
    fun getJsonObj(jsonStr: String, context: Context): JSONObject {
        val jObj = JSONObject()
        try {
            // Invalid JSON is logged and an empty JSONObject is returned, so the result is never
            // null.
            return JSONObject(jsonStr)
        }catch(e: JSONException){
            e.printStackTrace()
        }
        return jObj
    }

    // URLを指定してjsonの文字列を返す
    fun getJsonStr(urlStr: String): String? {
        return try{
            val url = URL(urlStr)
            val con:HttpURLConnection = url.openConnection() as HttpURLConnection
            // Reading the stream sends the request. An error status throws IOException, which
            // makes this return null.
            val ins = con.inputStream
            val reader = BufferedReader(InputStreamReader(ins))
            val strBuf = StringBuilder()
            strBuf.append(reader.readText())
            reader.close()
            ins.close()
            con.disconnect()
            strBuf.toString().trim()
        }catch (e: MalformedURLException){
            e.printStackTrace()
            null
        }catch (e: IOException){
            e.printStackTrace()
            null
        }
    }

    // パーミッションの許可をチェックする (READ_EXTERNAL_STORAGE)
    fun checkReadStoragePermission(context: Context): Boolean {
        // This only reports the current grant state and never requests the permission.
        return ContextCompat.checkSelfPermission(context,
            android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
    }

    // パーミッションの許可をチェックする(WRITE_EXTERNAL_STORAGE)
    fun checkWriteStoragePermission(context: Context): Boolean {
        return ContextCompat.checkSelfPermission(context,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
    }

    // InputStreamを文字列に変換
    fun convertInputStreamToString(inputStream: InputStream): String {
        // use closes the reader, which also closes the underlying stream.
        return inputStream.bufferedReader().use { it.readText() }.also {
            inputStream.close()
        }
    }

    // 文字列を元にリソースからbackgroundを設定する
    fun setBackgroundResourceByString(context: Context, imgName: String, view: View){
        // getIdentifier returns 0 when no drawable has this name, and setBackgroundResource(0)
        // clears the background.
        val imageId = context.resources.getIdentifier(
                imgName, "drawable", context.packageName)
        view.setBackgroundResource(imageId)
    }

    /**
     * Returns 0 when no drawable named imgName exists.
     */
    fun getResourceIdByString(context: Context, imgName: String): Int{
        return context.resources.getIdentifier(imgName, "drawable", context.packageName)
    }

    // url及びname(拡張子付き)からglideで画像を取得してセット
    fun setUserImgByUrl(context: Context, imgView: ImageView, imgUrl: String?, imgType: String?){
        // With no type, nothing is loaded and the view keeps its current image.
        if(imgType == null){
            return
        }
        var linkUrl = ""
        // The type chooses which ServerConfig prefix goes before imgUrl.
        if(imgType == Flags.ImgType.Default.value){
            linkUrl = ServerConfig.DEF_IMG_URL + imgUrl
        }else if(imgType == Flags.ImgType.Upload.value){
            linkUrl = ServerConfig.UPLOAD_IMG_LINK + imgUrl
        }
        // def_user_thumb is shown while loading and on failure, and DiskCacheStrategy.ALL caches
        // both the source and the transformed image.
        val options = RequestOptions().centerCrop().placeholder(R.drawable.def_user_thumb).error(R.drawable.def_user_thumb).diskCacheStrategy(DiskCacheStrategy.ALL)
            .priority(Priority.HIGH)
        Glide.with(context).load(linkUrl).apply(options).into(imgView)
    }
}
