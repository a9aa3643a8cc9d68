/*
 * Drives MainActivity and SplashActivity under Robolectric against a stubbed backend, checking
 * what the user would see: the loaded url and headers, dialogs and panels, started intents,
 * permission requests and DownloadManager requests. AppHost.launch returns a started MainActivity
 * built from the given extras and config settings. The helpers below read the WebView shadow and
 * the latest alert dialog. Config and token calls finish asynchronously, so they are awaited with
 * AppHost.idleUntil, while dialog clicks only need the main looper drained.
 */
package it.privodex

import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.View
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout

import androidx.test.platform.app.InstrumentationRegistry

import com.android.volley.NetworkResponse
import com.android.volley.VolleyError
import com.google.zxing.integration.android.IntentIntegrator

import it.privodex.stubs.AppHost
import it.privodex.stubs.AppHost.dialogText
import it.privodex.stubs.AppHost.panel
import it.privodex.stubs.BackendStub

import java.time.Duration

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * The site url that launches load when the settings give no site.url.
 */
const val SITE = "https://www.sportsbook.example/"
/**
 * Every in-app page load must carry these headers. Version 1.0.0 is the app version that the
 * update thresholds below are compared against.
 */
val HEADERS = mapOf("X-App-Os" to "android", "X-App-Version" to "1.0.0")

/**
 * Shadow of the page WebView. It exposes the last loaded url and headers, the last evaluated
 * script and the installed clients.
 */
fun web(activity: MainActivity) = shadowOf(activity.findViewById<WebView>(R.id.web_container))

/**
 * The latest alert shown. The cast fails if no alert has been shown.
 */
fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

/**
 * Drains the main looper after the click so that the click's posted work, such as a dismissal or a
 * started activity, has run before the assertions.
 */
