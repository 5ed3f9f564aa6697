/*
 * Turns a JSON response into a list of tutorial steps. Callers pass the whole response object to
 * the companion factory, which reads its "result" array and maps each element's snake_case keys
 * onto a new Tutorial in array order.
 */
package jp.ne.telronor.voice.info

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class TutorialInfo {

    /**
     * Every field defaults to an empty string, so a Tutorial never holds null.
     */
    class Tutorial {

        var id: String = "" //チュートリアルID(tutorial_id)
        var imgName: String = "" //画像ファイル名
        var voiceName: String = "" //音声ファイル名
        var text: String = "" //文章
        var textType: String = "" //テキストタイプ
        var glitterImg: String = "" //きらきら画像
        var glitterType: String = "" //きらきら画像の表示場所
        var explainImg: String = "" //説明画像
        var summaryFlg: String = "" //フィールド概要フラグ

    }

    companion object {

        /**
         * Builds the whole list or throws; any failure discards the steps already read.
         */
        @Throws(JSONException::class)
        fun createTutorials(result: JSONObject?): ArrayList<Tutorial> {

            // A null response yields an empty list instead of an exception.
            if (result == null)
                return ArrayList()

            val tutorials: ArrayList<Tutorial> = ArrayList()
            // Throws JSONException if "result" is missing or is not an array.
            val jsonArray: JSONArray = result.getJSONArray("result")

            // For an empty array the range 0..-1 is empty, so the loop is skipped.
            for (i in 0..jsonArray.length() - 1) {

                val jsonObject: JSONObject = jsonArray.getJSONObject(i)
                val tutorial: Tutorial = Tutorial()

                // Each getString throws if its key is absent, ending the whole call.
                tutorial.id = jsonObject.getString("tutorial_id")
                tutorial.imgName = jsonObject.getString("img_name")
                tutorial.voiceName = jsonObject.getString("voice_name")
                tutorial.text = jsonObject.getString("text")
                tutorial.textType = jsonObject.getString("text_type")
                tutorial.glitterImg = jsonObject.getString("glitter_img")
                tutorial.glitterType = jsonObject.getString("glitter_type")
                tutorial.explainImg = jsonObject.getString("explain_img")
                tutorial.summaryFlg = jsonObject.getString("summary_flg")

                tutorials.add(tutorial)
            }

            return tutorials
        }

    }


}
