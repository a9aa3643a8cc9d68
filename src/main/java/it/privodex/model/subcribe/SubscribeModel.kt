/*
 * Gson model of a subscription record; channel and connector default to "MOBILEPUSH" and "ANDROID"
 * when the JSON leaves them out.
 */
package it.privodex.model.subcribe

import com.google.gson.annotations.SerializedName

import org.json.JSONObject

/**
 * The "_id" key maps to id, while user is typed as an org.json JSONObject rather than a plain
 * string, boolean or int field.
 */
class SubscribeModel(
    @SerializedName("active")
    var active: Boolean = false,

    @SerializedName("_id")
    var id: String = "",

    @SerializedName("consumer")
    var consumer: String = "",

    @SerializedName("channel")
    var channel: String? = "MOBILEPUSH",

    @SerializedName("connector")
    var connector: String? = "ANDROID",

    @SerializedName("createdAt")
    var createdAt: String? = "",

    @SerializedName("updatedAt")
    var updatedAt: String? = "",

    @SerializedName("__v")
    var __v: Int? = 0,

    @SerializedName("registration")
    var registration: String? = "",

    @SerializedName("user")
    var user: JSONObject? = null

)
