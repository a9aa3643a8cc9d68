/*
 * Calls WebAppInterface methods the way the page does and reads back the javascript the activity
 * evaluates, checking each answer's callback name, code and data. Biometric prompts are driven
 * through ShadowBiometricPrompt, and token calls reach BackendStub, so those checks wait with
 * awaitCall. The codes seen are 0 for success, -1 for a decline, a failure or nothing stored, -3
 * for a server refusal and -4 when biometrics are unavailable.
 */
package it.privodex

import android.content.ClipboardManager
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.os.Looper
import android.widget.Button

import androidx.biometric.BiometricPrompt

import it.privodex.security.SharedPrefUtils
import it.privodex.stubs.AppHost
import it.privodex.stubs.BackendStub

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    private lateinit var activity: MainActivity
    private lateinit var bridge: WebAppInterface

    @Before
    fun start() {
        activity = AppHost.launch()
        bridge = web(activity).getJavascriptInterface("android") as WebAppInterface
    }

    /**
     * Some tests stop the server, so it is restarted after each test.
     */
    @After
    fun restartServer() = BackendStub.start()

    /**
     * The last javascript the WebView evaluated, which holds the most recent callback.
     */
    private fun called() = web(activity).lastEvaluatedJavascript

    private fun awaitCall(expected: String) = AppHost.idleUntil { called() == expected }

    /**
     * Enrolment counts as present when either the user id or the token is stored.
     */
    private fun enrolled() = SharedPrefUtils.hasKey(activity, "user_id") || SharedPrefUtils.hasKey(activity, "face_id_token")

    /** The page logs a user in and taps a button of the enrolment dialog. */
    private fun login(json: String, button: Int) {
        bridge.loginAppNotifichePush(json)
        // tv_btn_on accepts the enrolment and tv_btn_ko declines it.
        ShadowDialog.getLatestDialog().findViewById<Button>(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun enrol() {
        // Accepts the enrolment and passes the prompt. It is complete once the token is stored and
        // cbLogin has received code 0.
        login("""{"username":"mario","sessionToken":"s-1","callback":"cbLogin"}""", R.id.tv_btn_on)
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        AppHost.idleUntil { SharedPrefUtils.hasKey(activity, "face_id_token") }
        assertEquals("""javascript: cbLogin({"code":0,"data":""})""", called())
    }

    private fun biometricLogin(sensor: () -> Unit) {
        // The first idle lets the prompt appear before the sensor result is simulated, and the
        // second delivers the outcome.
        bridge.runBiometricLogin("""{"callback":"cbRun"}""")
        shadowOf(Looper.getMainLooper()).idle()
        sensor()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun clipboardGetsTheText() {
        bridge.writeTextClipboard("CODICE-BONUS")
        assertEquals("CODICE-BONUS", activity.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun shareOpensTheSendChooser() {
        // Sharing wraps an ACTION_SEND carrying the text in a system chooser.
        bridge.shareText(SITE + "schedina/42")
        val chooser = shadowOf(activity).nextStartedActivity
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(listOf(Intent.ACTION_CHOOSER, Intent.ACTION_SEND, SITE + "schedina/42"), listOf(chooser.action, send.action, send.getStringExtra(Intent.EXTRA_TEXT)))
    }

    @Test
    fun dataStoreKeepsThePageJsonAndSetsFields() {
        // With nothing stored, getData answers -1.
        bridge.getData("""{"callback":"cb"}""")
        assertEquals("""javascript: cb({"code":-1,"data":""})""", called())
        bridge.setField("""{"callback":"cb","field":"tema","data":"scuro"}""")
        assertEquals("""javascript: cb({"code":0,"data":{"tema":"scuro"}})""", called())
        // setData replaces the whole object, dropping tema.
        bridge.setData("""{"callback":"cb","data":{"quota":1.5}}""")
        assertEquals("""javascript: cb({"code":0,"data":{"quota":1.5}})""", called())
        // setField merges into what setData stored.
        bridge.setField("""{"callback":"cb","field":"tema","data":"chiaro"}""")
        bridge.getData("""{"callback":"cb"}""")
        assertEquals("""javascript: cb({"code":0,"data":{"quota":1.5,"tema":"chiaro"}})""", called())
        // The stored JSON is encrypted, so no raw preference value contains quota.
        assertFalse(activity.getSharedPreferences("SecurePrefs", 0).all.values.any { it.toString().contains("quota") })
    }

    @Test
    fun enrolmentSavesTheServerTokenAndAnswersZeroOncePerUser() {
        enrol()
        assertEquals("mario", SharedPrefUtils[activity, "user_id"])
        // The saved token is the 36-character value the server returned.
        assertEquals(36, SharedPrefUtils[activity, "face_id_token"]!!.length)
        val dialog = ShadowDialog.getLatestDialog()
        // An already enrolled user gets 0 at once, and no new dialog appears.
        bridge.loginAppNotifichePush("""{"username":"mario","sessionToken":"s-2","callback":"cbAgain"}""")
        assertEquals("""javascript: cbAgain({"code":0,"data":""})""", called())
        assertEquals(dialog, ShadowDialog.getLatestDialog())
    }

    @Test
    fun enrolmentDeclinedCanceledRefusedOrWithoutBiometricsSavesNothing() {
        // Declining answers -1.
        login("""{"username":"mario","sessionToken":"s-1","callback":"cbKo"}""", R.id.tv_btn_ko)
        assertEquals("""javascript: cbKo({"code":-1,"data":""})""", called())

        // Cancelling the prompt also answers -1.
        login("""{"username":"mario","sessionToken":"s-1","callback":"cbCancel"}""", R.id.tv_btn_on)
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.ERROR_USER_CANCELED, "annullato")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("""javascript: cbCancel({"code":-1,"data":""})""", called())

        // An empty session token makes the server refuse, which answers -3.
        login("""{"username":"mario","sessionToken":"","callback":"cbRefused"}""", R.id.tv_btn_on)
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        awaitCall("""javascript: cbRefused({"code":-3,"data":""})""")

        // Without usable biometrics, the answer is -4 at once, before any dialog or idle.
        Shadow.extract<ShadowBiometricManager>(activity.getSystemService(BiometricManager::class.java)).setCanAuthenticate(false)
        bridge.loginAppNotifichePush("""{"username":"mario","sessionToken":"s-1","callback":"cbNone"}""")
        assertEquals("""javascript: cbNone({"code":-4,"data":""})""", called())
        assertFalse(enrolled())
    }

    @Test
    fun checkBiometricTokenAnswersZeroOnlyWhenEnrolledUnderTheDefaultNameByDefault() {
        // A null argument falls back to the name cg_checkBiometricTokenCallback, and the answer is
        // -1 before enrolment.
        bridge.checkBiometricToken(null)
        assertEquals("""javascript: cg_checkBiometricTokenCallback({"code":-1,"data":""})""", called())
        enrol()
        // A callback named undefined also falls back to the default name.
        bridge.checkBiometricToken("""{"callback":"undefined"}""")
        assertEquals("""javascript: cg_checkBiometricTokenCallback({"code":0,"data":""})""", called())
        bridge.checkBiometricToken("""{"callback":"cbCheck"}""")
        assertEquals("""javascript: cbCheck({"code":0,"data":""})""", called())
    }

    @Test
    fun biometricLoginChecksTheTokenOnTheServer() {
        enrol()
        // A passed prompt sends the stored token to the server and answers 0 with a 36-character
        // value.
        biometricLogin { ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully() }
        AppHost.idleUntil { called()!!.startsWith("javascript: cbRun(") }
        val answer = JSONObject(called()!!.substringAfter("cbRun(").removeSuffix(")"))
        assertEquals(0, answer.getInt("code"))
        assertEquals(36, answer.getString("data").length)

        // A token the server does not know answers -1 with null data, and the enrolment is kept.
        SharedPrefUtils.put(activity, "face_id_token", "token-non-emesso")
        biometricLogin { ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully() }
        awaitCall("""javascript: cbRun({"code":-1,"data":null})""")
        assertTrue(enrolled())

        // An unreachable server answers -1 with empty data and erases the enrolment.
        BackendStub.stop()
        biometricLogin { ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully() }
        awaitCall("""javascript: cbRun({"code":-1,"data":""})""")
        assertFalse(enrolled())
    }

    @Test
    fun tokenAnswersWithABrokenBodyCountAsFailures() {
        // A non-JSON answer during enrolment gives -3 and saves nothing. During login it gives -1
        // and erases the enrolment.
        BackendStub.brokenBody = "<html>Bad gateway</html>"
        login("""{"username":"mario","sessionToken":"s-1","callback":"cbLogin"}""", R.id.tv_btn_on)
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        awaitCall("""javascript: cbLogin({"code":-3,"data":""})""")
        assertFalse(enrolled())

        BackendStub.brokenBody = null
        enrol()
        BackendStub.brokenBody = "<html>Bad gateway</html>"
        biometricLogin { ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully() }
        awaitCall("""javascript: cbRun({"code":-1,"data":""})""")
        assertFalse(enrolled())
    }

    @Test
    fun threeFailuresOrThreeErrorsEraseTheEnrolment() {
        enrol()
        // The enrolment survives the first two timeout errors, and the third erases it.
        repeat(3) {
            assertTrue(enrolled())
            biometricLogin { ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.ERROR_TIMEOUT, "timeout") }
        }
        assertFalse(enrolled())

        enrol()
        // Three failed matches erase the enrolment the same way.
        repeat(3) {
            assertTrue(enrolled())
            biometricLogin { ShadowBiometricPrompt.failCurrentSessionOnce() }
        }
        assertFalse(enrolled())
    }

    @Test
    fun removeBiometricTokenAnswersZeroThenMinusOne() {
        enrol()
        // Removing answers 0 and erases both keys. An empty argument then uses the default
        // callback and answers -1, since nothing is left to remove.
        bridge.removeBiometricToken("""{"callback":"cbRemove"}""")
        assertEquals("""javascript: cbRemove({"code":0,"data":""})""", called())
        assertFalse(enrolled())
        bridge.removeBiometricToken("")
        assertEquals("""javascript: cg_removeBiometricTokenCallback({"code":-1,"data":""})""", called())
    }
}
