/*
 * Logs the message of any Volley request error it is attached to, under the SUBSCRIBE ERROR tag.
 */
package it.privodex

import android.util.Log

import com.android.volley.Response
import com.android.volley.VolleyError

internal object SubscribePushErrorListener : Response.ErrorListener {
	override fun onErrorResponse(e: VolleyError) {
		// error
		Log.d("SUBSCRIBE ERROR", e.message.toString())
	}

}
