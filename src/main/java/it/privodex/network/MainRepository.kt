/*
 * Passes each call straight to ApiService without caching or mapping, so results and exceptions
 * reach the caller unchanged.
 */
package it.privodex.network

import it.privodex.model.subcribe.SubscribeModel

class MainRepository(private val apiService: ApiService) {
    suspend fun getUrl(os: String, versionName: String, name: String) = apiService.getUrl(os, versionName, name)

    suspend fun subscribe(subscribeModel: SubscribeModel) = apiService.subscribe(subscribeModel)

    suspend fun checkToken(token: String, username: String) = apiService.checkToken(token, username)

    suspend fun getBiometricToken(sessionToken: String) = apiService.getBiometricToken(sessionToken)
}
