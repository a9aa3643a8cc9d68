/*
 * Sends token-check and biometric-token GET requests through one shared Volley queue, turns each
 * string body into a CheckTokenResponse with Gson, and reports the outcome through a success or a
 * failure callback. The private builders do similar work through a Retrofit-backed MainRepository
 * instead, returning LiveData that first emits loading and then success or error on the IO
 * dispatcher. The queue is created on first use and then reused. The repository field is
 * reassigned on every LiveData run before it is read.
 */
package it.privodex.network

import android.content.Context
import android.net.Uri
import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.liveData

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException

import it.privodex.model.biometry.CheckTokenResponse
import it.privodex.model.responseGetUrl.ResponseGetUrl
import it.privodex.model.subcribe.NewResponseSubscribe
import it.privodex.model.subcribe.SubscribeModel

import kotlinx.coroutines.Dispatchers

object NetworkManager {
    /**
     * Lateinit: it is set only inside the LiveData builders below, so reading it before any of
     * them has run throws UninitializedPropertyAccessException.
     */
    lateinit var mainRepository: MainRepository
    /**
     * Null until the first requestQueue(context) call, which then caches the queue.
     */
    private var requestQueue: RequestQueue? = null

    // One queue for the app: every new queue starts dispatcher threads that never stop.
    fun requestQueue(context: Context): RequestQueue =
        requestQueue ?: Volley.newRequestQueue(context.applicationContext).also { requestQueue = it }

    // Gson's null for an empty body, or null for a body that isn't JSON.
    fun <T> fromJsonOrNull(body: String?, type: Class<T>): T? = try {
        // A new Gson is built on each call; other parse failures such as JsonIOException are not
        // caught here and reach the caller.
        Gson().fromJson(body, type)
    } catch (e: JsonSyntaxException) {
        null
    }

    /**
     * Both query values go through Uri.encode, so characters such as '&' or '=' in a token can't
     * split the query; Uri.encode returns null for null, which the concatenation writes as the
     * text "null".
     */
    fun checkToken(context: Context, token: String?, username:String?, actionSuccessfull: (CheckTokenResponse) -> Unit, actionNotSuccessfull: () -> Unit) {
        val queue = requestQueue(context)
        // Brand check fixed at build time; picks which endpoint is used
        val url = if ("betbrand".contains("partnerbrand")){
            "https://www.betbrand.example/platform/api/v1/LoginBiometric?username=" + Uri.encode(username) + "&token=" + Uri.encode(token)
        } else{
            "https://www.betbrand.example/platform/api/v1/checktoken?username=" + Uri.encode(username) + "&token=" + Uri.encode(token)
        }
        // Only the text before '?' is logged, which keeps the username and token out of logcat.
        Log.e("URL", "---> ${url.substringBefore('?')}")

        // Request a string response from the provided URL.
        val request: StringRequest = StringRequest(Request.Method.GET, url, { response ->
            val gsonResponse: CheckTokenResponse? = fromJsonOrNull(response, CheckTokenResponse::class.java)
            // Gson returns null for an empty body; like a body that isn't JSON, it is a failure.
            if (gsonResponse != null) {
                actionSuccessfull(gsonResponse)
            } else {
                Log.d("Errore", "$response")
                // An empty or non-JSON body on an HTTP success takes the same failure path as a
                // network error.
                actionNotSuccessfull()
            }
        }, { error ->
            actionNotSuccessfull()
        })
        // The first attempt waits 20000 ms; with Volley's default single retry and backoff
        // multiplier of 1, the retry waits 20000 + 20000 × 1 = 40000 ms, so a dead server reports
        // failure after about 60 s.
        request.setRetryPolicy(DefaultRetryPolicy(
            20000,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ))
        // The method returns at once; Volley runs the callbacks later on the main thread.
        queue.add(request)
    }

