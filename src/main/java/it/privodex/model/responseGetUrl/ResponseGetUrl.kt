/*
 * Top-level Gson model that groups the version, maintenance, properties and info blocks with
 * external-open URLs, a timestamp and a close-session flag.
 */
package it.privodex.model.responseGetUrl

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

/**
 * Every parameter has a default, so Kotlin emits a no-arg constructor and Gson keeps these
 * defaults for keys missing from the JSON.
 */
class ResponseGetUrl(
    @SerializedName("url_external_open")
    var urlExternalOpen: ArrayList<String> = arrayListOf(),

    @SerializedName("version")
    var version: VersionUrl = VersionUrl(),

    @SerializedName("maintenance")
    var maintenance: Maintenance = Maintenance(),

    @SerializedName("properties")
    var properties: Properties = Properties(),

    @SerializedName("info")
    var info: InfoUrl = InfoUrl(),

    @SerializedName("timestamp")
    var timestamp: String? = "",

    @SerializedName("cleanSessionOnClose")
    var cleanSessionOnClose: Boolean = false
)
