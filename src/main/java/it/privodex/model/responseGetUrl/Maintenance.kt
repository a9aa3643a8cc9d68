/*
 * Holds a service-available flag and a maintenance message, both filled by Gson.
 */
package it.privodex.model.responseGetUrl

import com.google.gson.annotations.SerializedName

class Maintenance(
    @SerializedName("maintenanceMessage")
    var maintenanceMessage: String? = "",

    @SerializedName("serviceAvailable")
    var serviceAvailable: Boolean = false
)
