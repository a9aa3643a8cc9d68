/*
 * Runs a web app inside a WebView, with the start page and its rules coming from a remote config
 * fetched at launch, and connects native features to that page. onCreate sets the request headers
 * and restores the biometric error counter, then calls startWebApp. startWebApp calls getUrl_2,
 * which parses the config into ResponseGetUrl and passes it to loadWebView. loadWebView configures
 * the WebView, and managerVersionUpdate then picks what to show first. Navigation rules send pages
 * outside the config's domain to external apps, and a pending notification URL is used only once.
 * Biometric, file chooser, download, permission and scan results flow back through the activity
 * callbacks, and results reach the page through WebAppInterface.setCallback.
 */
package it.privodex

import android.Manifest
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.provider.MediaStore
import android.provider.Settings
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.DownloadListener
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricPrompt
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.cloudpos.scanserver.aidl.IScanService
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.messaging.FirebaseMessaging
import com.google.zxing.integration.android.IntentIntegrator

import it.activities.MainInstance
import it.privodex.model.PostCallResponse
import it.privodex.model.User
import it.privodex.model.responseGetUrl.ResponseGetUrl
import it.privodex.network.FileDownloader
import it.privodex.network.NetworkManager
import it.privodex.security.BiometryHelper
import it.privodex.security.SharedPrefUtils

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.nio.charset.Charset

import org.json.JSONException
import org.json.JSONObject

class MainActivity : AppCompatActivity(), BiometryHelper.AuthenticationCallback {

    /**
     * Filled from the launch or new intent's "action" extra. While it is non-null, the next back
     * press restarts the web app instead of going back in history.
     */
    var actionNotification: String? = null
    var biometryHelper: BiometryHelper? = null
    /**
     * Persisted under CHIAVE_BIOMETRY_ERRORS_COUNTER so it survives restarts. When it reaches 3,
     * the stored biometric credentials are erased and the counter returns to 0.
     */
    var counterBiometryError = 0
    /**
     * Reset to 0 whenever the config request succeeds.
     */
    var counterError = 0
    var info: PackageInfo? = null
    var keyCode: Int? = null
    var loggedUser: User? = null
    var manager: PackageManager? = null
    var responseGetUrl: ResponseGetUrl? = null
    var tokenFirebase: String? = null
    /**
     * Target URL from the notification extra "url_android". It is consumed once: it is set to ""
     * after it is loaded in the WebView or handed to an external app.
     */
    var urlNotifica: String? = null
    var urlNotificaPush: String = ""
    /**
     * Sent with every loadUrl that passes it, so the site can tell it is inside the Android app
     * and which versionName is running.
     */
    val headerWebView=HashMap<String,String?>()
    /**
     * Cleared at the start of every permission result, and set again only when request code 102 is
     * granted.
     */
    var permissionGrantedMobiprint = true
    var url = ""
    var externalUrls= arrayListOf<String>()

    /**
     * Preference file used by saveTokenShared and saveUserShared; getPREFS_NAME exposes it to
     * other classes.
     */
    private val PREFS_NAME = "MyPrefsFile"
    var CHIAVE_TOKEN = "token"
    var CHIAVE_USER = "user_id"
    var CHIAVE_BIOMETRY_ERRORS_COUNTER = "counter_errore_biometria"
    private val TAG = MainActivity::class.java.simpleName

