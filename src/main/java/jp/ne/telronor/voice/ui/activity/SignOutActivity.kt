/*
 * Sign-out is a plain method call rather than part of the activity lifecycle: it starts LogOutTask
 * and then clears UserDetailInfo's user id, in that order.
 */
package jp.ne.telronor.voice.ui.activity

import android.app.Activity

import jp.ne.telronor.voice.info.savedate.UserDetailInfo
import jp.ne.telronor.voice.task.LogOutTask

/**
 * Sign-out. setLogoutFlg needs no attached context, so callers may use a bare instance.
 */
class SignOutActivity : Activity() {

    /**
     * Tells the server the user logged out and drops the local user id; the stored UUID stays,
     * so the start screen can log the account in again.
     */
    fun setLogoutFlg() {
        // LogOutTask reads the user id in onPreExecute, which runs inside execute().
        LogOutTask().execute()
        UserDetailInfo.setUserId("")
    }
}
