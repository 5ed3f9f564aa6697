/*
 * Shows a two-item sheet for choosing where the cast icon comes from and starts an activity for a
 * result. Index 1 opens a chooser over the gallery picker, limited to images, under
 * REQUEST_CODE_TAKE_IMAGE. Any other index opens IconSelectActivity under
 * REQUEST_CODE_ICON_RECORD. Results return to the activity's onActivityResult, and these request
 * codes tell it which path ran.
 */
package jp.ne.telronor.voice.ui.activity

import android.content.DialogInterface
import android.content.Intent
import android.provider.MediaStore
import android.util.Log
import android.view.View

import com.ligl.android.widget.iosdialog.IOSSheetDialog

import jp.ne.telronor.voice.R

class RegisterImgClickListener(val activity: CastRegisterActivity): View.OnClickListener{
    override fun onClick(v: View?) {
        //アイコン選択ダイアログ
        var iosItems = arrayOf<IOSSheetDialog.SheetItem>(
                IOSSheetDialog.SheetItem("デフォルト画像から選択", IOSSheetDialog.SheetItem.BLUE),
                IOSSheetDialog.SheetItem("画像をファイルから選択", IOSSheetDialog.SheetItem.BLUE)
        )
        IOSSheetDialog.Builder(activity)
                .setTitle(R.string.select_text)
                .setData(iosItems, DialogInterface.OnClickListener { dialog, which ->
                    when(which){
                        // which is the zero-based sheet index, so 1 is the second item, the file
                        // chooser.
                        1->{
                            Log.i(CastRegisterActivity.TAG, "ユーザーアイコンをタップしました。")
                            val intent1 = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                            // Pickする対象を画像に限定する
                            intent1.setType("image/*")
                            // 画像選択のチューザーを呼ぶ
                            activity.startActivityForResult(Intent.createChooser(intent1, "ギャラリーから画像を選択する"), CastRegisterActivity.REQUEST_CODE_TAKE_IMAGE)
                        }
                        else->{
                            //アイコン選択画面を呼び出す
                            val intent2 = Intent(activity.application, IconSelectActivity::class.java)
                            // Index 0, the first item, and any other value end up here and open
                            // the built-in icon picker.
                            activity.startActivityForResult(intent2, CastRegisterActivity.REQUEST_CODE_ICON_RECORD)
                        }
                    }
                })
                .show()
    }
}
