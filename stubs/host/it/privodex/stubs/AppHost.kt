// The host's part, for the start (StartApp) and the tests: launches the app under Robolectric as
// the launcher does, and runs the main looper while the stand-in servers answer.
package it.privodex.stubs

import android.content.Intent
import android.os.Looper
import android.view.View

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
}
