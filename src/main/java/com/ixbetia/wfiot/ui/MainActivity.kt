/*
 * Hosts an H5 page inside a WFWebView and relays native events to its JavaScript through the web
 * view client's bridge. onCreate registers the JS handlers and loads either the page named in the
 * launch params or the home page, and in the home-page case it also starts an H5 version check. It
 * then pushes itself onto PageManager's stack and registers network and Bluetooth receivers, which
 * onDestroy unregisters. Lifecycle callbacks send foreground/background and appear/disappear
 * notices to JS. Back presses go first to a JS goBack handler, and otherwise a page is popped or
 * the user is asked to exit. A privacy dialog with two clickable links is shown until the user
 * accepts it for the current version code, and the answer is stored through SPUtil.
 */
package com.ixbetia.wfiot.ui

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.AbsoluteSizeSpan
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import android.widget.TextView
import com.ixbetia.libmap.MapManager
import com.ixbetia.libsmartconfig.AirKissManager
import com.ixbetia.wfiot.R
import com.ixbetia.wfiot.model.Config
import com.ixbetia.wfiot.persenter.BluetoothManager
import com.ixbetia.wfiot.persenter.BluetoothStateReceiver
import com.ixbetia.wfiot.persenter.FileManager
import com.ixbetia.wfiot.persenter.IBluetoothStatusListener
import com.ixbetia.wfiot.persenter.INetworkStatusListener
import com.ixbetia.wfiot.persenter.JavascriptReflectionController
import com.ixbetia.wfiot.persenter.NetWorkStateReceiver
import com.ixbetia.wfiot.persenter.PageManager
import com.ixbetia.wfiot.persenter.ScannerManager
import com.ixbetia.wfiot.persenter.VersionCheck
import com.ixbetia.wfiot.persenter.VersionCheckAdapter
import com.ixbetia.wfiot.privacy.AppUtil
import com.ixbetia.wfiot.privacy.PrivacyDialog
import com.ixbetia.wfiot.privacy.PrivacyPolicyActivity
import com.ixbetia.wfiot.privacy.SPUtil
import com.ixbetia.wfiot.privacy.TermsActivity
import com.ixbetia.wfiot.scan.BLEScanActivity
import com.ixbetia.wfiot.thridpart.WVJBWebViewClient
import com.ixbetia.wfiot.ui.widget.WFWebView
import com.ixbetia.wfiot.utils.AppLift
import com.ixbetia.wfiot.utils.LocaleUtils
import com.ixbetia.wfiot.utils.json.JsonData
import com.ixbetia.wfiot.utils.log.Logger
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicBoolean

/**
 * equals and hashCode use the id from the launch params, so two instances launched with the same
 * id compare equal. All instances without params share the id "unknow-page".
 */
class MainActivity : AppCompatActivity(), IWebViewActivity {
    private val TAG = "MainActivity"

    //    提供与JS通信的接口类
    private var mJavascriptReflectionController: JavascriptReflectionController? = null
    /**
     * Assigned in onCreate and read everywhere with !!, so any method that touches it must run
     * after onCreate has set it.
     */
    internal var mWebView: WFWebView? = null

    private val GOOGLE_SIGN_IN = 9001

    //    创建这个activity时的一些参数
    private val KEY_URL = "url"
    private val KEY_ID = "id"
    private val KEY_PARAMS = "params"
    /**
     * Launch parameters read from the KEY_PARAMS extra. When they are null, onCreate loads the
     * home page and runs the H5 version check instead of opening a given page.
     */
    private var mParams: JsonData? = null

