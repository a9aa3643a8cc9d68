// The start: `mvn -q test -Dtest=StartApp` runs the app under Robolectric against the stand-in
// backend and prints what a user would see. -Dstub.settings names another settings file;
// -Durl_android and -Daction hand in a notification's deep link.
package it.privodex.stubs

import android.webkit.WebView

import it.privodex.R

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val extras = listOf("url_android", "action").mapNotNull { key -> System.getProperty(key)?.let { key to it } }.toMap()
        val activity = AppHost.launch(extras)

        val web = shadowOf(activity.findViewById<WebView>(R.id.web_container))
        val screen = StringBuilder("\n==== ${activity.getString(R.string.app_name)} ====\n")
        screen.append("WebView: ${web.lastLoadedUrl ?: "(nothing loaded)"} headers ${web.lastAdditionalHttpHeaders}\n")
        AppHost.panel(activity)?.let { screen.append("Panel: $it\n") }
        shadowOf(activity).nextStartedActivity?.let { screen.append("Opened outside the app: ${it.action} ${it.data}\n") }
        AppHost.dialogText()?.let { screen.append("Dialog: $it\n") }
        println(screen)
    }
}
