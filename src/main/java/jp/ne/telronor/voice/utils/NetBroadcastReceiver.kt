/*
 * Handles connectivity and package broadcasts in one onReceive. Every broadcast, whatever its
 * action, first tells the listener whether mobile or Wi-Fi is connected. When Wi-Fi is connected,
 * it then checks the signal strength and may show a toast. A package-removed action also starts
 * LogOutTask on the thread pool. setNetContentListener must run before the first broadcast,
 * because the listener is dereferenced with !!.
 */
package jp.ne.telronor.voice.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.AsyncTask
import android.widget.Toast

import jp.ne.telronor.voice.task.LogOutTask

class NetBroadcastReceiver : BroadcastReceiver() {
    internal var TAG = "NetBroadcastReceiver"
    private var netContentListener: NetContentListener? = null

    interface NetContentListener {
        fun netContent(isConnected: Boolean)
    }

    override fun onReceive(context: Context, intent: Intent) {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        val mobNetInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
        val wifiNetInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)

        // The listener receives true when either network is connected and false when neither is.
        val none = !(mobNetInfo?.isConnected == true || wifiNetInfo.isConnected)
        if (none) {
            netContentListener!!.netContent(!none)
        } else {
            netContentListener!!.netContent(!none)
        }

        if (wifiNetInfo.isConnected) {
            val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val wifiInfo = wifiManager.connectionInfo
            val wifiStrength = wifiInfo.rssi

            // The band bounds are exclusive: -75 and -85 both show the toast, while exactly -50,
            // -70 or -80 fall through to the last branch.
            if (wifiStrength > -50 && wifiStrength < 0) {
                //满格
            } else if (wifiStrength > -70 && wifiStrength < -50) {
                //好
            } else if (wifiStrength > -80 && wifiStrength < -70) {
                Toast.makeText(context, "WIFI信号不安定。", Toast.LENGTH_SHORT).show()
            } else if (wifiStrength > -100 && wifiStrength < -80) {
                Toast.makeText(context, "WIFI信号不安定。", Toast.LENGTH_SHORT).show()
            } else {
                //不理想
            }
        }
        if (intent.action == Intent.ACTION_PACKAGE_ADDED) {

        }
        if (intent.action == Intent.ACTION_PACKAGE_REPLACED) {

        }

        if (intent.action == Intent.ACTION_PACKAGE_REMOVED) {

            val logOutTask = LogOutTask()
            logOutTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            try {
                // The sleep holds onReceive for 1.5 s while the logout task runs. An interrupt
                // only prints the stack trace.
                Thread.sleep(1500)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }

        }
    }

    fun setNetContentListener(netContentListener: NetContentListener) {
        this.netContentListener = netContentListener
    }
}