    /**
     * Stays false until the first onResume. onResume skips viewDidAppear on that first resume and
     * sends it on every later one.
     */
    private var isCreate = AtomicBoolean(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        mWebView = findViewById<WFWebView>(R.id.webview)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.CUPCAKE) {
            val mWebSettings = mWebView!!.settings
            // 允许webView对文件的操作
            mWebSettings.allowFileAccess = true
        }

//        初始化JavascriptReflectionController并注册所有处理器
        mJavascriptReflectionController = JavascriptReflectionController(this)
        mJavascriptReflectionController!!.registerAllWebViewHandler()

//        检查前一个页面是否传递了一些参数过来
        mParams = intent.getSerializableExtra(KEY_PARAMS) as JsonData?
//        如果有参数需要传递，则打开指定页面
        if (mParams != null) {
            // The url value is a path relative to FileManager's root path. For example, a url of
            // "device/index.html" loads Config.SCHEME + rootPath + "device/index.html".
            val url = mParams!!.getString(KEY_URL)
            mWebView!!.loadUrl(Config.SCHEME + FileManager.getInstance().rootPath + url)
            // The whole params object is handed to JS as a JSONObject under the handler name
            // convertParams.
            callJavaScriptFunction("convertParams", mParams!!.toJSONObject())
        } else {
            Logger.v("默认首页:file://" + FileManager.getInstance().homePage)
            mWebView!!.loadUrl(Config.SCHEME + FileManager.getInstance().homePage)
            // The version check runs only on the home-page path, and its adapter does nothing but
            // log completion, progress and not-found.
            VersionCheck.check(this, object : VersionCheckAdapter {
                override fun completion() = Logger.v("H5更新完成")
                override fun progress(percentage: Float) = Logger.v("H5更新进度:$percentage")
                override fun notFound() = Logger.v("没有H5更新")
            })
        }

//        将当前页面加入页面栈
        PageManager.getInstance().pushPage(this)
        // Both listener registrations made here are paired with the unregister calls in onDestroy.
        checkPrivacyPolicy()
        startListenNetworkStatus()
        startListenBluetoothStatus()
    }

//    用于打开扫描Activity
    fun openScan() {
        // Uses startActivity without a request code, so nothing from the scan screen comes back
        // through onActivityResult.
        startActivity(Intent(this, BLEScanActivity::class.java))
    }

    override fun onBackPressed() {
//        若JS注册了回退方法goBack，先交给JS处理，JS未处理时关闭当前页面；若当前页面为根页面，将提示是否退出app
        mWebView!!.getWFWebViewClient().executeJavascript("window.WebViewJavascriptBridge._getRegisterHandler()",
            object : WVJBWebViewClient.JavascriptCallback {
                // Only a result string that contains "goBack" lets JS decide. A null value, or one
                // without that name, goes straight to goBack(). When JS does answer, goBack() runs
                // only if the reply is not the Boolean true.
                override fun onReceiveValue(value: String?) {
                    if (value != null && value.contains("goBack")) {
                        callJavaScriptFunction(
                            "goBack", null
                        ) { canBack -> if (canBack) Logger.v("JS处理返回事件") else goBack() }
                    } else {
                        goBack()
                    }
                }
            })
    }

