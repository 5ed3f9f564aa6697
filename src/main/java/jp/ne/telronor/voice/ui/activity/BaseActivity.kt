/*
 * Common base for the app's activities: it locks portrait orientation, blocks the back key, tracks
 * when the app leaves and returns to the foreground, and reacts to push messages broadcast locally
 * under the FCM_PUSH_MESSAGE action. The receiver mHandler is registered in onCreate and onResume
 * and removed in onPause and onDestroy. isReceiverRegistered keeps either side from repeating, so
 * messages arrive only between creation or resume and the next pause. The companion isActive flag
 * is shared by every subclass: onStop clears it when the app is no longer in the foreground, and
 * the next onResume sets it again and logs the return.
 */
package jp.ne.telronor.voice.ui.activity

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.ligl.android.widget.iosdialog.IOSDialog

import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.info.savedate.UserDetailInfo
import jp.ne.telronor.voice.utils.ActionHistoryUtil
import jp.ne.telronor.voice.utils.Flags
import jp.ne.telronor.voice.utils.NetBroadcastReceiver

open class BaseActivity : AppCompatActivity() {

    private var jsonString: String? = null

    private var isReceiverRegistered = false

    private var netBroadcastReceiver: NetBroadcastReceiver? = null

    /**
     * Walks the running processes and is true only when one whose name equals the package name has
     * foreground importance. A null process list counts as not foreground.
     */
    val isAppOnForeground: Boolean
        get() {
            val activityManager =
                applicationContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val packageName = applicationContext.packageName
            val appProcesses = activityManager.runningAppProcesses ?: return false
            for (appProcess in appProcesses) {
                if (appProcess.processName == packageName && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return true
                }
            }
            return false
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registering here as well as in onResume means broadcasts can arrive before the first
        // resume.
        registerReceiver()
        // AsyncTaskクラスを事前にロードする
        try {
            Class.forName("android.os.AsyncTask")
        } catch (e: ClassNotFoundException) {
        }

        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
    }

    override fun onResume() {
        // 画面に再度復帰時
        if (!isActive) {
            isActive = true // 再度復帰時
            if (UserDetailInfo.userId != null && !UserDetailInfo.getIsTelCalling()) {
                ActionHistoryUtil.addAction(ActionHistoryUtil.ACTION_NAME.return_app, "")
            }
        }
        super.onResume()
        // Re-registers the receiver removed in onPause. The flag makes this a no-op right after
        // onCreate's registration.
        registerReceiver()
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver()
    }


    private fun registerReceiver() {
        if (!isReceiverRegistered) {
            // 通知発行の受信
            val filter = IntentFilter().apply { addAction("FCM_PUSH_MESSAGE") }

            LocalBroadcastManager.getInstance(this).registerReceiver(mHandler, filter)
            isReceiverRegistered = true
        }
    }

