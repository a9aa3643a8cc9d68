/*
 * Bridges a WebView's JavaScript to the host activity. The page calls the annotated methods with
 * JSON strings, and those strings usually name a JavaScript callback. The methods read or write
 * one generic JSON object kept in shared preferences, check or remove biometric data, copy to the
 * clipboard, or open a share sheet. Most of them answer through setCallback, which calls the named
 * function on the UI thread with a PostCallResponse. The codes the methods pass are 0 for success,
 * -1 for failure and -4 when biometrics cannot be used.
 */
package it.privodex

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView

import androidx.biometric.BiometricManager

import it.privodex.model.PostCallResponse
import it.privodex.model.User
import it.privodex.security.SharedPrefUtils

import org.json.JSONException
import org.json.JSONObject

/**
 * The activity provides the WebView, the biometric helper, the push token and the logged-user
 * slot, and every method reaches shared state through it.
 */
class WebAppInterface(var mactivity: MainActivity) {
    /**
     * A null payload does nothing. Otherwise the biometric step runs first and records the user,
     * then push subscription runs only if the activity already holds a push token. Malformed JSON
     * throws inside manageBiometricScan, so the subscription step is never reached.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun loginAppNotifichePush(json: String?) {
        Log.e("loginAppNotifichePush", json.toString())

        if (json != null) {
            manageBiometricScan(json)
        }

        if (json != null && mactivity.tokenFirebase != null && "daznbet".contains("daznbet")) {
            // The whole login JSON goes to the subscription, not just the parsed user.
            mactivity.subscribePush(mactivity.tokenFirebase, JSONObject(json));
        }
    }

    /**
     * There are three outcomes, and each one leaves loggedUser set to the parsed user. If the
     * helper says a biometric token must be saved for this username under CHIAVE_USER, the
     * biometric branch runs. If no save is needed, the callback receives 0. The username!! throws
     * when User has no username, and then no reply is sent.
     */
    @Throws(JSONException::class)
    fun manageBiometricScan(json: String) {
        var callback: String = ""
        val loginAppNotifichePushJson: JSONObject = JSONObject(json)
        if (loginAppNotifichePushJson.has("callback")) {
            callback = loginAppNotifichePushJson.getString("callback")
        }
        // The user is built from a second parse of the same string.
        val newLoggedUser =
            User(JSONObject(json))
        var response = PostCallResponse(0, "")
        if (mactivity.biometryHelper != null && mactivity.biometryHelper?.needToSaveBiometricTokenForUser(
                mactivity.applicationContext,
                newLoggedUser.username!!,
                mactivity.CHIAVE_USER
            )!!
        ) {
            // Without a biometric manager the code answers -4 at once and still stores the user
            // before returning.
            if (mactivity.biometryHelper == null || mactivity.biometryHelper?.biometricManager == null) {
                response = PostCallResponse(-4, "")
                setCallback(callback, response)
                mactivity.loggedUser = newLoggedUser
                return
            }
            mactivity.biometryHelper?.let {
                // Only BIOMETRIC_SUCCESS opens the prompt, and the helper then owns the reply. Any
                // other status code, such as no hardware or nothing enrolled, gets -4.
                if (it.checkBiometricStatus(mactivity.biometryHelper?.biometricManager!!) == BiometricManager.BIOMETRIC_SUCCESS) {
                    mactivity.biometryHelper?.showBiometricGraphics(
                        mactivity,
                        newLoggedUser,
                        callback,
                    ) {
                        // This lambda answers -1 to the same callback. When it runs is decided by
                        // the helper.
                        setCallback(callback, PostCallResponse(-1, ""))
                    }
                } else {
                    response = PostCallResponse(-4, "")
                    setCallback(callback, response)
                }
            }
            mactivity.loggedUser = newLoggedUser
            return
        }
        // This is reached when the first check was false. No save is needed, so the page gets 0
        // right away.
        if (!mactivity.biometryHelper?.needToSaveBiometricTokenForUser(
                mactivity.applicationContext,
                newLoggedUser.username!!,
                mactivity.CHIAVE_USER
            )!!
        ) {
            response = PostCallResponse(0, "")
            setCallback(callback, response)
        }
        mactivity.loggedUser = newLoggedUser
    }


