/*
 * Runs a coin shop screen: it lists coin packages fetched from the server and sells them through
 * the Play in-app billing service (AIDL, API version 3). onCreate binds the billing service, and
 * when it connects, checkReceipt sends any purchases not yet consumed to the payment endpoint.
 * Tapping a row first asks the server whether the item may be bought, then buy() starts the
 * billing flow with request code 1001. onActivityResult base64-encodes the returned purchase data,
 * posts it with its signature through PaymentTask, consumes the purchase once the server replies,
 * refreshes the coin total and logs analytics. callbackClick sets the fields item, coin, coinPrice
 * and spCoin, and the result handling reads them later, so a purchase result depends on a row
 * having been accepted first.
 */
package jp.ne.telronor.voice.ui.activity

import android.app.Activity
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import com.android.vending.billing.IInAppBillingService
import com.facebook.appevents.AppEventsLogger
import com.google.firebase.analytics.FirebaseAnalytics

import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.nio.charset.Charset
import java.text.DecimalFormat

import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.adapter.CoinAdapter
import jp.ne.telronor.voice.config.AppConfig
import jp.ne.telronor.voice.config.ServerConfig
import jp.ne.telronor.voice.info.CoinInfo
import jp.ne.telronor.voice.info.savedate.UserDetailInfo
import jp.ne.telronor.voice.task.BaseAsyncTask
import jp.ne.telronor.voice.task.GetTotalCoinTask
import jp.ne.telronor.voice.task.PaymentTask
import jp.ne.telronor.voice.ui.view.DynamicHeightView
import jp.ne.telronor.voice.utils.AlertUtil
import jp.ne.telronor.voice.utils.FAUtil
import jp.ne.telronor.voice.utils.LogUtils
import jp.ne.telronor.voice.utils.Utils

import org.json.JSONException
import org.json.JSONObject

class BuyCoinActivity : BaseActivity(), CoinAdapter.CallbackListener {

    private var close: ImageView? = null

    /**
     * Coin amount of the accepted row. The Firebase purchase event sends it as both the item name
     * and the coin value.
     */
    var coin: String? = null
    private var coinAdapter: CoinAdapter? = null
    private var coinCount: TextView? = null
    private var coinList: ListView? = null
    /**
     * Price of the accepted row as a decimal string. onActivityResult parses it with
     * Double.valueOf for Adjust revenue, and the Facebook event parses it again, so it must be set
     * before a billing result arrives.
     */
    var coinPrice: String? = null
    /**
     * Last coin total received by push. It is shown only when the message type is 8.
     */
    private var coinUpdate = 0
    private var coin_lbl: TextView? = null

    /**
     * Signature of the latest billing result. The literal fallback in onActivityResult means it is
     * never null after that method runs.
     */
    private var dataSignature: String? = null
    /**
     * Keeps onResume and onPause from registering or unregistering the receiver twice.
     */
    private var isReceiverRegistered = false

    /**
     * Row chosen in callbackClick. The payment callback reads it again to remove the row and to
     * take the sku for the Facebook event.
     */
    var item: CoinInfo? = null
    private var mFirebaseAnalytics: FirebaseAnalytics? = null
    /**
     * Null until the billing service connects and again after it disconnects. Every use goes
     * through !! inside a try/catch, so calls made before connection end in a logged exception.
     */
    private var mService: IInAppBillingService? = null
    var point_bnr: DynamicHeightView? = null
    private var productId: String? = null
    /**
     * Popular flag of the accepted row. When it is 1, the row is removed from the list after the
     * server confirms the purchase.
     */
    var spCoin = 0
    private var status = 0
    /**
     * Message type of the last push. It persists between broadcasts, so a broadcast without both
     * extras reuses the previous type and coin total.
     */
    private var type = 0

