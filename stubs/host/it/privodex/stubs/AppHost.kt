// The host's part, for the start (StartApp) and the tests: launches the app under Robolectric as
// the launcher does, runs the main looper while the stand-in servers answer, and reads the screen.
package it.privodex.stubs

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView

import it.privodex.MainActivity
import it.privodex.R
import it.privodex.SplashActivity

import java.time.Duration

import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

object AppHost {

    /**
     * Starts the stand-ins (the backend with its settings file, then [settings] over it), then
     * SplashActivity from the launcher intent, its delay, and the MainActivity it starts, with the
     * config loaded.
     */
    fun launch(extras: Map<String, String> = emptyMap(), settings: Map<String, String> = emptyMap()): MainActivity {
        BackendStub.start()
        BackendStub.settings.putAll(settings)
        AndroidKeyStoreStub.register()
        ShadowAlertDialog.reset() // a dialog of an earlier launch is no answer to this one
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        extras.forEach { (key, value) -> launcher.putExtra(key, value) }
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launcher).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val started = shadowOf(splash).nextStartedActivity
        check(started?.component?.className == MainActivity::class.java.name) { "the splash did not start MainActivity" }
        val activity = Robolectric.buildActivity(MainActivity::class.java, started).setup().get()
        awaitConfig(activity)
        return activity
    }

    /** Until the config has arrived (the loader is hidden) or its error dialog is shown. */
    fun awaitConfig(activity: MainActivity) = idleUntil {
        activity.findViewById<View>(R.id.loader).visibility == View.GONE || ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true
    }

    fun idleUntil(seconds: Long = 20, done: () -> Boolean) {
        val end = System.nanoTime() + Duration.ofSeconds(seconds).toNanos()
        while (!done()) {
            check(System.nanoTime() < end) { "no answer within $seconds s" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** The service panel's title and caption, or null while it is hidden. */
    fun panel(activity: MainActivity): List<CharSequence>? =
        if (activity.findViewById<View>(R.id.service_not_avaiable).visibility != View.VISIBLE) null
        else listOf(activity.findViewById<TextView>(R.id.title_background).text, activity.findViewById<TextView>(R.id.caption).text)

    /** The showing dialog's title, message, and negative and positive buttons (null where absent), or null. */
    fun dialogText(): List<CharSequence?>? {
        val dialog = (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?)?.takeIf { it.isShowing } ?: return null
        return listOf(shadowOf(dialog).title, shadowOf(dialog).message) + listOf(DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE)
            .map { dialog.getButton(it).takeIf { button -> button.visibility == View.VISIBLE }?.text }
    }
}
