package it.privodex.model.responseGetUrl

import com.google.gson.annotations.SerializedName

/**
 * A missing url reads as empty.
 */
class Properties(
    @SerializedName("url")
    var url: String? = ""
)