    private val TAG = "BuyCoinActivity"
    private val coinInfos = ArrayList<CoinInfo>()
    /**
     * Formats a number with a yen sign and thousands grouping, e.g. 1200 becomes ¥1,200.
     */
    internal var yenFormat = DecimalFormat("\u00A5###,###")
    /**
     * When the service connects, checkReceipt runs at once, so leftover purchases are redeemed
     * before any new purchase is started.
     */
    internal var mServiceConn: ServiceConnection = object : ServiceConnection {
        override fun onServiceDisconnected(componentName: ComponentName) {
            mService = null
        }

        override fun onServiceConnected(componentName: ComponentName, iBinder: IBinder) {
            mService = IInAppBillingService.Stub.asInterface(iBinder)
            checkReceipt()
        }
    }
    /**
     * Reacts to FCM_PUSH_MESSAGE local broadcasts while the screen is resumed. Both extras must be
     * present and must be decimal integers. For example, coinupdate "150" with messagetype "8"
     * shows "所持coin：150" and stores 150.
     */
    private val mHandler = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.getStringExtra("coinupdate") != null && intent.getStringExtra("messagetype") != null) {
                coinUpdate = Integer.parseInt(intent.getStringExtra("coinupdate"))
                type = Integer.parseInt(intent.getStringExtra("messagetype"))
            }
            if (type == 8) {
                if (coinCount != null) {
                    coinCount!!.text = "所持coin：" + coinUpdate
                }

                UserDetailInfo.setCoinCount(coinUpdate)
            }
        }
    }

    /**
     * Order matters here. initView finds the views that initListen attaches listeners to, and
     * reload hides the list and schedules a rebuild while GetCoinInfoTask fetches fresh package
     * data.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
        setContentView(R.layout.activity_buy_coin)
        val intent = Intent("com.android.vending.billing.InAppBillingService.BIND")
        // Binding with an implicit service intent requires an explicit package on Android 5.0 and
        // later, so the Play Store package is set here.
        intent.setPackage("com.android.vending")
        bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)
        initView()
        initListen()
        reload()
        GetCoinInfoTask().execute()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        LogUtils.outd("コイン購入", "onActivityResult", "3----課金Start:requestCode", "" + requestCode)
        // 1001 is the request code that buy() passes to startIntentSenderForResult.
        if (requestCode == 1001) {
            val responseCode = data!!.getIntExtra("RESPONSE_CODE", 0)
            // The fallback text is not JSON. If purchase data is missing, the JSONObject call
            // below throws, and the server call and analytics are skipped.
            val purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA") ?: "miss purchase"
            dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE") ?: "miss signature"
            LogUtils.outd("コイン購入", "onActivityResult", "4----課金Start:responseCode", "" + responseCode)
            LogUtils.outd("コイン購入", "onActivityResult", "4----課金Start:purchaseData", "" + purchaseData)
            LogUtils.outd("コイン購入", "onActivityResult", "4----課金Start:dataSignature", "" + dataSignature)
            var receipt = ""
            // The fallback assigned above means this test always passes. Base64 flag 0 is DEFAULT,
            // which inserts line breaks every 76 characters.
            if (dataSignature != null) {
                val bytes = purchaseData.toByteArray(Charset.forName("UTF-8"))
                try {
                    receipt = Base64.encodeToString(bytes, 0)
                    LogUtils.outd("コイン購入", "onActivityResult", "5----課金Start:Base64変換したレシート", "" + receipt)
                } catch (e: UnsupportedEncodingException) {
                    e.printStackTrace()
                }

            }
            // -1 is Activity.RESULT_OK, which means the user completed the billing flow.
            if (resultCode == -1) {
                try {
                    val json = JSONObject(purchaseData)
                    productId = json.getString("productId")
                    LogUtils.outd("コイン購入", "onActivityResult", "6----課金OK:レシート取得したJSON", "" + json)
                    LogUtils.outd("コイン購入", "onActivityResult", "6----課金OK:productId", "" + productId!!)
                    UserDetailInfo.setIsPurchased("1")
                    val map = HashMap<String, String?>()
                    map.put("uid", UserDetailInfo.userId)
                    map.put("receipt", receipt)
                    map.put("signature", dataSignature)
                    map.put("os_type", AppConfig.os_type)
                    val paymentTask = PaymentTask(map as Map<String, String>)
                    paymentTask.setOnCallBack(object : PaymentTask.CallBackTask() {
                        override fun CallBack(result: JSONObject) {
                            // purchase_status "1" means the server credited the coins. Both
                            // branches consume the purchase so it can be bought again, and only
                            // the success branch refreshes the list, the total and the Facebook
                            // event.
                            if (result.getString("purchase_status") == "1") {
                                this@BuyCoinActivity.use(purchaseData)
                                if (spCoin == 1) {
                                    // A popular package is taken off the list after it has been
                                    // bought once.
                                    coinAdapter!!.remove(this@BuyCoinActivity.item)
                                    coinAdapter!!.notifyDataSetChanged()
                                }
                                this@BuyCoinActivity.check()
                                getBuyCoinEvent(this@BuyCoinActivity.item!!.sku, this@BuyCoinActivity.coinPrice!!)
                                this@BuyCoinActivity.initCoinLbl()
                            } else {
                                this@BuyCoinActivity.use(purchaseData)
                                val builder = AlertDialog.Builder(this@BuyCoinActivity)
                                builder.setTitle("コイン購入失敗")
                                        .setMessage("コインの購入処理を完了させるため、\nアプリを完全に終了し、再度アプリを起動してください。\n再起動してもコインが付与されない場合は、\nマイページのコイン購入履歴をご確認の上、\n下記メールアドレスまでご連絡ください。\n\nsupport@mail.example")
                                        .setPositiveButton("はい", object : DialogInterface.OnClickListener {
                                            override fun onClick(dialogInterface: DialogInterface, which: Int) {
                                            }
                                        })
                                val dialog = builder.create()
                                dialog.setCancelable(false)
                                dialog.show()
                            }
                        }
                    })
                    // The Adjust and Firebase events below are sent right after the request
                    // starts, without waiting for the server's reply, so they are recorded
                    // whatever purchase_status turns out to be.
                    paymentTask.execute(ServerConfig.PAY_MENT)
                    val adjustEvent = AdjustEvent("YOUR_ADJUST_EVENT_TOKEN")
                    // The price string is the revenue in yen, e.g. "480" becomes 480.0 JPY. The
                    // Base64 receipt is used as the order id.
                    adjustEvent.setRevenue(java.lang.Double.valueOf(this.coinPrice!!)!!, "JPY")
                    adjustEvent.setOrderId(receipt)
                    Adjust.trackEvent(adjustEvent)

                    val bundle = Bundle()
                    bundle.putString(FAUtil.EVENT_PARAM.USER_ID, FAUtil.setStr(UserDetailInfo.userId))
                    bundle.putString(FAUtil.EVENT_PARAM.USER_NAME, FAUtil.setStr(UserDetailInfo.userName))
                    bundle.putString(FAUtil.EVENT_PARAM.USER_TYPE, FAUtil.setStr(UserDetailInfo.userType))
                    bundle.putString(FAUtil.EVENT_PARAM.PURCHASE_ITEM_ID, FAUtil.setStr(productId))
                    bundle.putString(FAUtil.EVENT_PARAM.PURCHASE_ITEM_NAME, FAUtil.setStr(coin))
                    bundle.putString(FAUtil.EVENT_PARAM.PRICE_AT, FAUtil.setStr(coinPrice))
                    bundle.putString(FAUtil.EVENT_PARAM.PURCHASE_COIN, FAUtil.setStr(coin))
                    FAUtil.addFAnalyticsEventLog(mFirebaseAnalytics!!, FAUtil.EVENT_NAME.PURCHASE, FAUtil.EVENT_DETAIL.PURCHASE, bundle)
                } catch (e2: JSONException) {
                    e2.printStackTrace()
                }

            }
        }
    }

    /**
     * The receiver is registered only while the screen is in the foreground. The point banner is
     * shown only when no telephone number is stored.
     */
    override fun onResume() {
        super.onResume()
        Adjust.onResume()
        registerReceiver()

        if (UserDetailInfo.getTelNumber() != "") {
            point_bnr?.visibility = View.GONE
        } else {
            point_bnr?.visibility = View.VISIBLE
        }
    }

    override fun onPause() {
        super.onPause()
        Adjust.onPause()
        unregisterReceiver()
    }

    /**
     * The service is unbound only while a connection is held. After a disconnect, mService is null
     * and unbinding is skipped.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (mService != null) {
            unbindService(mServiceConn)
        }
    }

    private fun initView() {
        // The coin total is requested before coin_lbl is looked up. This works because the task's
        // callback arrives after this synchronous setup, and the callback also checks for null.
        initCoinLbl()
        this.coinList = findViewById<View>(R.id.coin_list) as ListView?
        this.point_bnr = findViewById<View>(R.id.point_bnr) as DynamicHeightView?
        this.coin_lbl = findViewById<View>(R.id.coin_lbl) as TextView?
        this.close = findViewById<View>(R.id.close) as ImageView?

        this.coinAdapter = CoinAdapter(this)
        // This first adapter stays empty. showCoinList replaces it once package data is available.
        this.coinAdapter!!.setListener(this)
        this.coinList!!.adapter = this.coinAdapter
    }

    /**
     * Fetches the user's coin total, stores it in UserDetailInfo and shows it. The response must
     * hold an integer "total".
     */
    private fun initCoinLbl() {
        val getTotalCoinTask = GetTotalCoinTask()
        getTotalCoinTask.setOnCallBack(object : GetTotalCoinTask.CallBackTask() {
            override fun CallBack(result: JSONObject) {
                val coinCount = result.getInt("total")
                UserDetailInfo.setCoinCount(coinCount)
                if (this@BuyCoinActivity.coin_lbl != null)
                    this@BuyCoinActivity.coin_lbl!!.text = "所持coin：" + coinCount
            }
        })
        getTotalCoinTask.execute()
    }

    private fun reload() {
        // The list stays hidden until showCoinList makes it visible.
        this.coinList!!.visibility = View.GONE
        // The list is built 1000 ms later from json_string, which GetCoinInfoTask fills in the
        // background and then builds the list again from. If the fetch has not finished by then,
        // the list uses whatever json_string already held. That may be data from an earlier
        // screen, because it lives in the companion object.
        Handler().postDelayed({ showCoinList() }, 1000)
    }

    /**
     * Runs twice per screen, once from the delayed post in reload and once after GetCoinInfoTask
     * finishes. Each run builds a new adapter and reattaches the click listener.
     */
    private fun showCoinList() {
        this@BuyCoinActivity.coinAdapter = createCoinAdapter()
        this@BuyCoinActivity.coinAdapter!!.setListener(this@BuyCoinActivity)
        this@BuyCoinActivity.coinList!!.setAdapter(this@BuyCoinActivity.coinAdapter)
        this@BuyCoinActivity.coinList!!.setVisibility(View.VISIBLE)
    }

    private fun createCoinAdapter(): CoinAdapter {
        val coinAdapter = CoinAdapter(this)
        coinAdapter.addAll(createCoinInfos())
        return coinAdapter
    }

    /**
     * Expects an object whose "result" array holds entries with all eight keys. A missing key
     * throws a JSONException, which ends parsing and keeps the entries added so far. Entries are
     * appended to the coinInfos field, which this method does not clear, and the same list is
     * returned. When json_string is null, nothing is added.
     */
    private fun createCoinInfos(): ArrayList<CoinInfo> {
        if (json_string != null) {
            try {
                val jsonArray = JSONObject(json_string).getJSONArray("result")
                val length = jsonArray.length()

                for (i in 0 until length) {
                    val jsonObject = jsonArray.getJSONObject(i)

                    this.coinInfos.add(CoinInfo(
                                jsonObject.getString("item_id"),
                                jsonObject.getString("coin"),
                                jsonObject.getInt("price_at"),
                                jsonObject.getInt("coin_discount"),
                                jsonObject.getInt("populer"),
                                jsonObject.getString("sub_title"),
                                jsonObject
                                        .getString("time_sp_info"),
                                jsonObject.getString("discount_info")))
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }
        return this.coinInfos
    }

    private fun initListen() {
        // RESULT_OK is returned only when the caller started this screen with fromCastProfile set
        // to true. Otherwise the result stays unset.
        close?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (this@BuyCoinActivity.getIntent().getBooleanExtra("fromCastProfile", false)) {
                    this@BuyCoinActivity.setResult(Activity.RESULT_OK)
                }
                this@BuyCoinActivity.finish()
            }
        })
        // The banner opens telephone authentication. onResume hides it once a number is stored.
        this.point_bnr?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val intent = Intent(this@BuyCoinActivity.applicationContext, TelAuthActivity::class.java)
                this@BuyCoinActivity.startActivity(intent)
            }
        })

        // Once the main view is measured, keep its bottom clear of the point banner
        val mainView: LinearLayout = findViewById<LinearLayout>(R.id.main_view)
        mainView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Until the view has a size, the listener stays registered and returns on every
                // layout pass.
                if (mainView.measuredHeight <= 0 || mainView.measuredWidth <= 0) {
                    return
                }
                mainView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                val layoutParams = mainView.layoutParams as RelativeLayout.LayoutParams
                // The bottom margin is set to the banner's measured height, so the list is not
                // hidden behind the banner.
                layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.rightMargin, point_bnr!!.measuredHeight)
            }
        })
    }

    /**
     * Asks the server whether this user may buy the item before billing starts. When the JSON
     * "result" is true, buy() starts the flow, and the fields read later by onActivityResult are
     * filled in straight after. When it is false, an alert closes the screen. A null response does
     * nothing.
     */
    override fun callbackClick(pos: Int) {
        this.item = coinList!!.getItemAtPosition(pos) as CoinInfo
        val url = ServerConfig.CHECK_CAN_BUY + String.format("user_id=%s&item_id=%s", UserDetailInfo.userId, this.item!!.sku)
        val baseAsyncTask = BaseAsyncTask(this, url)
        baseAsyncTask.setOnCallBack(object : BaseAsyncTask.CallBackTask() {
            override fun CallBack(result: JSONObject?) {
                if (result != null) {
                    if (result.getBoolean("result")) {
                        val item = item!!
                        buy(item.sku, item.price)
                        coin = item.coinCount
                        coinPrice = item.price.toString()
                        spCoin = item.popular
                        return
                    }
                    AlertUtil.showAlert(this@BuyCoinActivity, "", "コインショップを読み込み直してください。", {
                        this@BuyCoinActivity.finish()
                    }).show()
                }
            }
        })
        baseAsyncTask.execute()
    }

    /**
     * If checkReceipt finds owned purchases not yet consumed, those are redeemed and no new
     * purchase flow starts. The user id is passed as the developer payload. A non-zero
     * RESPONSE_CODE ends the method without showing anything.
     */
    fun buy(item: String?, price: Int) {
        try {

            if (checkReceipt()) {
                return
            }

            LogUtils.outd("コイン購入", "buy", "1----購入Item", "" + item!!)
            val buyIntent = mService!!.getBuyIntent(3, packageName, item, "inapp", UserDetailInfo.userId)
            val responseCode = buyIntent.getInt("RESPONSE_CODE")
            LogUtils.outd("コイン購入", "buy", "2----購入Itemレスポンスコード", "" + responseCode)
            if (responseCode == 0) {
                val pendingIntent = buyIntent.getParcelable<PendingIntent>("BUY_INTENT")
                startIntentSenderForResult(pendingIntent!!.intentSender, 1001, Intent(), 0, 0, 0)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.i(TAG, "buy unsuccessfully finished.")
        }

    }

    /**
     * Sends each owned in-app purchase with a signature at the same index to the payment endpoint,
     * and returns true if at least one was sent. A purchase that fails to parse throws into the
     * outer catch, which ends the loop, and the return value then reflects only the purchases sent
     * before it.
     */
    private fun checkReceipt(): Boolean {
        var hasPurchases = false
        try {
            val ownedItems = mService!!.getPurchases(3, getPackageName(), "inapp", null)
            val responseCode = ownedItems.getInt("RESPONSE_CODE")
            LogUtils.outd("コイン購入", "use", "8----課金use:RESPONSE_CODE", "" + responseCode)
            if (responseCode == 0) {
                var purchaseDataList: ArrayList<String>? = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST")
                if (purchaseDataList == null) {
                    purchaseDataList = ArrayList()
                }
                var signatureList: ArrayList<String>? = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST")
                if (signatureList == null) {
                    signatureList = ArrayList()
                }

                val size = purchaseDataList.size
                for (index in 0 until size) {
                    val purchaseData = purchaseDataList[index]
                    // A purchase with no matching signature entry is skipped and does not count
                    // toward the return value.
                    if (signatureList.size > index) {
                        val signature = signatureList[index]
                        var receipt = ""
                        if (purchaseData != null && signature != null) {
                            try {
                                val json = JSONObject(purchaseData)
                                Log.i(TAG, "レシート取得したJSON:" + json)
                                productId = json.getString("productId")
                                Log.i(TAG, "商品ID:" + productId!!)
                                val bytes = purchaseData.toByteArray(Charset.forName("UTF-8"))
                                receipt = Base64.encodeToString(bytes, 0)
                                Log.i(TAG, "Base64変換したレシート:$receipt")
                                LogUtils.outd("コイン購入", "onActivityResult", "5----課金Start:Base64変換したレシート", "" + receipt)
                            } catch (e: UnsupportedEncodingException) {
                                e.printStackTrace()
                            }

                        }
                        val map = HashMap<String, String?>()
                        map.put("uid", UserDetailInfo.userId)
                        map.put("receipt", receipt)
                        map.put("signature", signature)
                        map.put("os_type", AppConfig.os_type)
                        val paymentTask = PaymentTask(map as Map<String, String>)
                        paymentTask.setOnCallBack(object : PaymentTask.CallBackTask() {
                            override fun CallBack(result: JSONObject) {
                                // This path consumes the purchase and refreshes the total, but
                                // sends no Adjust, Firebase or Facebook events.
                                if (result.getString("purchase_status") == "1") {
                                    use(purchaseData)
                                    check()
                                    initCoinLbl()
                                } else {
                                    this@BuyCoinActivity.use(purchaseData)
                                    val builder = AlertDialog.Builder(this@BuyCoinActivity)
                                    builder.setTitle("コイン購入失敗")
                                            .setMessage("コインの購入処理を完了させるため、\nアプリを完全に終了し、再度アプリを起動してください。\n再起動してもコインが付与されない場合は、\nマイページのコイン購入履歴をご確認の上、\n下記メールアドレスまでご連絡ください。\n\nsupport@mail.example")
                                            .setPositiveButton("はい", object : DialogInterface.OnClickListener {
                                                override fun onClick(dialogInterface: DialogInterface, which: Int) {
                                                }
                                            })
                                    val dialog = builder.create()
                                    dialog.setCancelable(false)
                                    dialog.show()
                                }
                            }
                        })
                        paymentTask.execute(ServerConfig.PAY_MENT)
                        hasPurchases = true
                    }
                }
            }
        } catch (e2: Exception) {
            e2.printStackTrace()
        }

        return hasPurchases
    }

    /**
     * Consumes a purchase by its purchaseToken so Play stops listing it as owned and it can be
     * bought again. A response of 0 means success, and any other code is only logged. Failures,
     * including a null productId in the log line, end in the catch.
     */
    private fun use(purchaseData: String) {
        try {
            val purchaseToken = JSONObject(purchaseData).getString("purchaseToken")
            val consumePurchase = mService!!.consumePurchase(3, packageName, purchaseToken)
            LogUtils.outd("コイン購入", "use", "9----課金use:response", "" + consumePurchase)
            if (consumePurchase == 0) {
                Log.i(TAG, productId!! + "を消費しました。")
                LogUtils.outd("コイン購入", "use", "9----課金use:成功", "" + consumePurchase)
                return
            }
            LogUtils.outd("コイン購入", "use", "9----課金use:失敗", "" + consumePurchase)
            Log.i(TAG, "buy unsuccessfully finished.$purchaseData")
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Reads the owned purchases after a successful purchase and only logs each one's productId and
     * purchaseToken. Nothing it reads changes screen state.
     */
    private fun check() {
        LogUtils.outd("コイン購入", "check", "10----課金check:start", "")
        try {
            val purchases = mService!!.getPurchases(3, packageName, "inapp", null)
            val responseCode = purchases.getInt("RESPONSE_CODE")
            LogUtils.outd("コイン購入", "check", "11----課金check:response", "" + responseCode)
            if (responseCode == 0) {
                purchases.getStringArrayList("INAPP_PURCHASE_ITEM_LIST")
                val purchaseDataList = purchases.getStringArrayList("INAPP_PURCHASE_DATA_LIST")
                purchases.getStringArrayList("INAPP_DATA_SIGNATURE_LIST")
                purchases.getString("INAPP_CONTINUATION_TOKEN")
                val size = purchaseDataList!!.size
                for (i in 0 until size) {
                    val purchaseData = purchaseDataList[i]
                    LogUtils.outd("コイン購入", "check", "11----課金check:purchaseData", "" + purchaseData)
                    val json = JSONObject(purchaseData)
                    val itemId = json.getString("productId")
                    val purchaseToken = json.getString("purchaseToken")
                    LogUtils.outd("コイン購入", "check", "11----課金check:productId", "" + itemId)
                    LogUtils.outd("コイン購入", "check", "11----課金check:purchaseToken", "" + purchaseToken)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun registerReceiver() {
        if (!isReceiverRegistered) {
            // Uses the app's local broadcasts, not system broadcasts. The filter action has to
            // match the one used when push messages are forwarded.
            LocalBroadcastManager.getInstance(this).registerReceiver(mHandler, IntentFilter("FCM_PUSH_MESSAGE"))
            isReceiverRegistered = true
        }
    }

    private fun unregisterReceiver() {
        if (isReceiverRegistered) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mHandler)
            isReceiverRegistered = false
        }
    }

    /**
     * Logs a Facebook purchase event valued at price in JPY. For example, sku "x" and price "480"
     * give the content [{"id": "x", "quantity": 1}] and a value of 480.0.
     */
    fun getBuyCoinEvent(buyCoinAmount: String?, price: String) {
        val logger = AppEventsLogger.newLogger(this)

        val params = Bundle()
        params.putString("fb_currency", "JPY")
        params.putString("fb_content_type", "product")
        params.putString("fb_content", "[{\"id\": \"" + buyCoinAmount + "\", \"quantity\": 1}]")

        logger.logEvent("fb_mobile_purchase", java.lang.Double.valueOf(price), params)
    }

    /**
     * Downloads the coin package JSON and shares it through the companion fields. onPreExecute
     * builds the URL on the main thread. doInBackground reads the body and returns null on URL or
     * IO errors. onPostExecute stores the result and rebuilds the list, so a failed fetch stores
     * null and the rebuilt list gets no new entries.
     */
    inner class GetCoinInfoTask : AsyncTask<Void, Void, String>() {

        override fun doInBackground(vararg voids: Void): String? {
            try {
                val connection = URL(json_url).openConnection() as HttpURLConnection
                val result = Utils.convertInputStreamToString(connection.inputStream)
                connection.disconnect()
                return result
            } catch (e: MalformedURLException) {
                e.printStackTrace()
                return null
            } catch (e: IOException) {
                e.printStackTrace()
                return null
            }

        }

        override fun onPreExecute() {
            json_url = ServerConfig.GET_COIN_INFO + "id=" + UserDetailInfo.userId
            Log.i("コイン情報取得URL", json_url)
        }

        override fun onProgressUpdate(vararg voids: Void) {
            super.onProgressUpdate(*voids)
        }

        override fun onPostExecute(result: String?) {
            json_string = result
            showCoinList()
        }
    }

    /**
     * These fields belong to the class rather than to one screen, so they keep their values across
     * BuyCoinActivity instances in the same process.
     */
    companion object {
        var json_string: String? = null
        var json_url: String? = null
    }


}