    companion object {

        /**
         * Does nothing when outputStream is null. An IOException is only printed, so callers never
         * see a failed write.
         */
        fun printNewLine() {
            try {
                outputStream?.write(10) // print and NL
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Cancels by the user or by the negative button do not count as errors; during enrolment
     * (initBiomery) they answer the page with code -1. Every other error adds one to the counter.
     * The check below runs after either branch. Example: the counter is 2 and a hardware error
     * arrives, so the counter becomes 3, the credentials are erased, scanning stops and enrolment
     * gets code -2.
     */
    override fun onAuthenticationError(errorCode: Int, errString: CharSequence, nomeCallback: String?,initBiomery:Boolean) {
        super.onAuthenticationError(errorCode, errString, nomeCallback,initBiomery)
        if(errorCode!=BiometricPrompt.ERROR_USER_CANCELED && errorCode!=BiometricPrompt.ERROR_NEGATIVE_BUTTON)
        {
            setIncrementBiometryCounter()
        }else{
         if(initBiomery)
         {
          val postCallResponse= PostCallResponse(-1,"")
         if(nomeCallback.isNullOrEmpty()==false) {
          WebAppInterface(this).setCallback(nomeCallback!!, postCallResponse)
         }
        }
        }
            if(counterBiometryError==3)
            {
             resetBiometryCounter()
             biometryHelper?.eraseUsernameAndFaceIdTokenFromKeychain()
             biometryHelper?.stopScanning()
             if(initBiomery)
             {
              val postCallResponse= PostCallResponse(-2,"")
             if(nomeCallback.isNullOrEmpty()==false) {
              WebAppInterface(this).setCallback(nomeCallback!!, postCallResponse)
             }
            }
        }

    }
    /**
     * The count is written on every increment so that onCreate can restore it after a restart.
     */
    fun setIncrementBiometryCounter()
    {
        counterBiometryError++
        SharedPrefUtils.setInt(this,CHIAVE_BIOMETRY_ERRORS_COUNTER,counterBiometryError)
    }

    fun resetBiometryCounter()
    {
        counterBiometryError=0
        SharedPrefUtils.setInt(this,CHIAVE_BIOMETRY_ERRORS_COUNTER,counterBiometryError)
    }

    /**
     * With initBiomery and a user, this is enrolment: a biometric token is requested and stored.
     * Otherwise the stored token is checked to log in. The counter is reset in both cases, so one
     * success clears earlier failures.
     */
    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult, user: User?,nomeCallback: String?,initBiomery:Boolean) {
        super.onAuthenticationSucceeded(result,user,nomeCallback,initBiomery)
        if(initBiomery && user!=null)
        {
            getBiometricToken(user, nomeCallback)
        }else {
            checkToken(nomeCallback)
        }
        resetBiometryCounter()
    }

    /**
     * Every failed match counts. The third one erases the stored credentials and, during
     * enrolment, reports -2. Unlike the error path, nothing is reported to the page before the
     * limit.
     */
    override fun onAuthenticationFailed(nomeCallback: String?,initBiomery:Boolean) {
        super.onAuthenticationFailed(nomeCallback,initBiomery)
        setIncrementBiometryCounter()
        if(counterBiometryError==3)
        {
            resetBiometryCounter()
            biometryHelper?.eraseUsernameAndFaceIdTokenFromKeychain()
            biometryHelper?.stopScanning()
            if(initBiomery)
            {
                val postCallResponse= PostCallResponse(-2,"")
                if(nomeCallback.isNullOrEmpty()==false) {
                    WebAppInterface(this).setCallback(nomeCallback!!, postCallResponse)
                }
            }
        }
    }
    fun getPREFS_NAME(): String {
        return PREFS_NAME
    }

    /**
     * Registers itself in MainInstance.localInstance so other classes can reach it. The headers
     * are built before any page loads, and the biometric counter is restored before any
     * authentication callback can run. Every branch below ends in startWebApp; the extras only set
     * urlNotifica and actionNotification, which later steps use.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.main_activity)
        MainInstance.localInstance = this

        manager = packageManager
        info = manager?.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
        headerWebView["X-App-Os"]="android"
        headerWebView["X-App-Version"]=info?.versionName

        biometryHelper = BiometryHelper(this, this)

        //INIT TOT ERRORI LOGIN CON FACEID
        if(SharedPrefUtils.hasKey(this,CHIAVE_BIOMETRY_ERRORS_COUNTER)) {
            counterBiometryError = SharedPrefUtils.getInt(this,CHIAVE_BIOMETRY_ERRORS_COUNTER)!!
        }



        if (intent.extras != null) {
            urlNotifica = intent.extras!!.get("url_android")?.toString()
            actionNotification = intent.extras!!.get("action")?.toString()
            if (actionNotification == "DEEP_LINK") {
                startWebApp()
            }else{
                startWebApp()
            }
        } else {
            startWebApp()
        }

    }

    /**
     * Another WebView setup that keeps every navigation inside the WebView with the headers and
     * has no external routing. It loads the given URL directly instead of fetching the config.
     */
    private fun bindWebContainer(urlNotifica:String) {
        findViewById<WebView>(R.id.web_container).settings.javaScriptEnabled = true
        findViewById<WebView>(R.id.web_container).settings.loadWithOverviewMode = true
        findViewById<WebView>(R.id.web_container).settings.useWideViewPort = true
        findViewById<WebView>(R.id.web_container).settings.domStorageEnabled = true
        findViewById<WebView>(R.id.web_container).settings.pluginState = WebSettings.PluginState.ON
        findViewById<WebView>(R.id.web_container).settings.allowFileAccess = true

        findViewById<WebView>(R.id.web_container).webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
            }

            override  fun shouldOverrideUrlLoading(view: WebView,url: String): Boolean {
                // Reloading through loadUrl makes the custom headers go with each in-page
                // navigation. Returning true stops the WebView from also loading the URL itself.
                view.loadUrl(url, headerWebView)

                return true

            }

            override  fun onLoadResource(view: WebView?, url: String?) {
                super.onLoadResource(view, url)
            }
        }
        findViewById<WebView>(R.id.web_container).loadUrl(urlNotifica, headerWebView)
    }

    /**
     * The config fetch and the push token fetch are independent and asynchronous. Push
     * registration is attempted only when Google Play Services reports SUCCESS.
     */
    private fun startWebApp() {
        if ("false" == "true") {
            PrinterSupport.init(this)
        } else if ("false" == "false") {
            getUrl_2()
            if (this.checkPlayServices(this)) {
                Log.e("playServicesAviable", checkPlayServices(this).toString())
                getTokenFirebase_2()//token firebase_2

            }
        }
    }


    /**
     * File that startFileChooser sets up for the camera option. onActivityResult returns it when
     * the chooser comes back with no data intent.
     */
    var mCapturedImageURI: Uri? = null
    /**
     * Callback from the page's file input. onActivityResult answers it through onReceiveValue and
     * then clears it.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    var mFileChooserParams: WebChromeClient.FileChooserParams? = null

    var mWriteExternalPermissionGranted = true
    /**
     * These four fields hold the last WebView download request, so that a grant for permission
     * request 2 can restart it with the same values.
     */
    var mimeType = ""
    var urlDownloadWebview = ""
    var contentDisposition = ""
    var userAgent = ""


    /**
     * Request code shared by requestPermissions in checkPermissionCameraChooseFile and by
     * onRequestPermissionsResult.
     */
    val REQUEST_CAMERA=300

    /**
     * Handles file inputs and HTML fullscreen video. The fullscreen view is laid over the window's
     * decor view, and hiding it restores the saved UI visibility and orientation.
     */
    val webviewChromeClient: WebChromeClient = object : WebChromeClient() {

        private var mCustomView: View? = null
        private var mCustomViewCallback: CustomViewCallback? = null
        protected var mFullscreenContainer: FrameLayout? = null
        private var mOriginalOrientation = 0
        private var mOriginalSystemUiVisibility = 0
        // The params are stored before the permission check because startFileChooser builds the
        // intent from them, possibly later in the permission result. Returning true tells the
        // WebView that this client will answer filePathCallback.
        override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: FileChooserParams):Boolean {
            mFileChooserParams = fileChooserParams
            checkPermissionCameraChooseFile()
            this@MainActivity.filePathCallback = filePathCallback
            return true
        }

