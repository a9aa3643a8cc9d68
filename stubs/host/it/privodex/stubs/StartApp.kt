// The start: `mvn -q test -Dtest=StartApp` runs the app under Robolectric against the stand-in
// backend and prints what a user would see. -Dstub.settings names another settings file;
// -Durl_android and -Daction hand in a notification's deep link.
package it.privodex.stubs

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.webkit.WebView
import android.widget.TextView

import it.privodex.R

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val extras = listOf("url_android", "action").mapNotNull { key -> System.getProperty(key)?.let { key to it } }.toMap()
        val activity = AppHost.launch(extras)

        val web = shadowOf(activity.findViewById<WebView>(R.id.web_container))
        val screen = StringBuilder("\n==== ${activity.getString(R.string.app_name)} ====\n")
        screen.append("WebView: ${web.lastLoadedUrl ?: "(nothing loaded)"} headers ${web.lastAdditionalHttpHeaders}\n")
        if (activity.findViewById<View>(R.id.service_not_avaiable).visibility == View.VISIBLE) {
            screen.append("Panel: ${activity.findViewById<TextView>(R.id.title_background).text} - ${activity.findViewById<TextView>(R.id.caption).text}\n")
        }
        shadowOf(activity).nextStartedActivity?.let { screen.append("Opened outside the app: ${it.action} ${it.data}\n") }
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?
        if (dialog != null && dialog.isShowing) {
            val buttons = listOf(DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE)
                .mapNotNull { dialog.getButton(it)?.takeIf { b -> b.visibility == View.VISIBLE }?.text }
            screen.append("Dialog: ${shadowOf(dialog).title} - ${shadowOf(dialog).message} $buttons\n")
        }
        println(screen)
    }
}
