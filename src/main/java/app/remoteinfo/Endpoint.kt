/*
 * Gson model of one endpoint: its request method, an optional MIME type and the parameters that
 * make up its context object.
 */
package app.remoteinfo

import com.calletro.plugin.remoteinfo.resolvers.model.MIMEType
import com.calletro.plugin.remoteinfo.resolvers.model.Method
import com.google.gson.annotations.SerializedName

data class Endpoint(
    @SerializedName("method") val method: Method,
    @SerializedName("mime_type") val mimeType: MIMEType?,
    @SerializedName("context_obj") val contextObj: List<Parameter>
)