        // Uses mCustomViewCallback!!, so it expects onShowCustomView to have run first.
        override fun onHideCustomView() {
            (this@MainActivity.window.decorView as FrameLayout).removeView(mCustomView)
            mCustomView = null
            this@MainActivity.window.decorView.systemUiVisibility = mOriginalSystemUiVisibility
            this@MainActivity.requestedOrientation = mOriginalOrientation
            mCustomViewCallback!!.onCustomViewHidden()
            mCustomViewCallback = null
        }

        override fun onShowCustomView(paramView: View, paramCustomViewCallback: CustomViewCallback) {
            // A second show request while a view is displayed only hides the current view; the new
            // view is not shown.
            if (mCustomView != null) {
                onHideCustomView()
                return
            }
            mCustomView = paramView
            // The values saved here are the ones onHideCustomView puts back.
            mOriginalSystemUiVisibility = this@MainActivity.window.decorView.systemUiVisibility
            mOriginalOrientation = this@MainActivity.requestedOrientation
            mCustomViewCallback = paramCustomViewCallback
            (this@MainActivity.window.decorView as FrameLayout).addView(mCustomView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            this@MainActivity.window.decorView.systemUiVisibility = 3846
        }
    }

    /**
     * Runs once the config has arrived. It sets the download listener, the navigation client with
     * its routing rules, the chrome client, the back-key listener and the "android" JavaScript
     * bridge. managerVersionUpdate runs last, so the first page loads into a fully configured
     * WebView.
     */
    private fun loadWebView(responseGetUrl: ResponseGetUrl) {

        this.findViewById<WebView>(R.id.web_container)?.settings?.javaScriptEnabled = true
        this.findViewById<WebView>(R.id.web_container).settings?.domStorageEnabled = true
        findViewById<WebView>(R.id.web_container).settings.pluginState = WebSettings.PluginState.ON
        findViewById<WebView>(R.id.web_container).settings.allowFileAccess = true

        // The download details are copied into fields before the storage permission check, because
        // a later permission grant (code 2) reads them from there.
        findViewById<WebView>(R.id.web_container)?.setDownloadListener(object : DownloadListener {
            override fun onDownloadStart(url: String, userAgent: String, contentDisposition: String, mimeType: String, contentLength: Long) {
                this@MainActivity.mimeType = mimeType
                urlDownloadWebview = url
                this@MainActivity.contentDisposition = contentDisposition
                this@MainActivity.userAgent = userAgent
               FileDownloader.checkPermissionExternalStorageDownloadWebview(this@MainActivity, mimeType, userAgent, contentDisposition, url)
            }
        })


        findViewById<WebView>(R.id.web_container).webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
            }

            @Deprecated("Deprecated in Java")
            override  fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                Log.e("URL", url)

                if(url.contains("whatsapp://")){
                    val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    // A missing handler is ignored, so the WebView stays where it was.
                    try { startActivity(i) } catch (e: ActivityNotFoundException) {}
                   return true
                }

                if (urlNotifica.isNullOrEmpty() == false) {
                    val urlNotifica=urlNotifica
                    // The notification URL goes outside when it contains any configured external
                    // fragment or leaves the site's domain. The !! expects the config to include
                    // urlExternalOpen.
                    val isUrlToOpenExternally= responseGetUrl.urlExternalOpen!!.any{urlNotifica!!.contains(it)} || !isAppUrl(urlNotifica)

                   if(isUrlToOpenExternally){
                       var urlNotifica=urlNotifica

                       if("daznbet".contains("scommettendoTest") ){
                           urlNotifica=urlNotifica?.replace("app=1","app=0")
                           urlNotifica=urlNotifica?.replace("hideApp=true","hideApp=false")
                       }

                       // The home page loads in the WebView behind the external app, so going back
                       // to the app lands on the site. isRedirected then turns off the
                       // onLoadResource checks.
                       view.loadUrl(responseGetUrl.properties.url!!,headerWebView)
                       val i = Intent(Intent.ACTION_VIEW, Uri.parse(urlNotifica))
                       try { startActivity(i) } catch (e: ActivityNotFoundException) {}

                       // Cleared so later navigations are no longer overridden by the
                       // notification.
                       this@MainActivity.urlNotifica = ""
                       isRedirected = true
                   }else{
                       view.loadUrl(urlNotifica!!, headerWebView)
                       this@MainActivity.urlNotifica = ""
                   }
                } else {

                   // Same rule as for notification URLs, applied to the URL the page asked for.
                   val isRedirectToExternalUrl= responseGetUrl.urlExternalOpen.any{url.contains(it)} || !isAppUrl(url)
                   if(isRedirectToExternalUrl){
                       var url: String?=url

                       if("daznbet".contains("scommettendoTest")  ){
                           url=url?.replace("app=1","app=0")
                           url=url?.replace("hideApp=true","hideApp=false")
                       }

                       val intent= Intent(Intent.ACTION_VIEW)
                       intent.data = Uri.parse(url)

                       try { startActivity(intent) } catch (e: ActivityNotFoundException) {}
                   }else{
                       view.loadUrl(url, headerWebView)
                   }
                }


