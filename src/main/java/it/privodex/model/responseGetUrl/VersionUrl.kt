/*
 * Update notice read by Gson: whether an update exists and whether it is mandatory, plus a title,
 * a message and a target url.
 */
package it.privodex.model.responseGetUrl

import com.google.gson.annotations.SerializedName

class VersionUrl(
    @SerializedName("updateAvailable")
    var updateAvailable: Boolean = false,

    @SerializedName("mandatory")
    var mandatory: Boolean = false,

    @SerializedName("updateMessage")
    var updateMessage: String = "",

    @SerializedName("updateTitle")
    var updateTitle: String = "",

    @SerializedName("url")
    var url: String = ""
)
