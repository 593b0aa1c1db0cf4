/*
 * Makes one blocking HTTP request through HttpURLConnection from a RequestResolver.Request, so it
 * must run off the main thread.
 */
package network

import com.calletro.plugin.remoteinfo.resolvers.RequestResolver
import com.calletro.plugin.remoteinfo.resolvers.model.MIMEType
import com.calletro.plugin.remoteinfo.resolvers.model.Method
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

object RequestReader {

    /** Sends the request and returns the answer's body; an answer outside 2xx throws. */
    fun readString(request: RequestResolver.Request): String {
        val connection = URL(request.url).openConnection() as HttpURLConnection
        try {
            // The enum name is uppercased, so Method.get becomes GET.
            connection.requestMethod = request.method.name.uppercase()
            request.headers?.forEach { (name, value) -> if (name != null) connection.setRequestProperty(name, value) }
            val body = request.body
            // A body is written only for methods other than get. Setting doOutput before opening
            // the stream is what allows the write.
            if (body != null && request.method != Method.get) {
                connection.doOutput = true
                connection.outputStream.use { it.write(encode(body, request.contentType).toByteArray()) }
            }
            val code = connection.responseCode
            // For example, a 404 becomes an IOException naming the code and URL, and the response
            // body is never read.
            if (code !in 200..299) {
                throw IOException("HTTP $code for ${request.url}")
            }
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            // Runs on success and on every throw, so each call closes its connection.
            connection.disconnect()
        }
    }

    private fun encode(body: Map<String?, String?>, contentType: MIMEType?): String =
        if (contentType == MIMEType.form) {
            // Form example: {"q": "a b"} becomes q=a+b, and a null name or value is sent as empty
            // text.
            body.entries.joinToString("&") { (name, value) ->
                URLEncoder.encode(name.orEmpty(), "UTF-8") + "=" + URLEncoder.encode(value.orEmpty(), "UTF-8")
            }
        } else {
            // For any other or missing content type the body is sent as a JSON object, with null
            // keys dropped first.
            JSONObject(body.filterKeys { it != null } as Map<*, *>).toString()
        }
}