                return true
            }

            // Catches navigations that skip shouldOverrideUrlLoading by checking the WebView's
            // current URL on each resource load. Here only the urlExternalOpen list is checked,
            // not isAppUrl. Once isRedirected is set, all checks stop.
            override fun onLoadResource(view: WebView?, url: String?) {
                super.onLoadResource(view, url)


                if(isRedirected)
                    return



                val currentUrl=view?.url
                if (currentUrl != null) {
                    Log.e("onLoadResource:URL", currentUrl)
                }
                if (currentUrl!= null &&
                      currentUrl.contains("whatsapp://")) {

                        // The flag is set before re-entering the routing, so the resource loads
                        // that follow do not trigger it again.
                        isRedirected = true
                        if (view != null) {
                            shouldOverrideUrlLoading(view, currentUrl)
                        }

                    }



                if (currentUrl != null) {
                    // Routing goes through shouldOverrideUrlLoading, which loads or hands off the
                    // URL according to the rules above.
                    val isRedirectToExternalUrl= responseGetUrl.urlExternalOpen.any{currentUrl.contains(it)}
                   if(isRedirectToExternalUrl){

                        isRedirected = true
                        if (view != null) {
                            shouldOverrideUrlLoading(view, currentUrl)
                        }

                    }
                }

            }
        }
        // The chrome client is a single field, so the fullscreen state and the file chooser state
        // live across page loads.
        findViewById<WebView>(R.id.web_container).webChromeClient = webviewChromeClient
        // Back is handled here only while the WebView has history; returning false otherwise lets
        // the event pass to the activity.
        findViewById<WebView>(R.id.web_container).setOnKeyListener(object : View.OnKeyListener {
            override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
                if (this@MainActivity.keyCode == KeyEvent.KEYCODE_BACK) {
                    if (findViewById<WebView>(R.id.web_container).canGoBack()) {
                        findViewById<WebView>(R.id.web_container).goBack()
                        return true
                    }
                }
                return false
            }
        })
        // The bridge is registered before managerVersionUpdate starts the first load, so the first
        // page already sees window.android.
        findViewById<WebView>(R.id.web_container).addJavascriptInterface(WebAppInterface(this@MainActivity), "android")


        managerVersionUpdate(responseGetUrl)
    }

    // Only the config's site and its subdomains load in the WebView, which carries the `android`
    // bridge; any other url opens outside the app.
    fun isAppUrl(url: String?): Boolean {
        // With no config or no host, this returns false, so every URL counts as external.
        val site = Uri.parse(responseGetUrl?.properties?.url ?: return false)
        val domain = site.host?.removePrefix("www.") ?: return false
        val uri = Uri.parse(url ?: return false)
        return uri.scheme == site.scheme && (uri.host == domain || uri.host?.endsWith(".$domain") == true)
    }

    /**
     * Checks the cases in this order: mandatory update (overlay and dialog, no page load),
     * optional update (site loads plus a dialog), maintenance (overlay and dialog, no load), info
     * message (site loads plus a dialog), and otherwise the notification URL or the home page.
     * Only the last branch consumes urlNotifica. In the others it stays pending, and
     * shouldOverrideUrlLoading uses it at the next navigation. An empty update title or message
     * falls back to string resources.
     */
    private fun managerVersionUpdate(responseGetUrl: ResponseGetUrl) {
        var newVersionTitle = responseGetUrl.version.updateTitle
        if (newVersionTitle.isEmpty()) {
            newVersionTitle = this.getString(R.string.new_version)
        }
        var newVersionMessage = responseGetUrl.version.updateMessage
        if (newVersionMessage.isEmpty()) {
            newVersionMessage = this.getString(R.string.new_version_caption)
        }


            if (responseGetUrl.version.updateAvailable && responseGetUrl.version.mandatory) {

            this.findViewById<LinearLayout>(R.id.service_not_avaiable)?.visibility = View.VISIBLE
            this.findViewById<TextView>(R.id.title_background)?.text = newVersionTitle
            findViewById<TextView>(R.id.caption).text = newVersionMessage
            showAlertNewVersionAvailable(responseGetUrl.version.url, newVersionTitle, newVersionMessage)
        } else if (responseGetUrl.version.updateAvailable && !responseGetUrl.version.mandatory) {
            findViewById<WebView>(R.id.web_container).loadUrl(responseGetUrl.properties?.url!!, headerWebView)
            showAlertNewVersionAvailable2(responseGetUrl.version.url, newVersionMessage, newVersionTitle)
        } else if (!responseGetUrl.maintenance.serviceAvailable) {

            this.findViewById<LinearLayout>(R.id.service_not_avaiable)?.visibility = View.VISIBLE

            this.findViewById<TextView>(R.id.title_background)?.text = this.getString(R.string.service_not_avaiable_title)
            // An empty or null maintenance message falls back to the generic caption; the dialog
            // below uses the same choice.
            findViewById<TextView>(R.id.caption).text = if (!responseGetUrl.maintenance.maintenanceMessage.isNullOrEmpty()) {
                responseGetUrl.maintenance.maintenanceMessage
            } else {
                this.getString(R.string.service_not_avaiable_caption)
            }

            AlertDialog.Builder(this).setTitle(this.getString(R.string.service_not_avaiable_title)).setMessage(if (!responseGetUrl.maintenance.maintenanceMessage.isNullOrEmpty()) {
                responseGetUrl.maintenance.maintenanceMessage
            } else {
                this.getString(R.string.service_not_avaiable_caption)
            }).show()
        } else if (responseGetUrl.info.infoAvailable) {
            findViewById<WebView>(R.id.web_container).loadUrl(responseGetUrl.properties?.url!!, headerWebView)
            AlertDialog.Builder(this).setTitle(this.getString(R.string.attention))
                    .setMessage(responseGetUrl.info.infoMessage)
                    .setPositiveButton(this.getString(R.string.ok), InfoDialogOkListener).show()
        } else {

            // Same inside-or-outside rule as in shouldOverrideUrlLoading. An external notification
            // still loads the home page first and sets isRedirected.
            if (urlNotifica.isNullOrEmpty() == false) {
                val urlNotifica=urlNotifica!!
                val isRedirectToExternalUrl= responseGetUrl.urlExternalOpen!!.any{urlNotifica.contains(it)} || !isAppUrl(urlNotifica)
                if(isRedirectToExternalUrl){

                    findViewById<WebView>(R.id.web_container).loadUrl(responseGetUrl.properties!!.url!!, headerWebView)
                    try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(urlNotifica))) } catch (e: ActivityNotFoundException) {}
                    this.urlNotifica = ""
                    isRedirected=true

                }else            {
                    findViewById<WebView>(R.id.web_container).loadUrl(urlNotifica, headerWebView)
                    this.urlNotifica = ""
                }
            } else {
                findViewById<WebView>(R.id.web_container).loadUrl(responseGetUrl.properties!!.url!!, headerWebView)
            }


        }
    }

    /**
     * Takes message then title, the reverse of showAlertNewVersionAvailable; the callers pass
     * their arguments in that order. It cannot be dismissed except with "not now" or "update".
     */
    private fun showAlertNewVersionAvailable2(updateUrl: String, newVersionMessage: String, newVersionTitle: String) {
        AlertDialog.Builder(this).setTitle(newVersionTitle).setMessage(newVersionMessage).setCancelable(false)
                .setNegativeButton(this.getString(R.string.not_now), UpdateNotNowListener)
                .setPositiveButton(this.getString(R.string.update), { dialog, which -> updateApp(updateUrl) }).show()
    }

    private fun showAlertNewVersionAvailable(updateUrl: String, newVersionTitle: String, newVersionMessage: String) {
        AlertDialog.Builder(this).setTitle(newVersionTitle).setMessage(newVersionMessage)
                .setPositiveButton(this.getString(R.string.update), { dialog, which -> updateApp(updateUrl) }).show()
    }

    /**
     * An empty URL opens the store listing through the market scheme, falling back to the Play
     * Store web page when no app handles it. Any other URL is downloaded as app_name + ".apk"
     * after the storage permission check.
     */
    private fun updateApp(url: String) {

        if (url.isEmpty()) {
            val appPackageName = this.packageName
            try {
                this.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName")))
            } catch (anfe: ActivityNotFoundException) {
                this.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")))
            }

        } else {
            FileDownloader.checkPermissionExternalStorage(this, this.getString(R.string.app_name) + ".apk", "", url)
        }
    }


    /**
     * Both flags start false and each is set again only by a matching grant. Code 1 downloads the
     * APK from the config's version URL. Code 2 resumes the stored WebView download. Code 102
     * fetches the config again when granted, and otherwise opens the app settings with request
     * 1234. REQUEST_CAMERA opens the chooser with the camera option when granted and without it
     * when denied, so the page still gets a chooser.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        mWriteExternalPermissionGranted = false
        permissionGrantedMobiprint = false
        if (requestCode == 1) {
            if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                mWriteExternalPermissionGranted = true
                 if (responseGetUrl != null && responseGetUrl?.version != null) {
                     FileDownloader.downloadFile(responseGetUrl?.version!!.url, this) }
            }
        } else if (requestCode == 2) {
            if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                mWriteExternalPermissionGranted = true
                FileDownloader.downloadFileFromWebView(this, mimeType, userAgent, contentDisposition, urlDownloadWebview)
            }
        } else if (requestCode == 102) {
            if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                permissionGrantedMobiprint = true
                this.getUrl_2()
            } else {
                val i = Intent()
                i.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                i.data = Uri.fromParts("package", this.packageName, null)
                this.startActivityForResult(i, 1234)
            }
        } else if(requestCode==REQUEST_CAMERA){
            if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startFileChooser()
            }
            else{
                startFileChooser(false)
            }
        }
    }

    /**
     * After a notification, the first back press clears the action and rebuilds the web app from
     * the config. After that, back walks the WebView history and finally leaves the activity.
     */
    override fun onBackPressed() {
        if (actionNotification != null) {
            actionNotification = null
            startWebApp()
        } else if (findViewById<WebView>(R.id.web_container).canGoBack()) {
            findViewById<WebView>(R.id.web_container).goBack()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * The saved token lets getTokenFirebase_2 skip subscribing again for a token that is already
     * registered.
     */
    fun saveTokenShared(token: String?) {
        getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(CHIAVE_TOKEN, token).apply()
    }

    /**
     * Notifications sent to a running activity arrive here, and only intents that carry extras are
     * checked.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        intent?.extras?.let {
            checkNotification(intent)


        }
    }

    /**
     * Opens the system share sheet with the text and no chooser title.
     */
    fun shareText(stringUrl: String)
    {
        val shareIntent = Intent()
        shareIntent.action = Intent.ACTION_SEND
        shareIntent.putExtra(Intent.EXTRA_TEXT, stringUrl)
        shareIntent.type = "text/plain"
        startActivity(Intent.createChooser(shareIntent, null))
    }

    /**
     * Each axis is scaled on its own, so the aspect ratio is not kept. Example: 200x100 resized to
     * 100x100 gives factors 0.5 and 1.0. The input bitmap is recycled, so the caller must not use
     * it afterwards.
     */
    fun getResizedBitmap(bm: Bitmap, newWidth: Int, newHeight: Int): Bitmap {
        val width = bm.width
        val height = bm.height
        val scaleWidth = newWidth.toFloat() / width
        val scaleHeight = newHeight.toFloat() / height
        // CREATE A MATRIX FOR THE MANIPULATION
        val matrix = Matrix()
        // RESIZE THE BIT MAP
        matrix.postScale(scaleWidth, scaleHeight)

        // "RECREATE" THE NEW BITMAP
        val resizedBitmap = Bitmap.createBitmap(
                bm, 0, 0, width, height, matrix, false)
        bm.recycle()
        return resizedBitmap
    }

     /**
      * Copies the pixels into a new bitmap of the given config by drawing at 0,0. The config!!
      * means a null config throws.
      */
     fun convert(bitmap: Bitmap, config: Bitmap.Config?): Bitmap {
        val convertedBitmap = Bitmap.createBitmap(bitmap.width, bitmap.height, config!!)
        val canvas = Canvas(convertedBitmap)
        val paint = Paint()
        paint.color = Color.BLACK
        canvas.drawBitmap(bitmap, 0f, 0f, paint)
        return convertedBitmap
    }

    /**
     * Runs on the UI thread because evaluateJavascript must be called on the WebView's thread.
     * onActivityResult calls it for each scanned code.
     */
    fun xs_barcodeSave(code: String) {
        runOnUiThread {
            // the scanned content is passed as a quoted JS string literal
            findViewById<WebView>(R.id.web_container).evaluateJavascript(
                    "javascript: xs_barcodeSave(" + JSONObject.quote(code) + ")",
                    null
            )

        }

    }


    /**
     * A failed token task is ignored. The server is contacted only when the token differs from the
     * stored one. The token is stored only when subscribePush succeeds, so a failed subscription
     * is tried again on the next launch.
     */
    fun getTokenFirebase_2()  {
        val preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val firebaseMessaging=FirebaseMessaging.getInstance()
        firebaseMessaging.token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                return@addOnCompleteListener
            }
            tokenFirebase = task.result
            if (tokenFirebase != preferences.getString(CHIAVE_TOKEN, "")) {
                if (tokenFirebase!= null) {
                    Log.e("TokenFIREBASE", tokenFirebase!!)
                    subscribePush(tokenFirebase, null)
                } else {
                    Log.e("TokenFIREBASE", "ERRORE")
                }
            }
        }
    }

    /**
     * A null connectivity service or no active network counts as offline. showErrorNetwork uses
     * the result to pick its texts.
     */
    private fun isOnline(): Boolean {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        val networkInfo = connectivityManager?.activeNetworkInfo
        return networkInfo != null && networkInfo.isConnected
    }

    /**
     * Posts channel, connector, the registration token and, when given, a user object to the
     * subscribe endpoint. A success saves the token; errors go to SubscribePushErrorListener. The
     * 20 s first timeout uses Volley's default retry count and backoff.
     */
    fun subscribePush(token: String?, user: JSONObject?) {
        val requestQueue = NetworkManager.requestQueue(this)
        val baseUrlApps2Push="https://cloud.apps2push.it/"
        Log.e("baseUrlApps2Push",baseUrlApps2Push)
        val jsonObj = JSONObject()
        jsonObj.put("channel", "MOBILEPUSH")
        jsonObj.put("connector", "ANDROID")
        jsonObj.put("registration", token)
        if (user != null) {
            jsonObj.put("user", user)
        }
        Log.e("jsonObj request", jsonObj.toString())

        val subscribePushURL=baseUrlApps2Push+"services/v1/recipients/subscribe"

        val sub = SubscribePushRequest(Request.Method.POST, subscribePushURL, jsonObj, Response.Listener { response ->
            saveTokenShared(token)
            Log.d("RESP :SUCCESS SUBSCRIBE", response.toString()) }, SubscribePushErrorListener)
        sub.retryPolicy = DefaultRetryPolicy(20000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        requestQueue.add(sub)
    }

    /**
     * Only logs the "action" extra when it is present.
     */
    fun handleIntent(intent: Intent) {
        val action = intent.getStringExtra("action")
        action?.let {
             Log.d(TAG, action) }
    }

    /**
     * Loads a fixed URL with JavaScript and DOM storage on, but without the custom headers.
     */
    fun getUrl2() {
        findViewById<WebView>(R.id.web_container).settings.javaScriptEnabled = true
        findViewById<WebView>(R.id.web_container).settings.loadWithOverviewMode = true
        findViewById<WebView>(R.id.web_container).settings.useWideViewPort = true
        findViewById<WebView>(R.id.web_container).settings.domStorageEnabled = true
        Log.e("URL nuovo", "https://terminal.example/XSport/shop-mobile/prematch?system_code=W-LS4A-BDI-AGENCY&isApp=true")
        findViewById<WebView>(R.id.web_container).loadUrl("https://terminal.example/XSport/shop-mobile/prematch?system_code=W-LS4A-BDI-AGENCY&isApp=true")
    }

    /**
     * Both scanner fields are cleared together in onDestroy, and only when scanService is
     * non-null.
     */
    var scanConn: ServiceConnection? = null

    var scanService: IScanService? = null

    override fun onDestroy() {
        // disconnect to scan service
        if (scanService != null) {
            this.unbindService(scanConn!!)
            scanService = null
            scanConn = null
        }
        super.onDestroy()
    }

    /**
     * Returns true only for SUCCESS. Resolvable and unsupported errors both return false; only
     * unsupported ones are logged.
     */
    private fun checkPlayServices(context: Context): Boolean {
        val status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
        val result = status == ConnectionResult.SUCCESS
        if (!result) {
            if (GoogleApiAvailability.getInstance().isUserResolvableError(status)) {
            } else {
                Log.e(TAG, "This device is not supported.")

            }
        }
        return result
    }

    /**
     * Builds the config URL with the installed versionName. On success it hides the loader, parses
     * the response and, when cleanSessionOnClose is set, clears cookies before loadWebView loads
     * anything.
     */
    fun getUrl_2() {
        val requestQueue = NetworkManager.requestQueue(this)
        val packageInfo = this.packageManager.getPackageInfo(this.packageName, PackageManager.GET_ACTIVITIES)
        val urlGetUrl = if ("daznbet".contains("admiral")) {
            "https://www.app-backend.example/api/v1/?os=android&version=" + packageInfo.versionName + "&name=DAZNBET"
        } else if ("daznbet".contains("netbetTest")) {
            "https://www.app-backend.example/api/v1/?os=android&version=" + packageInfo.versionName + "&name=DAZNBET"
        } else {
            "https://www.app-backend.example/api/v1/appinfo?os=android&version=" + packageInfo.versionName + "&name=DAZNBET"
        }
        Log.e("URL", "---> $urlGetUrl")

        if ("false" == "true") {
            findViewById<RelativeLayout>(R.id.loader).visibility = View.VISIBLE
        }
        val sub = StringRequest(Request.Method.GET, urlGetUrl, Response.Listener { response ->
            counterError = 0
            findViewById<RelativeLayout>(R.id.loader).visibility = View.GONE
            // When parsing fails, this shows the error dialog and leaves the listener, so
            // loadWebView never runs with a null config. The dialog's retry calls this method
            // again.
            responseGetUrl = NetworkManager.fromJsonOrNull(response, ResponseGetUrl::class.java) ?: return@Listener showErrorNetwork()
            url = responseGetUrl?.properties?.url ?:""
            // The !! expects the config to always include cleanSessionOnClose.
            if (responseGetUrl!!.cleanSessionOnClose!!) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    CookieManager.getInstance().removeAllCookies(CookiesRemovedCallback)
                } else {
                    CookieManager.getInstance()?.removeAllCookie()
                }
            }
            loadWebView(responseGetUrl!!)
        }, Response.ErrorListener { error ->
            if ("false" == "true") {
                if (error is TimeoutError) {
                    if (counterError <= 5) {
                        getUrl_2()
                        counterError = counterError + 1
                    }
                    if (counterError > 5) {
                        showErrorNetwork(getString(R.string.error_title), getString(R.string.error_not_loading_config))
                        counterError = 0
                        findViewById<RelativeLayout>(R.id.loader).visibility = View.GONE
                    }
                } else {
                    counterError = 0
                    parseVolleyError(error)
                    findViewById<RelativeLayout>(R.id.loader).visibility = View.GONE
                }
            } else {
                // Every request error ends in the retry dialog, which fetches the config again.
                showErrorNetwork()
            }
        })
        // The first attempt times out after 20 s; Volley then retries with its default count and
        // backoff.
        sub.retryPolicy = DefaultRetryPolicy(20000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        requestQueue.add(sub)
    }

    /**
     * Expects a body like {"errors":[{"message":...}]} and shows that message. If the body cannot
     * be parsed that way, the raw body text is shown instead.
     */
    fun parseVolleyError(error: VolleyError) {
        try {
            val data = String(error.networkResponse!!.data, Charset.defaultCharset())
            val json = JSONObject(data)
            val e = json.getJSONArray("errors").getJSONObject(0)
            val errore = e.getString("message")
            showErrorNetwork("Error", errore)
        } catch (e: Exception) {
            val data = String(error.networkResponse!!.data, Charset.defaultCharset())
            showErrorNetwork("Error", data)
        }
    }

    /**
     * Copies this activity's intent extras, so notification data reaches the login screen, then
     * finishes this activity.
     */
    fun navigateToLogin() {
        val i = Intent(this, LoginActivity::class.java)
        i.putExtras(intent)
        startActivity(i)
        finish()
    }

    /**
     * Sends the stored face_id_token and user id for checking. An empty or "undefined" callback
     * name falls back to cg_runBiometricLoginCallback. A response with data reports 0 with that
     * data, and one without data reports -1. A failed request erases the stored credentials and
     * reports -1.
     */
    fun checkToken(callBack: String?) {
        val faceIdToken = SharedPrefUtils[this,"face_id_token"]
        val user = SharedPrefUtils[this,CHIAVE_USER]

        val nomeCallBack = if (callBack.isNullOrEmpty() || callBack == "undefined") {
            "cg_runBiometricLoginCallback"
        } else {
            callBack
        }
        NetworkManager.checkToken(applicationContext, faceIdToken, user,{ response->
            var exitCode=0
            if(response.data==null)
                exitCode=-1

            var postCallResponse = PostCallResponse(exitCode,response.data)
            if(nomeCallBack.isNullOrEmpty()==false)
                WebAppInterface(this).setCallback(nomeCallBack, postCallResponse)

        },{
            val postCallResponse= PostCallResponse(-1,"")
          biometryHelper?.eraseUsernameAndFaceIdTokenFromKeychain()
            if(nomeCallBack.isNullOrEmpty()==false)
                WebAppInterface(this).setCallback(nomeCallBack, postCallResponse)

        })

    }

    /**
     * The result starts at -3 and becomes 0 only when the user has a username, the server returns
     * codiceEsito 0 and data is present. In that case the user id and token are stored for later
     * use by checkToken. A network error shows the error dialog and reports -3.
     */
    fun getBiometricToken(user: User, nomeFunzioneBack: String?) {
        var codiceEsito=-3
        NetworkManager.getBiometricToken(applicationContext,user.sessionToken,{ response->

            val userId=user.username
            if(userId!=null) {
                val esito=response.codiceEsito
                if(esito!=null && esito==0 ) {
                    SharedPrefUtils.put(this, CHIAVE_USER, userId)
                    val faceIdToken=response.data
                    if(faceIdToken!=null)
                    {
                        SharedPrefUtils.put(this, "face_id_token", faceIdToken)
                        codiceEsito=0
                    }

                }
            }

            val postCallResponse = PostCallResponse(codiceEsito,"")
            if (nomeFunzioneBack.isNullOrEmpty() == false)
                WebAppInterface(this).setCallback(nomeFunzioneBack!!, postCallResponse)

        },{
           showErrorNetwork()
            val postCallResponse = PostCallResponse(codiceEsito,"")
            if (nomeFunzioneBack.isNullOrEmpty() == false)
                WebAppInterface(this).setCallback(nomeFunzioneBack!!, postCallResponse)



        })
    }

    /**
     * Writes the user id to the PREFS_NAME file under CHIAVE_USER.
     */
    fun saveUserShared(user: String) {
        getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(CHIAVE_USER, user).apply()
    }

    /**
     * Request 101 is the file chooser, and 1234 is the return from app settings. Any other code is
     * first read as a ZXing scan result; when it is not a scan result, the Bluetooth print path
     * runs.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
       super.onActivityResult(requestCode, resultCode, data)
        val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            101 -> if (resultCode == RESULT_OK) {
              if(resultCode== RESULT_OK) {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        val c= mCapturedImageURI
                    // With no result intent, the URI prepared in startFileChooser is sent back as
                    // the chosen file.
                    if (data == null && c != null) {
                            val results = arrayOf(c)
                            this.filePathCallback?.onReceiveValue(results)
                        } else {
                            // A camera thumbnail arrives as the Bitmap extra "data". getImageUri
                            // stores it in MediaStore so the page gets a content URI; any failure
                            // sends null.
                            if (data != null && data.extras != null) {
                                try {
                                    val parcelableExtras = HashMap<String, Parcelable?>()
                                    for (key in data.extras!!.keySet()) {
                                        if (data.extras!!.get("data") is Parcelable) {
                                            parcelableExtras[key] = data.extras?.getParcelable(key)
                                        }
                                    }
                                    val bm = parcelableExtras["data"] as Bitmap?
                                    val uri = getImageUri(this, bm!!)
                                    val result = if (uri != null) arrayOf(uri) else null
                                    this.filePathCallback?.onReceiveValue(result)
                                } catch (e: Exception) {
                                    this.filePathCallback?.onReceiveValue(null)
                                }
                            } else {
                                // Otherwise the standard parser reads the chosen URIs from the
                                // chooser result.
                                this.filePathCallback?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data))
                            }
                        }
                    }
                    // Cleared so the next file input starts with a fresh callback.
                    this.filePathCallback = null
                }
            }else{
                // A cancelled chooser sends null so that the page's file input can open again.
                this.filePathCallback?.onReceiveValue(null)
            }
            // Coming back from settings after the 102 permission was denied fetches the config
            // again.
            1234 -> if (resultCode == RESULT_CANCELED) {
                this.getUrl_2()
            }
            else -> if (result != null) {
                val id: String?
                if (result.contents == null) {
                } else {
                      // A non-null scan result is passed to the page through xs_barcodeSave.
                      id=result.contents
                    if (id != null) {
                        try {
                            xs_barcodeSave(id)
                                } catch (e: JSONException) {
                                    e.printStackTrace()

                                    Log.e("Error", e.message.toString())

                                }
                            }
                        }} else {
                // Takes the socket from DeviceList, waits one second, then writes the bytes of
                // message followed by a line feed. Every exception is only printed.
                try {
                    btsocket = DeviceList.socket
                    if (btsocket != null) {
                        var stream: OutputStream? = null
                        try {
                            stream = btsocket?.outputStream
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                        outputStream = stream
                        try {
                            try {
                                Thread.sleep(1000)
                            } catch (e: InterruptedException) {
                                e.printStackTrace()
                            }
                            outputStream = btsocket?.outputStream


                            outputStream?.write(message.toByteArray())
                                printNewLine()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Inserts the bitmap into MediaStore with the title "Documento" and returns the parsed path
     * string.
     */
    fun getImageUri(inContext: Context, inImage: Bitmap): Uri? {
        val bytes = ByteArrayOutputStream()
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes)
        val path = MediaStore.Images.Media.insertImage(inContext.contentResolver, inImage, "Documento", null)
        return Uri.parse(path)
    }

    /**
     * Only creates the sync manager below Lollipop; newer versions need no setup.
     */
    fun createIstanceCookie(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(context)
        }
    }

    /**
     * Always updates urlNotifica and actionNotification. Only DEEP_LINK rebuilds the biometry
     * helper, reloads the counter and restarts the web app. Other actions take effect at the next
     * navigation or back press.
     */
    fun checkNotification(myintent: Intent) {
        if (myintent.extras != null) {
            urlNotifica = myintent.extras!!.get("url_android")?.toString()
            actionNotification = myintent.extras!!.get("action")?.toString()
            if (actionNotification == "DEEP_LINK") {
                biometryHelper = BiometryHelper(this, this)

                //INIT TOT ERRORI LOGIN CON FACEID
                if(SharedPrefUtils.hasKey(this,CHIAVE_BIOMETRY_ERRORS_COUNTER)) {
                    counterBiometryError = SharedPrefUtils.getInt(this,CHIAVE_BIOMETRY_ERRORS_COUNTER)!!
                }
                startWebApp()
            }
        }
    }

    /**
     * Without the camera permission, this asks for it and waits for onRequestPermissionsResult;
     * with it, the chooser opens right away.
     */
    fun checkPermissionCameraChooseFile() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) !=
                PackageManager.PERMISSION_GRANTED
        )
        {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA)
        }
        else
        {
            startFileChooser()

        }

    }

    /**
     * false opens the page's own file chooser intent. true wraps it in a system chooser with a
     * camera capture option. Both use request 101, which onActivityResult handles.
     */
    fun startFileChooser(startWithCameraChoose:Boolean=true)
    {
        if(startWithCameraChoose==false){
            startActivityForResult(mFileChooserParams?.createIntent(),101)
        }else{
            val chooserIntent = Intent.createChooser(mFileChooserParams?.createIntent(), "")
            val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            mCapturedImageURI = Uri.fromFile(File(getExternalFilesDir(null), "Documento.jpg"))
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf<Parcelable>(captureIntent))
            startActivityForResult(chooserIntent, 101)
        }
    }

    /**
     * Online, it uses the given title and message or generic texts when they are empty. Offline,
     * it shows the network error texts whatever the arguments. Both dialogs cannot be cancelled
     * and their only button fetches the config again, so the user leaves only by retrying.
     */
    fun showErrorNetwork(error: String? = "", errorMessage: String? = "") {

        if (isOnline()) {
            var title = error
            if (title.isNullOrEmpty()) {
                title = this.getString(R.string.generic_error_title)
            }

            var textMessage = errorMessage
            if (textMessage.isNullOrEmpty()) {
                textMessage = getString(R.string.generic_error_caption)
            }

            AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage(textMessage)
                    .setPositiveButton(getString(R.string.retry), { dialog, which -> this@MainActivity.getUrl_2() })
                    .setCancelable(false)
                    .show()
        } else {
            AlertDialog.Builder(this)
                    .setTitle(getString(R.string.network_error_title))
                    .setMessage(getString(R.string.network_error_caption))
                    .setPositiveButton(getString(R.string.retry), { dialog, which -> this@MainActivity.getUrl_2() })
                    .setCancelable(false)
                    .show()
        }


    }

}
