/*
 * Gson model of one endpoint parameter: a non-null key and key type, plus optional mapper and
 * mapping strings.
 */
package app.remoteinfo

import com.calletro.plugin.remoteinfo.resolvers.model.KeyType
import com.google.gson.annotations.SerializedName

data class Parameter(
    @SerializedName("key") val key: String,
    @SerializedName("mapper") val mapper: String?,
    @SerializedName("type") val type: KeyType,
    @SerializedName("mapping") val mapping: String?

)