    /**
     * Follows the same flow as checkToken, but sends only the session token.
     */
    fun getBiometricToken(context: Context, sessionToken: String?, actionSuccessfull: (CheckTokenResponse) -> Unit, actionNotSuccessfull: () -> Unit) {
        val queue = requestQueue(context)
        // Brand check fixed at build time; picks which endpoint is used
        val url = if ("betbrand".contains("partnerbrand")){
            "https://www.betbrand.example/platform/api/v1/CreateBiometricToken?sessionToken=" + Uri.encode(sessionToken)
        } else {
            "https://www.betbrand.example/platform/api/v1/gettoken?sessionToken=" + Uri.encode(sessionToken)
        }
        Log.e("URL", "---> ${url.substringBefore('?')}")

        // Request a string response from the provided URL.
        val request: StringRequest = StringRequest(Request.Method.GET, url, { response ->
            val gsonResponse: CheckTokenResponse? = fromJsonOrNull(response, CheckTokenResponse::class.java)
            if (gsonResponse != null) {
                actionSuccessfull(gsonResponse)
            } else {
                Log.d("Errore", "$response")
                actionNotSuccessfull()
            }
        }, { error ->
            actionNotSuccessfull()
        })
        request.setRetryPolicy(DefaultRetryPolicy(
            20000,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ))
        queue.add(request)
    }

    /**
     * The liveData block runs only once the result is observed, so no request is sent until then.
     */
    private fun callGetUrl(os: String, versionName: String, name: String): LiveData<Resource<ResponseGetUrl>> {
        return liveData(Dispatchers.IO) {
            emit(Resource.loading(data = null))
            // A fresh repository replaces the shared field on each run, so concurrent builders
            // overwrite each other's instance.
            mainRepository = MainRepository(RetrofitClientInstance.apiService)
            try {
                emit(Resource.success(data = mainRepository.getUrl(os, versionName, name)))
            } catch ( exception: Exception) {
                // The fallback text is used when the exception carries no message.
                emit(Resource.error(data = null, message = exception.message ?: "Error Occurred!"))
            }
        }
    }

    private fun callSubscribeApps2Push(subscribeModel: SubscribeModel?): LiveData<Resource<NewResponseSubscribe>> {
        return liveData(Dispatchers.IO) {
            emit(Resource.loading(data = null))
            mainRepository = MainRepository(RetrofitClientInstance.apiService)
            try {
                // With a null model the block emits only loading and never success or error.
                subscribeModel?.let {
                    emit(Resource.success(data = mainRepository.subscribe(subscribeModel)))
                }
            } catch ( exception: Exception) {
                emit(Resource.error(data = null, message = exception.message ?: "Error Occurred!"))
            }
        }
    }

    private fun callCheckToken(token: String?, username: String?): LiveData<Resource<CheckTokenResponse>> {
        return liveData(Dispatchers.IO) {
            emit(Resource.loading(data = null))
            mainRepository = MainRepository(RetrofitClientInstance.apiService)
            try {
                // If either value is null, observers see loading and nothing after it.
                if (token != null && username != null){
                    emit(Resource.success(data = mainRepository.checkToken(token, username)))
                }
            } catch (exception: Exception) {
                emit(Resource.error(data = null, message = exception.message ?: "Error Occurred!"))
            }
        }
    }
    /**
     * Same flow as callCheckToken; a null session token leaves the result at loading.
     */
    private fun callGetBiometricToken(sessionToken: String?): LiveData<Resource<CheckTokenResponse>> {
        return liveData(Dispatchers.IO) {
            emit(Resource.loading(data = null))
            mainRepository = MainRepository(RetrofitClientInstance.apiService)
            try {
                if (sessionToken != null){
                    emit(Resource.success(data = mainRepository.getBiometricToken(sessionToken)))
                }
            } catch (exception: Exception) {
                emit(Resource.error(data = null, message = exception.message ?: "Error Occurred!"))
            }
        }
    }
}
