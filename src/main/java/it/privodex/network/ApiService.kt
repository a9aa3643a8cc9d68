/*
 * Declares the backend calls as Retrofit suspend functions: each one sends the request and returns
 * the body parsed by Gson, or throws when the call fails. The paths come from Constant, and the
 * query arguments become URL parameters.
 */
package it.privodex.network

import it.privodex.Constant
import it.privodex.model.biometry.CheckTokenResponse
import it.privodex.model.responseGetUrl.ResponseGetUrl
import it.privodex.model.subcribe.NewResponseSubscribe
import it.privodex.model.subcribe.SubscribeModel

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface ApiService {
    @GET(Constant.GET_URL)
    suspend fun getUrl(@Query("os") os: String, @Query("version") version: String, @Query("name") name: String): ResponseGetUrl

    @POST(Constant.SUBSCRIBE_APP_2_PUSH)
    suspend fun subscribe(@Body subscribeModel: SubscribeModel): NewResponseSubscribe

    /**
     * checkToken and getBiometricToken both answer in the CheckTokenResponse shape.
     */
    @GET(Constant.CHECK_TOKEN)
    suspend fun checkToken(@Query("token") token: String, @Query("username") username: String): CheckTokenResponse

    @GET(Constant.GET_BIOMETRIC_TOKEN)
    suspend fun getBiometricToken(@Query("sessionToken") sessionToken: String): CheckTokenResponse
}
