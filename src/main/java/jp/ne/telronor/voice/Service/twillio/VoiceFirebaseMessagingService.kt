/*
 * Receives Firebase push messages and routes them in two ways. Messages with a known type code are
 * mapped to an internal messagetype and rebroadcast in-process as FCM_PUSH_MESSAGE. Messages
 * without a notification payload are handed to the Twilio Voice SDK, whose call invites start
 * VoiceActivity unless the caller is on the user's block list. Parsed fields live in the companion
 * object, so they are shared across messages and service instances. New FCM tokens are sent to the
 * app server and registered with Twilio, but only once a user id and a Twilio access token exist.
 */
package jp.ne.telronor.voice.Service.twillio

import android.annotation.TargetApi
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.ligl.android.widget.iosdialog.IOSDialog
import com.twilio.voice.CallException
import com.twilio.voice.CallInvite
import com.twilio.voice.CancelledCallInvite
import com.twilio.voice.MessageListener
import com.twilio.voice.RegistrationException
import com.twilio.voice.RegistrationListener
import com.twilio.voice.Voice

import java.util.HashMap

import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.config.ServerConfig
import jp.ne.telronor.voice.info.savedate.UserDetailInfo
import jp.ne.telronor.voice.task.BasePostAsyncTask
import jp.ne.telronor.voice.ui.activity.VoiceActivity
import jp.ne.telronor.voice.utils.FAUtil
import jp.ne.telronor.voice.utils.LogUtils

class VoiceFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * Set in onCreate; the free-call branch of onMessageReceived dereferences it with !!, relying
     * on onCreate having run before any message arrives.
     */
    private var mFirebaseAnalytics: FirebaseAnalytics? = null
    override fun onCreate() {
        super.onCreate()
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
        // Assigned here even though the property is declared below: its null initializer runs at
        // construction, before onCreate overwrites it.
        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    private var notificationManager: NotificationManager? = null

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        LogUtils.outd(TAG, "onMessageReceived", "Fcm----- ", "" + remoteMessage)
        LogUtils.d("Received onMessageReceived()")
        LogUtils.d("Bundle data: " + remoteMessage!!.getData())
        LogUtils.d("Bundle data: " + remoteMessage!!)
        LogUtils.d("From: " + remoteMessage.from!!)
        LogUtils.d("Message: " + remoteMessage.data["msg"])
        LogUtils.d("roomId: " + remoteMessage.data["chat_room"])
        LogUtils.d("type: " + remoteMessage.data["type"])
        LogUtils.d("cid:" + remoteMessage.data.get("twi_call_sid"))
        // Shared with VoiceActivity and reset to None for each incoming message.
        VoiceActivity.callActionDetail = VoiceActivity.CallActionDetail.None
        // Title and body are only overwritten when present, so a message without them keeps the
        // values left in the companion object by an earlier message.
        if (remoteMessage!!.getNotification() != null) {
            if (remoteMessage.getNotification()!!.getTitle() != null) {
                title = remoteMessage.getNotification()!!.getTitle()
            }
            if (remoteMessage.getNotification()!!.getBody() != null) {
                body = remoteMessage.getNotification()!!.getBody()
            }
        }
        val message = remoteMessage.data["msg"]
        val roomId = remoteMessage.data["chat_room"]
        val type = remoteMessage.data["type"]
        // Unlike title, body and coin, cid and calltype are reset to null when absent, so they
        // never carry over from a previous message.
        if (remoteMessage.data.get("twi_call_sid") != null) {
            cid = remoteMessage.data.get("twi_call_sid")
        } else {
            cid = null
        }
        if (remoteMessage.data.get("update_coin") != null) {
            coin = remoteMessage.data.get("update_coin")
        }
        if (remoteMessage.data.get("calltype") != null) {
            calltype = remoteMessage.data.get("calltype")
        } else {
            calltype = null
        }
        // Maps the server's type code to the messagetype string that receivers switch on. Several
        // codes can share one value: for example, 30610 and 30620 both give "14", and 39001 to
        // 39005 all give "90". An unmatched code leaves messagetype unchanged.
        if (type != null) {
            if (type == "30001") {
                //聊天消息
                messagetype = "0"
            } else if (type == "30002") {
                //围观消息
                messagetype = "1"
            } else if (type == "30003") {
                //收藏用户
                messagetype = "3"
            } else if (type == "30030") {
                //paypal関連
                messagetype = "8"
            } else if (type == "30010") {
                //用户打招呼消息
                messagetype = "2"
            } else if (type == "30005"){
                //ピグのトピックス更新（detailとevent）
                messagetype = "99"
            }else if (type == "30200"){
                //招待メッセージ
                messagetype = "11"
            }else if (type == "30300"){
                //live配信
                messagetype = "4"
            }else if (type == "30500"){
                //守护者通知
                messagetype = "12"
            }else if (type == "30550"){
                //得到募集中メッセージ
                messagetype = "10"
            }else if (type == "30650"){
                //invite id
                messagetype = "15"
            }else if (type == "30100"){
                //写真回想
                messagetype = "6"
            }else if (type == "30350"){
                //招待禁止
                messagetype = "7"
            }else if (type == "30400"){
                //免费通话
                messagetype = "13"
                // Each free-call push increments the stored free-time counter by one, then logs an
                // analytics event carrying the user fields and the eventtype from the payload.
                UserDetailInfo.setFreeTime(UserDetailInfo.freeTime + 1)
                val eventType = remoteMessage.data["eventtype"]
                val bundle = Bundle()
                bundle.putString(FAUtil.EVENT_PARAM.USER_ID,FAUtil.setStr(UserDetailInfo.userId))
                bundle.putString(FAUtil.EVENT_PARAM.USER_NAME,FAUtil.setStr(UserDetailInfo.userName))
                bundle.putString(FAUtil.EVENT_PARAM.EVENT_TYPE, FAUtil.setStr(eventType))
                bundle.putString(FAUtil.EVENT_PARAM.GENDER,FAUtil.setInt(UserDetailInfo.userGender))
                bundle.putString(FAUtil.EVENT_PARAM.USER_FEEL,FAUtil.setInt(UserDetailInfo.feelType))
                FAUtil.addFAnalyticsEventLog(mFirebaseAnalytics!!, FAUtil.EVENT_NAME.GET_FREE_TICKET,FAUtil.EVENT_DETAIL.GET_FREE_TICKET, bundle)
            }else if (type == "30610"){
                //收到主题消息1
                messagetype = "14"
            }else if (type == "30620"){
                //收到主题消息1
                messagetype = "14"
            }else if (type == "39001" || type == "39002"||type == "39003"||type == "39004"||type == "39005"){
                //任务提醒更新（detail和event）
                messagetype = "90"
            }
            // messagetype starts null and is never cleared here, so broadcasting begins only after
            // the first recognised type code.
            if (messagetype != null) {
                // 送信先のインテント作成(ここでは自分自身に送ることにする)
                val intent = Intent("FCM_PUSH_MESSAGE")
                intent.putExtra("message", message)
                intent.putExtra("roomid", roomId)
                intent.putExtra("title", title)
                intent.putExtra("body", body)
                intent.putExtra("messagetype", messagetype)
                intent.putExtra("cid", cid)
                intent.putExtra("coinupdate", coin)
                intent.putExtra("calltype", calltype)
                //LocalBroadcastインスタンス取得
                val broadcastManager = LocalBroadcastManager.getInstance(this)
                //ブロードキャスト送信
                broadcastManager.sendBroadcast(intent)
            }
        }

        // Message without a notification payload.
        if (remoteMessage!!.getNotification() == null) {
            //voice
            if (VoiceActivity.callAction == VoiceActivity.CallActionStatus.InComing && VoiceActivity.callActionDetail == VoiceActivity.CallActionDetail.Rejected) {
                // A rejected incoming call consumes this push: both status fields are reset and
                // the payload is not passed to the Twilio SDK.
                VoiceActivity.callAction = VoiceActivity.CallActionStatus.None
                VoiceActivity.callActionDetail = VoiceActivity.CallActionDetail.None
                return
            }
            val data = remoteMessage.getData()
            // The Int conversion keeps only the low 32 bits of the millisecond clock, so the id
            // may be negative; it only tags the invite passed on to VoiceActivity.
            val notificationId = System.currentTimeMillis().toInt()
            // handleMessage returns true when the data is a Twilio Voice payload and reports
            // invites and cancellations through the listener; cancellations are only logged.
            val handled = Voice.handleMessage(this, data, object : MessageListener {
                override fun onCallInvite(callInvite: CallInvite) {
                    notify(callInvite, notificationId)
                }

                override fun onCancelledCallInvite(cancelledCallInvite: CancelledCallInvite, callException: CallException?) {
                    LogUtils.d("onCancelledCallInvite")
                }
            })
            if (!handled) {
                Log.e(TAG, "The message was not a valid Twilio Voice SDK payload: " +
                        remoteMessage.getData())
            }
        }
    }

    override fun onNewToken(token: String) {
        // Both checks guard sendNewToken, which dereferences twilioAccessToken with !!; before a
        // user is known, the new token is not sent anywhere.
        if (UserDetailInfo.userId != "" && UserDetailInfo.twilioAccessToken != null) {
            sendNewToken(token)
        }
    }

    /**
     * Sends the token to the app server in the background and registers it with Twilio on the FCM
     * channel. Registration success is ignored, while failures are logged and shown in a dialog.
     */
    private fun sendNewToken(token: String) {
        val map = HashMap<String?, String?>()
        map.put("id", UserDetailInfo.userId)
        map.put("token", token)

        BasePostAsyncTask(applicationContext, map as Map<String, Any>, ServerConfig.PUSH_TOKEN_ADD).execute()
        Voice.register(UserDetailInfo.twilioAccessToken!!, Voice.RegistrationChannel.FCM, token,
                object : RegistrationListener {
                    override fun onRegistered(accessToken: String, fcmToken: String) {
                    }

                    override fun onError(error: RegistrationException, accessToken: String, fcmToken: String) {
                        val message = String.format("Registration Error: %d, %s", error.errorCode, error.message)
                        Log.e(TAG, message)
                        IOSDialog.Builder(applicationContext)
                                .setTitle(R.string.alert_title)
                                .setMessage(message)
                                .setPositiveButton(R.string.server_alert_confirm) { dialog, which -> }
                                .show()
                    }
                })
    }

    private fun notify(callInvite: CallInvite, notificationId: Int) {
        LogUtils.outd("==voice==", "notify", "CallInvite.State-----notificationId ", "" + notificationId)
        // Records that a call is in progress before handing the invite on to VoiceActivity.
        UserDetailInfo.setIsTelCalling(true)
        sendCallInviteToActivity(callInvite, notificationId)
    }

    private fun sendCallInviteToActivity(callInvite: CallInvite, notificationId: Int) {
        val from = callInvite.getFrom()
        // The block list is one comma-separated string. A null list becomes empty, and trailing
        // empty entries are dropped, so "a,b," gives [a, b] and "" gives no entries.
        val blockList: Array<String> = (UserDetailInfo.blockList ?: "").split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        // An exact match of the caller identity silently drops the invite: no activity starts and
        // nothing is logged.
        for (s in blockList) {
            if (from == s) {
                return
            }
        }
        val intent = Intent(this, VoiceActivity::class.java)
        intent.action = VoiceActivity.ACTION_INCOMING_CALL
        intent.putExtra(VoiceActivity.INCOMING_CALL_NOTIFICATION_ID, notificationId)
        intent.putExtra(VoiceActivity.INCOMING_CALL_INVITE, callInvite)
        // NEW_TASK is needed to start an activity from a service context; SINGLE_TOP lets a
        // VoiceActivity already on top receive the invite through onNewIntent instead of being
        // recreated.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }

    /**
     * Notification.Builder with a channel id needs API 26, hence the target annotation; the
     * notification opens pendingIntent and cancels itself when tapped.
     */
    @TargetApi(Build.VERSION_CODES.O)
    fun buildNotification(text: String, pendingIntent: PendingIntent, extras: Bundle): Notification {
        return Notification.Builder(applicationContext,
                CHAT_CHANNEL)
                .setSmallIcon(R.drawable.ic_btn_hangup)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setExtras(extras)
                .setAutoCancel(true)
                .build()
    }

    companion object {

        private var TAG = "VoiceFCMService"

        private var CHAT_CHANNEL = "default"

        private val SID_KEY = "SID"
        /**
         * These fields hold the last parsed push values and are shared by all service instances
         * and calls; each message overwrites only the fields it sets.
         */
        internal var messagetype: String? = null
        internal var title: String? = null
        internal var body: String? = null

        internal var calltype: String? = null
        internal var cid: String? = null
        internal var coin: String? = null

        private val NOTIFICATION_ID_KEY = "NOTIFICATION_ID"
    }
}