    private fun unregisterReceiver() {
        if (isReceiverRegistered) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mHandler)
            isReceiverRegistered = false
        }
    }


    override fun onStop() {
        // Checked on stop, when another activity of this app started from here would already be in
        // front, so switching between the app's own screens does not clear isActive.
        if (!isAppOnForeground) {
            // 画面から離れるの時
            isActive = false
            ActionHistoryUtil.addAction(ActionHistoryUtil.ACTION_NAME.to_background, "")
        }
        super.onStop()
    }

    override fun onPause() {
        super.onPause()
        // Unregistering on pause means a paused or stopped activity shows no toasts, dialogs or
        // notifications for pushes.
        unregisterReceiver()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        //屏蔽返回键
        return if (event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_BACK) {
            true
        } else super.dispatchKeyEvent(event)
    }

    /**
     * Handles one pushed message. Without a messagetype extra, messageType stays 100000, which
     * matches none of the checks below, so the intent is ignored. The checks are separate ifs, but
     * each compares against a different value, so at most one branch runs.
     */
    private val mHandler: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // タイトルとBodyの初期化
            var messageTitle: String = ""
            var messageBody: String = ""
            // messageTypeの初期化
            var messageType: Int = 100000
            if (intent.getStringExtra("messagetype") != null) {
                // messageTypeの取得
                messageType = intent.getStringExtra("messagetype")!!.toInt()
                // 送信された際のタイトルの取得
                val messageTitleTmp: String? = intent.getStringExtra("title")
                // Missing title or body extras leave the empty strings in place.
                if (messageTitleTmp != null) messageTitle = messageTitleTmp
                // 送信された際のBodyの取得
                val messageBodyTmp: String? = intent.getStringExtra("body")
                if (messageBodyTmp != null) messageBody = messageBodyTmp
            }
            // Broadcast（フリー時間）
            if (messageType == 13) {
                Toast.makeText(applicationContext, messageBody, Toast.LENGTH_SHORT).show()
            }
            // Broadcast（ブロック）
            if (messageType == 12) {
                // The dialog's button finishes this activity and opens BlockMntUpActivity with the
                // Block mode value.
                IOSDialog.Builder(this@BaseActivity)
                    .setTitle(R.string.AlertTitleBlanklist)
                    .setMessage(R.string.AlertMsgBlanklist)
                    .setPositiveButton(
                        R.string.server_alert_confirm,
                        object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface, which: Int) {
                                finish()
                                val intent: Intent =
                                    Intent(this@BaseActivity, BlockMntUpActivity::class.java)
                                intent.putExtra("mode", Flags.BlockMode.Block.value)
                                startActivity(intent)
                            }
                        })
                    .show()
            }
            // Broadcast（ポイント更新）
            if (messageType == 8) {
                // Type 8 also reads a coinupdate extra as an integer and stores it as the user's
                // coin count before showing the toast.
                val coinCount: Int = intent.getStringExtra("coinupdate")!!.toInt()
                UserDetailInfo.setCoinCount(coinCount)
                Toast.makeText(applicationContext, messageBody, Toast.LENGTH_SHORT).show()
            }
            if (messageType == 2) {
                Toast.makeText(applicationContext, messageBody, Toast.LENGTH_SHORT).show()
            }
            if (messageType == 14) {
                Toast.makeText(applicationContext, messageBody, Toast.LENGTH_SHORT).show()
            }
            if (messageType == 90) {
                Toast.makeText(applicationContext, messageBody, Toast.LENGTH_SHORT).show()
            }
            if (messageType == 10) {
                Toast.makeText(applicationContext, messageBody, Toast.LENGTH_SHORT).show()
            }
            // 通知を表示する
            if (messageType == 3 || messageType == 15) {
                // Types 3 and 15 post a system notification instead of a toast, using the received
                // intent as its content intent.
                sendNotification(context, intent, messageTitle, messageBody)
            }
        }

        private fun sendNotification(
            context: Context,
            intent: Intent,
            messageTitle: String,
            messageBody: String,
        ) {
            // The received broadcast intent is reused with FLAG_ACTIVITY_CLEAR_TOP added. Request
            // code 0 with FLAG_ONE_SHOT lets the pending intent fire once.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            val pendingIntent: PendingIntent? = PendingIntent.getActivity(
                context, 0,
                intent, PendingIntent.FLAG_ONE_SHOT
            )
            val channelId: String? = "0"
            val channelName: String? =
                this@BaseActivity.getString(R.string.default_notification_channel_name)
            val notificationBuilder: NotificationCompat.Builder =
                NotificationCompat.Builder(context, channelId!!)
                    .setSmallIcon(R.mipmap.ic_launcher_round)
                    .setColor(this@BaseActivity.getResources().getColor(R.color.colorPrimaryDark))
                    .setContentTitle(messageTitle)
                    .setContentText(messageBody)
                    .setStyle(NotificationCompat.BigTextStyle().bigText(messageBody))
                    .setShowWhen(true).setWhen(System.currentTimeMillis()).setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_ALL).setPriority(NotificationCompat.PRIORITY_MAX)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setContentIntent(pendingIntent)
            val notificationManager: NotificationManager =
                this@BaseActivity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Since Android Oreo notification channel is needed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel: NotificationChannel? =
                    NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH)
                channel?.setDescription("description")
                channel?.setShowBadge(true)
                channel?.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC)
                notificationManager.createNotificationChannel(channel!!)
            }
            // The fixed notification id 0 means each new notification replaces the previous one
            // rather than stacking.
            notificationManager.notify(0, notificationBuilder.build())
        }
    }

    companion object {
        private val TAG: String = "BaseActivity"
        /**
         * Shared by all subclasses. It is false after the app was seen leaving the foreground and
         * is set true again on the next resume.
         */
        public var isActive: Boolean = false

        private val returnResultId: String? = null
        // ユーザのタイプ
        private val returnResultUserType: String? = null
    }
}
