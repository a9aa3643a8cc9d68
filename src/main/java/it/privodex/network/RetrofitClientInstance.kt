package it.privodex.network

import it.privodex.Constant

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClientInstance {
    // ApiService names absolute urls; the base only has to be a valid one.
    val apiService: ApiService by lazy {
        Retrofit.Builder()
            .baseUrl(Constant.GET_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }
}
