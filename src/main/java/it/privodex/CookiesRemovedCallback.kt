/*
 * Logs the same debug message whatever boolean the cookie removal reports.
 */
package it.privodex

import android.util.Log
import android.webkit.ValueCallback

internal object CookiesRemovedCallback : ValueCallback<Boolean> {
	override fun onReceiveValue(value: Boolean?) {
		Log.d("COOKIE", "All cookies removed")
	}

}
