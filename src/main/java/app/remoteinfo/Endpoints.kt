/*
 * Gson model mapping string names to Endpoint entries under "endpoints".
 */
package app.remoteinfo

import com.google.gson.annotations.SerializedName

data class Endpoints(
    @SerializedName("endpoints") val endpoints: MutableMap<String, Endpoint>
)
