/*
 * Gson-mapped result of a token check: a numeric outcome code with its descriptions, an optional
 * data string and a session token.
 */
package it.privodex.model.biometry

import com.google.gson.annotations.SerializedName

class CheckTokenResponse(
    @SerializedName("descrizione")
    var descrizione: String? = "",
    @SerializedName("data")
    var data: String? = "",
    @SerializedName("codiceEsito")
    var codiceEsito: Int? = null,
    @SerializedName("sessionToken")
    var sessionToken: String? = null,

    @SerializedName("descrizioneEsito")
    var descrizioneEsito: String? = ""
)