    /**
     * Copies the text as a plain-text clip. A missing clipboard service is skipped silently, and
     * the page gets no reply.
     */
    @JavascriptInterface
    fun writeTextClipboard(text: String?) {
        val clipboard =
            mactivity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
        val clip: ClipData = ClipData.newPlainText("writeTextClipboard", text)
        clipboard?.setPrimaryClip(clip)
    }

    @JavascriptInterface
    fun shareText(stringUrl: String?) {
        val sendIntent: Intent = Intent()
        sendIntent.action = Intent.ACTION_SEND
        sendIntent.putExtra(Intent.EXTRA_TEXT, stringUrl)
        sendIntent.type = "text/plain"
        // A null title leaves the chooser with the platform's default heading.
        val shareIntent: Intent = Intent.createChooser(sendIntent, null)
        mactivity.startActivity(shareIntent)

    }

    /**
     * The reply is 0 only when both the "face_id_token" key and the CHIAVE_USER key exist in
     * shared preferences. If the callback is missing, empty or "undefined", the fixed name
     * cg_checkBiometricTokenCallback is used instead.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun checkBiometricToken(json: String?) {
        var callback: String = ""
        var checkBiometricTokenSuccess = false
        if (json != null && !json.isNullOrEmpty()) {
            // optString returns an empty string when "callback" is absent, so the fallback name
            // applies.
            callback = (JSONObject(json)).optString("callback")
        }
        if (SharedPrefUtils.hasKey(mactivity, "face_id_token")) {
            if (SharedPrefUtils.hasKey(mactivity, mactivity.CHIAVE_USER)) {
                checkBiometricTokenSuccess = true
            }
        }
        val response = PostCallResponse(if (checkBiometricTokenSuccess) 0 else -1, "")
        if (callback.isNullOrEmpty() || callback == "undefined") {
            setCallback("cg_checkBiometricTokenCallback", response)
        } else {
            setCallback(callback, response)
        }
    }


    /**
     * Sends no reply of its own, because the helper receives the callback name. With no helper,
     * nothing happens and the page waits.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runBiometricLogin(json: String?) {
        var callback: String = ""
        if (json != null && !json.isNullOrEmpty()) {
            callback = (JSONObject(json)).optString("callback")
        }
        mactivity.biometryHelper?.startBiometricAuthentication(false, null, callback)
    }

    @JavascriptInterface
    @Throws(JSONException::class)
    fun removeBiometricToken(json: String?) {
        var callback: String = ""
        var response = PostCallResponse(-1, "")
        if (json != null && !json.isNullOrEmpty()) {
            callback = (JSONObject(json)).optString("callback")
        }
        // The reply stays -1 when there is no helper or the erase does not return true.
        if (mactivity.biometryHelper != null) {
            response =
                PostCallResponse(if (mactivity.biometryHelper?.eraseUsernameAndFaceIdTokenFromKeychain() == true) 0 else -1, "")
        }
        if (callback.isNullOrEmpty() || callback == "undefined") {
            setCallback("cg_removeBiometricTokenCallback", response)
        } else {
            setCallback(callback, response)
        }
    }

    /**
     * Returns the stored object with code 0, or -1 if nothing is stored. There is no fallback
     * callback name, so a payload without "callback" produces no call into the page.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun getData(json: String?) {
        val response: PostCallResponse
        var callback: String = ""
        if (json != null && !json.isNullOrEmpty()) {
            val getDataJson: JSONObject = JSONObject(json)
            if (getDataJson.has("callback")) {
                callback = getDataJson.getString("callback")
            }
        }
        val classObj = SharedPrefUtils.getGenericObject(mactivity)
        response =
            if (classObj == null) PostCallResponse(-1, "") else PostCallResponse(0, JSONObject(classObj))
        setCallback(callback, response)
    }

    /**
     * Replaces the whole stored object with the value under "data". For example,
     * {"callback":"cb","data":{"a":1}} saves {"a":1} and calls cb with 0 and that object. A
     * missing or non-object "data" throws before any reply is sent. A null or empty payload is
     * answered with -1 and an empty string, but only if a callback name can be found.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun setData(json: String?) {
        var callback: String = ""
        var error = -1
        var jsonToSave: String = ""
        if (json != null && !json.isNullOrEmpty()) {
            val data = JSONObject(json)
            if (data.has("callback")) {
                callback = data.getString("callback")
            }
            jsonToSave = data.getJSONObject("data").toString()
            try {
                SharedPrefUtils.saveGenericObject(mactivity, jsonToSave)
                error = 0
            } catch (e: Exception) {
                // a failed save leaves the error code at -1
            }
        }

        setCallback(callback, PostCallResponse(error, if (jsonToSave.isEmpty()) "" else JSONObject(jsonToSave)))
    }

    /**
     * Merges one field into the stored object, or into a new object if none exists. For example,
     * with {"a":1} stored, {"field":"b","data":2,"callback":"cb"} saves {"a":1,"b":2} and replies
     * 0 with that object. A missing "field" or "data" throws before the try block. A null or empty
     * payload sends no reply at all.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun setField(json: String?) {
        var callback: String = ""
        var error = 0
        if (json != null && !json.isNullOrEmpty()) {
            val setField = JSONObject(json)
            if (setField.has("callback")) {
                callback = setField.getString("callback")
            }
            val fieldIdentifier = setField.getString("field")
            val data = setField["data"]
            try {
                val classObjectToSet = SharedPrefUtils.getGenericObject(mactivity)
                if (classObjectToSet != null) {
                    setValue(classObject = classObjectToSet, fieldIdentifier = fieldIdentifier, value = data)
                } else {
                    setValue(fieldIdentifier = fieldIdentifier, value = data)
                }
            } catch (e: Exception) {
                error = -1
            }
            // Reading the object again means the reply shows what was actually saved, even when
            // the write failed and error is -1.
            val jsonSetField = SharedPrefUtils.getGenericObject(mactivity)
            if (jsonSetField != null) {
                setCallback(callback, PostCallResponse(error, JSONObject(jsonSetField)))
            } else {
                setCallback(callback, PostCallResponse(-1, null))

            }
        }
    }

    /**
     * Puts the value under the key, overwriting any existing entry. A null identifier saves the
     * object unchanged. Returns the same string that was saved.
     */
    @Throws(JSONException::class)
    fun setValue(classObject: String? = null, fieldIdentifier: String?, value: Any?): String {
        val jsonToSave: JSONObject
        jsonToSave = if (classObject != null) {
            JSONObject(classObject)
        } else {
            JSONObject()
        }
        if (fieldIdentifier != null) {
            jsonToSave.put(fieldIdentifier, value)
        }

        SharedPrefUtils.saveGenericObject(mactivity, jsonToSave.toString())
        return jsonToSave.toString()
    }


    /**
     * WebView calls must run on the UI thread, which is why everything is posted there. Null,
     * empty or "undefined" names are dropped silently. The response is placed into the script
     * through its string form, so the page receives name(response). Newer SDKs use
     * evaluateJavascript, and older ones fall back to a javascript: URL.
     */
    fun setCallback(callbackName: String?, response: PostCallResponse) {
        mactivity.runOnUiThread {
            if (callbackName != null && !callbackName.isNullOrEmpty()) {
                if (callbackName != "undefined") {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        mactivity.findViewById<WebView>(R.id.web_container).evaluateJavascript("javascript: $callbackName($response)",
                            null)
                    } else {
                        mactivity.findViewById<WebView>(R.id.web_container).loadUrl("javascript: $callbackName($response)")
                    }
                }
            }
        }
    }
}
