/*
 * Wraps the AndroidX BiometricPrompt for MainActivity and forwards its results to an
 * AuthenticationCallback. An opt-in dialog or a direct call reaches startBiometricAuthentication,
 * which rebuilds the prompt and its PromptInfo every time so that the init flag, the user and
 * nomeFunzioneBack travel with each result. Helper methods decide whether a biometric token must
 * be saved for a username and erase the stored username and "face_id_token" through
 * SharedPrefUtils. The prompt fields are lateinit, so stopScanning works only after a prompt has
 * been built.
 */
package it.privodex.security

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.Log
import android.view.Window
import android.widget.Button
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import it.privodex.MainActivity
import it.privodex.R
import it.privodex.model.User
import java.util.concurrent.Executor

class BiometryHelper(val activity: MainActivity, val authenticationCallback: AuthenticationCallback) {

    private var context: Context = activity.applicationContext
    var biometricManager: BiometricManager = BiometricManager.from(activity)
    /**
     * The main executor makes every BiometricPrompt callback run on the main thread.
     */
    private var executor: Executor = ContextCompat.getMainExecutor(activity)
    /**
     * This is assigned only in initBiometricPromptAndInfo, together with promptInfo.
     */
    private lateinit var biometricPrompt: BiometricPrompt
    private lateinit var promptInfo: BiometricPrompt.PromptInfo

    fun stopScanning() {
        // If no prompt has been built yet, reading the lateinit field throws
        // UninitializedPropertyAccessException.
        activity.runOnUiThread { biometricPrompt.cancelAuthentication() }
    }

    fun initBiometricPromptAndInfo(init: Boolean, userSession: User?, nomeFunzioneBack: String?) {
        // Each call replaces the prompt, and the anonymous callback captures init, userSession and
        // nomeFunzioneBack, so results carry the values of the latest start.
        biometricPrompt = BiometricPrompt(activity, executor, object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                super.onAuthenticationError(errorCode, errString)
                authenticationCallback.onAuthenticationError(errorCode, errString, nomeFunzioneBack, init)
            }

            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                super.onAuthenticationSucceeded(result)
                authenticationCallback.onAuthenticationSucceeded(result, userSession, nomeFunzioneBack, init)
            }

            override fun onAuthenticationFailed() {
                super.onAuthenticationFailed()
                authenticationCallback.onAuthenticationFailed(nomeFunzioneBack, init)
            }
        })

        // When init is true the subtitle invites enabling automatic access; otherwise it is the
        // plain login subtitle.
        val subtitle = if (init) {
            "Attiva l'accesso in automatico al tuo account"
        } else {
            "Accedi al tuo account"
        }

        // The builder needs negative button text because device credentials are not allowed.
        // setConfirmationRequired(false) lets passive biometrics such as face succeed without an
        // extra tap.
        promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle("Biometric login")
            .setSubtitle(subtitle)
            .setNegativeButtonText("Annulla")
            .setConfirmationRequired(false)
            .build()
    }

    interface AuthenticationCallback {
        /**
         * The empty default bodies let implementers override only the events they handle. Failed
         * means a non-matching attempt while the prompt stays open; error ends the session,
         * including cancellation and the negative button.
         */
        fun onAuthenticationError(errorCode: Int, errString: CharSequence, nomeCallback: String?, initBiomery: Boolean) {}
        fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult, user: User?, nomeCallback: String?, initBiomery: Boolean) {}
        fun onAuthenticationFailed(nomeCallback: String?, initBiomery: Boolean) {}
    }

    /**
     * This returns true if no "face_id_token" key exists. If the key exists and "u1" is stored
     * under CHIAVE_USER, it returns false for "u1" and true for "u2".
     */
    fun needToSaveBiometricTokenForUser(context: Context, username: String, CHIAVE_USER: String): Boolean {
        // Checking if a related FaceId exist in keychain
        val keyFaceIdTokenExist = SharedPrefUtils.hasKey(context, "face_id_token")
        if (!keyFaceIdTokenExist) {
            return true
        }

        // Checking if a username is already saved
        val savedUsername = SharedPrefUtils.get(context, CHIAVE_USER)
        return (username != savedUsername)
    }

    fun checkBiometricStatus(biometricManager: BiometricManager): Int {
        // The when block only logs, and codes it does not list produce no log.
        when (biometricManager.canAuthenticate()) {
            BiometricManager.BIOMETRIC_SUCCESS -> Log.e("AidlController", "CheckBiometricStatus : App can use biometric authenticate")
            BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> Log.e("AidlController", "CheckBiometricStatus : No biometric features available in this device ")
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> Log.e("AidlController", "CheckBiometricStatus : The user has not enrolled with any biometric configuration")
            BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> Log.e("AidlController", "CheckBiometricStatus : Biometric features currently unavailable ")
        }
        // This returns a second, fresh canAuthenticate result rather than the value that was
        // logged.
        return biometricManager.canAuthenticate()
    }

    fun startBiometricAuthentication(initBiomery: Boolean, user: User?, nomeFunzioneBack: String?) {
        // The prompt must be built before authenticate, since both lateinit fields are set here.
        initBiometricPromptAndInfo(initBiomery, user, nomeFunzioneBack)
        activity.runOnUiThread {
            biometricPrompt.authenticate(promptInfo)
        }
    }

    fun showBiometricGraphics(context: Context, user: User, nomeFunzioneBack: String?, callback: () -> Unit) {
        Log.e("USERNAME-->", user.username.toString())
        showDialogBiometric(context, user, nomeFunzioneBack, callback)
    }

    fun showDialogBiometric(context: Context, user: User, nomeFunzioneBack: String?, callback: () -> Unit) {
        val dialog = Dialog(context)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setContentView(R.layout.dialog_finger_print)
        dialog.setTitle("")
        // The dialog cannot be cancelled, so it closes only through one of its two buttons.
        dialog.setCancelable(false)

        val btnOn = dialog.findViewById<Button>(R.id.tv_btn_on)
        val btnKo = dialog.findViewById<Button>(R.id.tv_btn_ko)

        btnOn.setOnClickListener {
            dialog.dismiss()
            // Here init is true, so the enrollment subtitle is shown and results are reported with
            // initBiomery true.
            startBiometricAuthentication(true, user, nomeFunzioneBack)
        }

        btnKo.setOnClickListener {
            dialog.dismiss()
            callback.invoke()
        }

        dialog.show()
    }

    fun eraseUsernameAndFaceIdTokenFromKeychain(): Boolean {
        val removeUser = SharedPrefUtils.removeString(activity, activity.CHIAVE_USER)
        val removeFaceIdToken = SharedPrefUtils.removeString(activity, "face_id_token")
        // Both removals run before the results are combined, so the token is removed even when
        // removing the user fails.
        return removeUser && removeFaceIdToken
    }
}
