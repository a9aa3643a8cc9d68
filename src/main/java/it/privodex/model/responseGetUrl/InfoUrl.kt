/*
 * Holds whether an informational notice is available, plus its message text.
 */
package it.privodex.model.responseGetUrl

import com.google.gson.annotations.SerializedName

class InfoUrl(
    @SerializedName("infoAvailable")
    var infoAvailable: Boolean = false,

    @SerializedName("infoMessage")
    var infoMessage: String? = ""
)
