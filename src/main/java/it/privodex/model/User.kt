package it.privodex.model

import org.json.JSONObject

/**
 * The logged user as the page passes it to loginAppNotifichePush.
 */
class User(json: JSONObject) {
    var username: String? = if (json.has("username")) json.getString("username") else null
    var sessionToken: String? = if (json.has("sessionToken")) json.getString("sessionToken") else null
}
