/*
 * Volley request that sends an optional JSON body and parses a JSON object reply, adding a fixed
 * Content-Type header and an API-key Authorization header. getHeaders builds a fresh map on every
 * call.
 */
package it.privodex

import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest

import org.json.JSONObject

class SubscribePushRequest(
	method: Int,
	url: String,
	requestBody: JSONObject?,
	listener: Response.Listener<JSONObject>,
	errorListener: Response.ErrorListener
) :
	JsonObjectRequest(method, url, requestBody, listener, errorListener) {

	override fun getHeaders(): MutableMap<String, String> {
		val headers: MutableMap<String, String> = HashMap()
		headers["Content-Type"] = "application/json"
		headers["Authorization"] = "Api-key YOUR_APPS2PUSH_API_KEY"
		return headers
	}
}