fun click(which: Int) {
    dialog().getButton(which).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

@RunWith(RobolectricTestRunner::class)
class AppTest {

    @After
    fun resetRedirect() {
        // The link test sets this global flag. Clearing it here keeps the flag from leaking into
        // later tests.
        isRedirected = false
    }

    @Test
    fun splashStartsMainActivityAfterOneSecondForwardingOnlyDeepLinks() {
        // Builds and resumes a splash screen whose intent carries a promo url and the given
        // action.
        fun splash(action: String): Activity {
            val intent = Intent(Intent.ACTION_MAIN).putExtra("url_android", SITE + "promo").putExtra("action", action)
            return Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()
        }
        // Measuring from before setup makes the first idle end 999 ms after the launch began,
        // however long setup took. For example, if setup took 0 ms, the test idles 999 ms.
        val t0 = SystemClock.uptimeMillis()
        val deepLink = splash("DEEP_LINK")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(t0 + 999 - SystemClock.uptimeMillis()))
        // At 999 ms nothing has started yet. One more millisecond reaches the one-second delay.
        assertNull(shadowOf(deepLink).peekNextStartedActivity())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        val started = shadowOf(deepLink).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        assertEquals(SITE + "promo", started.getStringExtra("url_android"))
        // The deep-link url is forwarded and the splash screen finishes itself.
        assertTrue(deepLink.isFinishing)

        val other = splash("OPEN")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Any other action still opens MainActivity, but with no extras at all.
        assertNull(shadowOf(other).nextStartedActivity.extras)
    }

    @Test
    fun startLoadsTheSiteFromTheConfigWithTheAppHeaders() {
        // A cookie set before launch must be gone afterwards, because startup clears all cookies.
        CookieManager.getInstance().setCookie(SITE, "session=old")
        val activity = AppHost.launch()
        assertEquals(SITE, web(activity).lastLoadedUrl)
        assertEquals(HEADERS, web(activity).lastAdditionalHttpHeaders)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.loader).visibility)
        // The page bridge is registered under the name android.
        assertTrue(web(activity).getJavascriptInterface("android") is WebAppInterface)
        assertNull(CookieManager.getInstance().getCookie(SITE))
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun mandatoryUpdateShowsThePanelAndOnlyTheUpdateButton() {
        // App version 1.0.0 is below the minimum of 1.5, which makes the update mandatory: the
        // site is not loaded, and the blocking panel shows the same texts as the dialog.
        val activity = AppHost.launch(settings = mapOf("latest.version" to "2.0", "minimum.version" to "1.5"))
        assertNull(web(activity).lastLoadedUrl)
        assertEquals(listOf("Nuova versione", "È disponibile una nuova versione dell'app."), panel(activity))
        // dialogText lists the title, the message, the negative button text and the positive
        // button text. Null means that button is absent, so there is no Non ora button here.
        assertEquals(listOf("Nuova versione", "È disponibile una nuova versione dell'app.", null, "Aggiorna"), dialogText())
    }

    @Test
    fun optionalUpdateLoadsTheSiteAndOffersNotNow() {
        // Version 1.0.0 is below the latest 1.0.1, but there is no minimum, so the update is
        // optional: the site loads and no panel appears.
        val activity = AppHost.launch(settings = mapOf("latest.version" to "1.0.1"))
        assertEquals(SITE, web(activity).lastLoadedUrl)
        assertNull(panel(activity))
        assertEquals(listOf("Nuova versione", "È disponibile una nuova versione dell'app.", "Non ora", "Aggiorna"), dialogText())
        // Non ora only closes the dialog and starts nothing.
        click(DialogInterface.BUTTON_NEGATIVE)
        assertFalse(dialog().isShowing)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun maintenanceShowsItsMessageOrTheDefaultCaption() {
        // Maintenance blocks the site, and its dialog has no buttons at all.
        var activity = AppHost.launch(settings = mapOf("maintenance" to "true", "maintenance.message" to "Torniamo alle 14"))
        assertEquals(listOf("Servizio non disponibile", "Torniamo alle 14"), panel(activity))
        assertEquals(listOf("Servizio non disponibile", "Torniamo alle 14", null, null), dialogText())
        assertNull(web(activity).lastLoadedUrl)

        // Without maintenance.message, the default caption is shown.
        activity = AppHost.launch(settings = mapOf("maintenance" to "true"))
        assertEquals(listOf("Servizio non disponibile", "Il servizio è in manutenzione. Riprova più tardi."), panel(activity))
    }

    @Test
    fun infoLoadsTheSiteAndShowsTheMessage() {
        // An info message does not block the site, and OK only dismisses it.
        val activity = AppHost.launch(settings = mapOf("info" to "true", "info.message" to "Nuove quote live"))
        assertEquals(SITE, web(activity).lastLoadedUrl)
        assertEquals(listOf("Attenzione", "Nuove quote live", null, "OK"), dialogText())
        click(DialogInterface.BUTTON_POSITIVE)
        assertFalse(dialog().isShowing)
    }

    @Test
    fun updateGoesToTheStoreOrDownloadsTheApkOnceStorageIsGranted() {
        var activity = AppHost.launch(settings = mapOf("latest.version" to "2.0"))
        // Without update.url, Aggiorna opens the store page for the app's package.
        click(DialogInterface.BUTTON_POSITIVE)
        val store = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to Uri.parse("market://details?id=it.privodex"), store.action to store.data)

        val apk = "https://www.sportsbook.example/app/privodex.apk"
        // With update.url, the apk is downloaded instead, once storage permission request 1 is
        // granted.
        activity = AppHost.launch(settings = mapOf("latest.version" to "2.0", "update.url" to apk))
        click(DialogInterface.BUTTON_POSITIVE)
        assertEquals(1, shadowOf(activity).lastRequestedPermission.requestCode)
        activity.onRequestPermissionsResult(1, arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_GRANTED))
        val request = shadowOf(shadowOf(activity.getSystemService(DownloadManager::class.java)).getRequest(0))
        assertEquals(Uri.parse(apk), request.uri)
        // The saved title is the app-supplied Privodex.apk, not a name guessed from the url.
        assertEquals("Privodex.apk", request.title)
    }

    @Test
    fun configErrorShowsTheGenericOrNetworkErrorAndRetryFetchesAgain() {
        val activity = AppHost.launch()
        // Stopping the backend makes the config fetch fail. idleUntil is needed because the result
        // arrives asynchronously.
        BackendStub.stop()
        activity.getUrl_2()
        AppHost.idleUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals(listOf("Errore", "Si è verificato un errore. Riprova.", null, "Riprova"), dialogText())
        BackendStub.start()
        // Riprova fetches the config again. Loading the new site.url proves the second fetch
        // happened.
        BackendStub.settings["site.url"] = SITE + "retry"
        click(DialogInterface.BUTTON_POSITIVE)
        AppHost.idleUntil { web(activity).lastLoadedUrl == SITE + "retry" }

        // A non-JSON body gives the same generic error as an unreachable server.
        BackendStub.brokenBody = "<html>Bad gateway</html>"
        activity.getUrl_2()
        AppHost.idleUntil { dialog().isShowing }
        assertEquals(listOf("Errore", "Si è verificato un errore. Riprova.", null, "Riprova"), dialogText())
        BackendStub.brokenBody = null

        // A Volley error whose body has errors[0].message shows that message under the title
        // Error.
        activity.parseVolleyError(VolleyError(NetworkResponse("""{"errors":[{"message":"Versione sconosciuta"}]}""".toByteArray())))
        assertEquals(listOf("Error", "Versione sconosciuta", null, "Riprova"), dialogText())

        // With no active network, the failure is reported as a lost connection instead.
        shadowOf(activity.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        BackendStub.stop()
        activity.getUrl_2()
        AppHost.idleUntil { shadowOf(dialog()).title == "Nessuna connessione" }
        assertEquals(listOf("Nessuna connessione", "Controlla la connessione a internet e riprova.", null, "Riprova"), dialogText())
    }

    @Test
    fun linksOpenOutsideForWhatsappAndExternalMatchesAndLoadOtherwiseInside() {
        val activity = AppHost.launch()
        val view = activity.findViewById<WebView>(R.id.web_container)
        val client = web(activity).webViewClient
        // WhatsApp links, matched by scheme or by host, go to other apps through ACTION_VIEW and
        // never load in the WebView.
        for (outside in listOf("whatsapp://send?text=ciao", "https://wa.me/39333")) {
            assertTrue(client.shouldOverrideUrlLoading(view, outside))
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW to Uri.parse(outside), started.action to started.data)
        }
        assertEquals(SITE, web(activity).lastLoadedUrl)
        // A site page is consumed and loaded inside the WebView with the app headers, starting
        // nothing.
        assertTrue(client.shouldOverrideUrlLoading(view, SITE + "live"))
        assertEquals(SITE + "live" to HEADERS, web(activity).lastLoadedUrl to web(activity).lastAdditionalHttpHeaders)
        assertNull(shadowOf(activity).nextStartedActivity)

        // onLoadResource opens nothing while the current page is an ordinary site page.
        client.onLoadResource(view, SITE + "img.png")
        assertNull(shadowOf(activity).nextStartedActivity)
        // Once the WebView is on a promo-esterna page, the next resource load opens that page
        // outside and sets isRedirected.
        view.loadUrl(SITE + "promo-esterna/bonus")
        client.onLoadResource(view, SITE + "img.png")
        assertEquals(Uri.parse(SITE + "promo-esterna/bonus"), shadowOf(activity).nextStartedActivity.data)
        assertTrue(isRedirected)

        // A subdomain of the site loads inside. Another host opens outside and leaves the WebView
        // where it was.
        assertTrue(client.shouldOverrideUrlLoading(view, "https://scommesse.sportsbook.example/live"))
        assertEquals("https://scommesse.sportsbook.example/live", web(activity).lastLoadedUrl)
        assertTrue(client.shouldOverrideUrlLoading(view, "https://altro-sito.example/pagina"))
        assertEquals(Uri.parse("https://altro-sito.example/pagina"), shadowOf(activity).nextStartedActivity.data)
        assertEquals("https://scommesse.sportsbook.example/live", web(activity).lastLoadedUrl)

        // checkActivities(true) makes startActivity fail when no app can handle the intent. The
        // WhatsApp link must still be consumed without an exception.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(view, "whatsapp://send?text=ciao"))
    }

    @Test
    fun backGoesBackInTheWebView() {
        val activity = AppHost.launch()
        // When there is history, back steps the WebView back once and keeps the activity open.
        web(activity).setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, web(activity).goBackInvocations)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun deepLinkOpensInsideOrOutsideAfterTheConfigAtStartAndOnNewIntent() {
        // A deep link given at launch loads after the config, with the app headers, and
        // urlNotifica is cleared once it has been used.
        val activity = AppHost.launch(mapOf("url_android" to SITE + "calcio", "action" to "DEEP_LINK"))
        assertEquals(SITE + "calcio" to HEADERS, web(activity).lastLoadedUrl to web(activity).lastAdditionalHttpHeaders)
        assertEquals("", activity.urlNotifica)

        // A deep link to a WhatsApp host that arrives through onNewIntent opens outside, and the
        // WebView stays on the site.
        val outside = Intent(activity, MainActivity::class.java).putExtra("url_android", "https://wa.me/39333").putExtra("action", "DEEP_LINK")
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, outside)
        AppHost.idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(Uri.parse("https://wa.me/39333"), shadowOf(activity).nextStartedActivity.data)
        assertEquals(SITE, web(activity).lastLoadedUrl)

        // A deep link to a foreign host opens outside while the site loads inside.
        val foreign = AppHost.launch(mapOf("url_android" to "https://altro-sito.example/pagina", "action" to "DEEP_LINK"))
        assertEquals(SITE, web(foreign).lastLoadedUrl)
        assertEquals(Uri.parse("https://altro-sito.example/pagina"), shadowOf(foreign).nextStartedActivity.data)

        // A deep link without a url just loads the site.
        val withoutUrl = AppHost.launch(mapOf("action" to "DEEP_LINK"))
        assertEquals(SITE, web(withoutUrl).lastLoadedUrl)
        assertNull(shadowOf(withoutUrl).nextStartedActivity)
    }

    @Test
    fun siteDownloadAsksForStorageThenEnqueuesWithCookiesAndUserAgent() {
        val activity = AppHost.launch()
        val url = SITE + "ricevute/scontrino.pdf"
        CookieManager.getInstance().setCookie(url, "session=abc")
        // Nothing is enqueued yet. The download first asks for storage permission with request
        // code 2.
        web(activity).downloadListener.onDownloadStart(url, "Mozilla/5.0", "attachment; filename=\"scontrino.pdf\"", "application/pdf", 10)
        assertEquals(2, shadowOf(activity).lastRequestedPermission.requestCode)
        activity.onRequestPermissionsResult(2, arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_GRANTED))
        // After the grant, the request carries the url, the mime type and the name from
        // Content-Disposition. Its headers are the page's cookie and the user agent, in that
        // order.
        val request = shadowOf(shadowOf(activity.getSystemService(DownloadManager::class.java)).getRequest(0))
        assertEquals(listOf(url, "application/pdf", "scontrino.pdf"), listOf(request.uri.toString(), request.mimeType, request.title))
        assertEquals(listOf("cookie" to "session=abc", "User-Agent" to "Mozilla/5.0"), request.requestHeaders.map { it.first to it.second })
    }

    @Test
    fun uploadOffersTheCameraWhenAllowedAndHandsTheResultToThePage() {
        val activity = AppHost.launch()
        val picked = mutableListOf<Array<Uri>?>()
        // A single-file image chooser without capture. createIntent supplies the plain picker
        // intent.
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        val chromeClient = web(activity).webChromeClient
        // Returning true means the activity takes ownership of the callback. It first asks for the
        // camera with request code 300.
        assertTrue(chromeClient.onShowFileChooser(null, ValueCallback { picked.add(it) }, params))
        assertEquals(300, shadowOf(activity).lastRequestedPermission.requestCode)

        // With the camera granted, the chooser, started with request code 101, offers image
        // capture as its initial intent. A RESULT_OK with no data hands the page the captured
        // image uri.
        activity.onRequestPermissionsResult(300, arrayOf(android.Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        val chooser = shadowOf(activity).nextStartedActivityForResult
        assertEquals(101, chooser.requestCode)
        val initial = chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, initial.action)
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null)
        assertEquals(activity.mCapturedImageURI, picked.single()!!.single())

        chromeClient.onShowFileChooser(null, ValueCallback { picked.add(it) }, params)
        // With the camera denied, only the plain picker starts, and cancelling it hands the page
        // null.
        activity.onRequestPermissionsResult(300, arrayOf(android.Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        val plain = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, plain.intent.action)
        shadowOf(activity).receiveResult(plain.intent, Activity.RESULT_CANCELED, null)
        assertEquals(null, picked.last())
    }

    @Test
    fun fullscreenVideoGoesOnAndOffTheDecorView() {
        val activity = AppHost.launch()
        val video = View(activity)
        var hidden = false
        val decor = activity.window.decorView as FrameLayout
        // The fullscreen video is attached to the window's decor view. Hiding it detaches the view
        // and runs the page's hide callback.
        web(activity).webChromeClient.onShowCustomView(video) { hidden = true }
        assertEquals(decor, video.parent)
        web(activity).webChromeClient.onHideCustomView()
        assertNull(video.parent)
        assertTrue(hidden)
    }

    @Test
    fun scannedBarcodeIsHandedToThePage() {
        val activity = AppHost.launch()
        // The scan result reaches the page's xs_barcodeSave as a quoted string.
        shadowOf(activity).callOnActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", "8001234567890"))
        assertEquals("javascript: xs_barcodeSave(\"8001234567890\")", web(activity).lastEvaluatedJavascript)
    }

    @Test
    fun loginScreenGetsTheExtrasAndMainActivityCloses() {
        // navigateToLogin forwards the deep-link url to LoginActivity and finishes MainActivity.
        val activity = AppHost.launch(mapOf("url_android" to SITE + "conto", "action" to "DEEP_LINK"))
        activity.navigateToLogin()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, started.component!!.className)
        assertEquals(SITE + "conto", started.getStringExtra("url_android"))
        assertTrue(activity.isFinishing)
    }
}