//    通过AppLift类,可以判断整个应用是否退到后台
    override fun onStop() {
        super.onStop()
        if (!AppLift.isForeground(this)) {
            val json = HashMap<String, Any>()
            json["actionType"] = 2
            // actionType 2 marks the app going to the background, and onResume sends 3 for the
            // return to the foreground.
            callJavaScriptFunction("applicationPerformAction", JSONObject(json))

            Logger.d("applicationPerformAction 退到后台")
        }
    }

    override fun onResume() {
        super.onResume()
        // actionType 3 is sent on each resume for which AppLift.isForeground returns true, not
        // only on the first one.
        if (AppLift.isForeground(this)) {
            val json = HashMap<String, Any>()
            json["actionType"] = 3
            callJavaScriptFunction("applicationPerformAction", json)
            Logger.d("applicationPerformAction 回到前台")
        }

//            通知JS这个页面将显示
        if (isCreate.get()) {
            callJavaScriptFunction("viewDidAppear", null)
        } else {
            isCreate.set(true)
        }

//        将当前activity注册到文件选择器中
        FileManager.getInstance().addFileChooser(this)
    }

    override fun onPause() {
        super.onPause()
//            通知JS这个页面将消失
        callJavaScriptFunction("viewDidDisappear", null)
        // Paired with addFileChooser in onResume, so the registration lasts only while this
        // activity is resumed.
        FileManager.getInstance().removeFileChooser()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Both receivers were registered once in onCreate, so each unregister here matches exactly
        // one registration.
        stopListenNetworkStatus()
        stopListenBluetoothStatus()
    }

    override fun getWebView(): WebView {
        return mWebView!!
    }

    override fun getPageParams(): JsonData? {
        return mParams
    }

    /**
     * Falls back to "unknow-page" when there are no params or they carry no id. equals and
     * hashCode both depend on this value.
     */
    override fun getPageId(): String {
        if (mParams != null) {
            val id = mParams!!.getString(KEY_ID)
            if (id != null) {
                return id
            }
        }
        return "unknow-page"
    }

    override fun dismiss() {
        finish()

//        dismiss 表示该页面结束，这个时候停止Airkiss的配网动作
        AirKissManager.getInstance().stopAirKiss()
    }

    /**
     * Wraps the call in runOnUiThread so it can be called from any thread. The web view client
     * performs the bridge call itself.
     */
    override fun callJavaScriptFunction(functionName: String, params: Any?) {
        runOnUiThread { mWebView!!.getWFWebViewClient().callJavaScriptFunction(functionName, params) }
    }

    /**
     * Collapses the JS reply to a Boolean. Only a reply that is the Boolean true gives true; null,
     * the string "true", numbers and false all give false.
     */
    override fun callJavaScriptFunction(
        functionName: String,
        params: Any?,
        callback: (Boolean) -> Unit
    ) {
        runOnUiThread {
            mWebView!!.getWFWebViewClient().callJavaScriptFunction(
                functionName,
                params, object : WVJBWebViewClient.WVJBResponseCallback {
                    override fun callback(response: Any?) {
                        if (response is Boolean && response == true) {
                            callback(true)
                        } else {
                            callback(false)
                        }
                    }
                })
        }
    }

    /**
     * Consistent with hashCode because both use getPageId. Any object that is not a MainActivity,
     * including null, is unequal.
     */
    override fun equals(other: Any?): Boolean {
        if (other is MainActivity) {
            return getPageId().equals(other.getPageId())
        }
        return false
    }

    override fun hashCode(): Int {
        return this.getPageId().hashCode()
    }

    /**
     * Yes calls PageManager.exit(), while Cancel only closes the dialog.
     */
    private fun askIfExit() {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(R.string.sure_to_exit)
        builder.setPositiveButton(R.string.yes)
        { dialog, which ->
            PageManager.getInstance().exit()
        }
        builder.setNegativeButton(R.string.cancel) { dialog, which -> }
        builder.show()
    }

    /**
     * Reached from onBackPressed when JS does not handle back. It pops a page while PageManager
     * reports a non-empty stack, and otherwise asks before exiting.
     */
    internal fun goBack() {
        if (!PageManager.getInstance().isEmpty()) {
            PageManager.getInstance().popPage(null)
        } else {
            askIfExit()
        }
    }

    override fun getActivity(): Activity {
        return this
    }

    /**
     * Every result goes to all three managers with the same request code, so each one has to tell
     * its own request codes apart from the others.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
//        处理从扫码、地图选点、文件选择等界面返回时的回调
        ScannerManager.getInstance().handleScanerResult(requestCode, resultCode, data)
        MapManager.getInstance().handleMapSelectResult(requestCode, resultCode, data)
        FileManager.getInstance().handleFileChooserResult(requestCode, resultCode, data)
    }

    override fun openImageChooserActivity(type: String?, resultCode: Int) {
//        系统内置图片选择
        val i = Intent(Intent.ACTION_GET_CONTENT)
        i.addCategory(Intent.CATEGORY_OPENABLE)
        i.type = type ?: "image/*"
        startActivityForResult(Intent.createChooser(i, "Image Chooser"), resultCode)
    }

    /**
     * Wraps each status code as {status: code} and sends it to JS as networkStatusDidChanged.
     */
    private val mNetworkStatusCallback: INetworkStatusListener = object : INetworkStatusListener {
        override fun onChange(status: Int) {
            val json = HashMap<String, Any>()
            json["status"] = status
            callJavaScriptFunction("networkStatusDidChanged", JSONObject(json))
        }
    }
    /**
     * Created once during construction, so the same instance is registered in
     * startListenNetworkStatus and unregistered in stopListenNetworkStatus.
     */
    private val mNetworkStatusReceiver = NetWorkStateReceiver(mNetworkStatusCallback)

