/*
 * Runs once a second on a Timer and drives VoiceActivity's call countdowns through fields it
 * shares with the activity. Each tick raises didTime. An incoming timer with a pending invite
 * rejects the invite and closes the screen once didTime passes 30. A calling timer counts
 * callTimeLimitSec down and updates the view.
 */
package jp.ne.telronor.voice.ui.activity

import android.os.Handler
import android.os.Looper
import java.util.TimerTask
import jp.ne.telronor.voice.info.savedate.UserDetailInfo
import jp.ne.telronor.voice.utils.Flags

/**
 * 1sごとに実行されるタイマー
 */
class TelTimerTask(private val owner: VoiceActivity) : TimerTask() {

    /**
     * timer処理
     */
    override fun run() {
        owner.didTime++

        //着信タイプの場合かつ「受信」でも「拒否」のタイムアウトじゃない、かつ着信タイムアウト？
        if (owner.didType == Flags.TimerType.Incoming && owner.didTime > 30 && owner.activeCallInvite != null) {
            // the call is missed
            owner.setCallAction(VoiceActivity.CallActionStatus.InComing,VoiceActivity.CallActionDetail.Rejected)
            //拒否イベントを送信する
            owner.firebaseAnalytics(VoiceActivity.EventType.REJECT, 0, 0, "0")

            val invite = owner.activeCallInvite ?:throw NullPointerException()
            invite.reject(owner)

            val telTimer = owner.telCountTimer ?:throw NullPointerException()
            telTimer.cancel()

            //着信状態を解除する
            UserDetailInfo.setIsTelCalling(false)

            //画面を閉じる
            owner.finish()
        }

        //架電タイプの場合
        if (owner.didType == Flags.TimerType.Calling) {
            //架電時間をカウントする
            owner.callTimeLimitSec--

            //制限時間よりも過ぎた場合は架電を切る
            if (owner.callTimeLimitSec < 0) {
                //タイマーを削除する
                owner.telCountTimer ?:throw NullPointerException()
                // When callTimeLimitSec starts at 1, one tick shows 0 and the next tick drops it
                // to -1 and ends here, so 0 stays displayed for a full second.
                owner.telCountTimer?.cancel()
                //出力タイマーの状態を更新して、UIにフィードバックする
                owner.timerToRefreshView(0)

                // Skipped when the call-complete screen is in use. The disconnect is posted to the
                // main looper because run executes on the timer's thread.
                if (!owner.isCallCompleteUIUsed!!) {
                    //メインスレッドで切断する
                    Handler(Looper.getMainLooper()).post { owner.disconnect() }
                }
            } else {
                //出力タイマーの状態を更新して、UIにフィードバックする
                owner.timerToRefreshView(owner.callTimeLimitSec)
            }
        }
    }
}
