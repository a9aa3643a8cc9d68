package it.privodex.model

import org.json.JSONObject

/**
 * The answer handed to a page callback; data is a String, a JSONObject or null.
 */
class PostCallResponse(var code: Int, var data: Any?) {

    /**
     * Rendered as a JSON object literal, pasted into the page's `callback(<response>)`.
     */
    override fun toString(): String {
        return JSONObject().put("code", code).put("data", data ?: JSONObject.NULL).toString()
    }
}