//    执行开始监听网络的状态
    override fun startListenNetworkStatus() {
        val filter = IntentFilter()
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        registerReceiver(mNetworkStatusReceiver, filter)
    }

    override fun stopListenNetworkStatus() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so this must follow startListenNetworkStatus exactly once.
        unregisterReceiver(mNetworkStatusReceiver)
    }

    /**
     * powerStatus is the raw status code, and authStatus is 1 or 0 according to
     * BluetoothManager.checkPermission() at the moment of each change.
     */
    private val mBluetoothStatusCallback: IBluetoothStatusListener =
        object : IBluetoothStatusListener {
            override fun onChange(status: Int) {
                val json = HashMap<String, Any>()
                json["powerStatus"] = status
                json["authStatus"] =
                    if (BluetoothManager.getInstance().checkPermission()) 1 else 0
                callJavaScriptFunction("bluetoothStatusDidChanged", JSONObject(json))
            }
        }
    /**
     * Kept as a single instance for the same reason as the network receiver, so register and
     * unregister see the same object.
     */
    private val mBluetoothStatusReceiver: BluetoothStateReceiver = BluetoothStateReceiver(mBluetoothStatusCallback)

    override fun startListenBluetoothStatus() {
        val filter = IntentFilter()
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
        registerReceiver(mBluetoothStatusReceiver, filter)
    }

    override fun stopListenBluetoothStatus() {
        // Like the network case, this must follow exactly one startListenBluetoothStatus call or
        // unregisterReceiver throws.
        unregisterReceiver(mBluetoothStatusReceiver)
    }

    //保持屏幕常亮
    override fun keepScreenOn(isActive: Boolean) {
        // isActive为true时保持屏幕常亮，否则取消
        if (isActive) {
            // The flag applies only to this activity's window and keeps the screen on while that
            // window is visible.
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    //    恢复保存的语言设置
    override fun attachBaseContext(newBase: Context) {
        // attachBaseContext runs before onCreate, so the context from LocaleUtils.restoreLocale is
        // already the base when setContentView loads resources.
        super.attachBaseContext(LocaleUtils.restoreLocale(newBase))
    }

    /**
     * resultCode is the request code for startActivityForResult, and the result comes back through
     * onActivityResult.
     */
    fun startActivityWithIntent(intent: Intent, resultCode: Int) {
        startActivityForResult(intent, resultCode)
    }

    fun getSystemServiceWithName(serviceName: String): Any? {
        return getSystemService(serviceName)
    }

    /**
     * GET_META_DATA fills the metaData bundle of the returned ApplicationInfo.
     * NameNotFoundException from PackageManager is passed on to the caller.
     */
    @Throws(PackageManager.NameNotFoundException::class)
    fun getApplicationInfoWithMetaData(): ApplicationInfo {
        return packageManager.getApplicationInfo(
            packageName,
            PackageManager.GET_META_DATA
        )
    }

    /**
     * 隐私政策部分
     */
    private var currentVersionCode: Long = 0
    /**
     * SP_PRIVACY stores whether the user accepted, and SP_VERSION_CODE stores the app version code
     * at the time of that answer.
     */
    private var SP_PRIVACY = "sp_privacy"
    private val SP_VERSION_CODE = "sp_version_code"
    private var isCheckPrivacy: Boolean = false
    private var versionCode: Long = 0
    fun toPrivacyPolicyActivity(): Unit {
        startActivity(Intent(this,PrivacyPolicyActivity::class.java))
    }
    fun toTermsActivity(): Unit {
        startActivity(Intent(this,TermsActivity::class.java))
    }
    /**
     * The dialog appears when the user has not accepted or when the saved version code differs
     * from the current one. For example, accepting at version 5 and then running version 6 shows
     * it again. A fresh install reads the defaults false and 0L, so it shows the dialog as well.
     */
    private fun checkPrivacyPolicy() {
        currentVersionCode = AppUtil.getAppVersionCode(this).toLong()
        versionCode = SPUtil.get(
            this,
            SP_VERSION_CODE,
            0L
        ) as Long
        isCheckPrivacy = SPUtil.get(
            this,
            SP_PRIVACY,
            false
        ) as Boolean
        if (!isCheckPrivacy || versionCode != currentVersionCode) { //判断是否同意隐私政策
            showPrivacy()
        }
    }

    private fun showPrivacy() {
        // Any exception while building or showing the dialog is caught and ignored, and the
        // activity carries on without the dialog.
        try {
            val privacyDialog = PrivacyDialog(this)
            val tv = privacyDialog.findViewById<View>(R.id.tv_privacy_tips) as TextView
            val btnExit = privacyDialog.findViewById<View>(R.id.btn_exit) as TextView
            val btnEnter = privacyDialog.findViewById<View>(R.id.btn_enter) as TextView
            privacyDialog.show()

            val tips = resources.getString(R.string.privacy_tips)
            val termsKey = resources.getString(R.string.privacy_tips_key1)
            val privacyKey = resources.getString(R.string.privacy_tips_key2)
            // A span covers [index, index + length). For example, with "Read Terms and Privacy"
            // and key "Terms", termsIndex is 5 and the span covers 5 to 10.
            val termsIndex = tips.indexOf(termsKey) // 协议1关键字开始下标
            // indexOf returns -1 when a key is missing from the tips string. Every setSpan below
            // checks >= 0, so a missing key just leaves that text plain.
            val privacyIndex = tips.indexOf(privacyKey) // 协议2关键字开始下标
            val spannableString = SpannableString(tips)
            //设置协议前景颜色
            val colorSpan = ForegroundColorSpan(resources.getColor(R.color.colorBlue))
            if (termsIndex >= 0) {
                spannableString.setSpan(
                    colorSpan,
                    termsIndex,
                    termsIndex + termsKey.length,
                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE
                )
            }
            val colorSpan2 = ForegroundColorSpan(resources.getColor(R.color.colorBlue))
            if (privacyIndex >= 0) {
                spannableString.setSpan(
                    colorSpan2,
                    privacyIndex,
                    privacyIndex + privacyKey.length,
                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE
                )
            }

            //设置协议字体大小
            val absoluteSizeSpan = AbsoluteSizeSpan(12, true)
            if (termsIndex >= 0) {
                spannableString.setSpan(
                    absoluteSizeSpan,
                    termsIndex,
                    termsIndex + termsKey.length,
                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE
                )
            }
            // The second argument true makes the size 12 density-independent pixels rather than
            // raw pixels.
            val absoluteSizeSpan2 = AbsoluteSizeSpan(12, true)
            if (privacyIndex >= 0) {
                spannableString.setSpan(
                    absoluteSizeSpan2,
                    privacyIndex,
                    privacyIndex + privacyKey.length,
                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE
                )
            }

            val clickableSpan1: ClickableSpan =
                object : ClickableSpan() { //Spannable部分文本的点击事件
                    // 协议1
                    override fun onClick(view: View) {
                        toTermsActivity()
                    }

                    //部分文本的样式重新定义
                    override fun updateDrawState(ds: TextPaint) {
                        // Because super is not called, ClickableSpan neither underlines the text
                        // nor sets the link colour, so the blue foreground span decides the
                        // colour.
                        ds.isUnderlineText = false
                    }
                }

            if (termsIndex >= 0) {
                spannableString.setSpan(
                    clickableSpan1,
                    termsIndex,
                    termsIndex + termsKey.length,
                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE
                )
            }

            val clickableSpan2: ClickableSpan =
                object : ClickableSpan() { //Spannable部分文本的点击事件
                    // 协议2
                    override fun onClick(view: View) {
                        toPrivacyPolicyActivity()
                    }

                    //部分文本的样式重新定义
                    override fun updateDrawState(ds: TextPaint) {
                        ds.isUnderlineText = false
                    }
                }
            if (privacyIndex >= 0) {
                spannableString.setSpan(
                    clickableSpan2,
                    privacyIndex,
                    privacyIndex + privacyKey.length,
                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE
                )
            }
            tv.highlightColor = Color.TRANSPARENT //设置高亮颜色（设置成透明）否则点击出现阴影
            // LinkMovementMethod passes taps on to the ClickableSpans, and without it their
            // onClick methods never run.
            tv.movementMethod = LinkMovementMethod.getInstance()
            tv.text = spannableString


            //设置宽度
            val windowManager = this.windowManager
            val display = windowManager.defaultDisplay
            val lp: WindowManager.LayoutParams =
                privacyDialog.getWindow()!!.getAttributes()
            // The dialog width is 80% of the display width; for example, a 1080 px display gives
            // 864.
            lp.width = (display.width * 0.8).toInt() //设置宽度

            privacyDialog.getWindow()?.setAttributes(lp)

            // 退出
            btnExit.setOnClickListener {
                // Declining stores the current version code with SP_PRIVACY set to false and
                // finishes this activity. The dialog therefore appears again on the next launch.
                privacyDialog.dismiss()
                SPUtil.put(this, SP_VERSION_CODE, currentVersionCode)
                SPUtil.put(this, SP_PRIVACY, false)
                finish()
            }

            // 进入
            btnEnter.setOnClickListener {
                // Accepting stores the current version code with SP_PRIVACY set to true, which
                // keeps the dialog hidden until the app's version code changes.
                privacyDialog.dismiss()
                SPUtil.put(this, SP_VERSION_CODE, currentVersionCode)
                SPUtil.put(this, SP_PRIVACY, true)
            }
        } catch (ignored: Exception) {
        }
    }
}
