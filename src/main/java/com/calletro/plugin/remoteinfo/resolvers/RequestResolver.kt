/*
 * Builds an HTTP request description from a URL template and an optional Endpoint. Each
 * {{source/property}} placeholder in the URL is resolved through ContextResolver and URL-encoded,
 * and if any placeholder resolves to null, no request is built. The endpoint's context attributes
 * are then resolved and routed into query parameters, headers, body fields, or a JSON object. That
 * JSON object is sent Base64-encoded as the "ctx" query parameter.
 */
package com.calletro.plugin.remoteinfo.resolvers

import android.net.Uri
import android.util.Base64
import app.remoteinfo.Endpoint
import app.remoteinfo.Mapping
import com.calletro.plugin.remoteinfo.resolvers.model.KeyType
import com.calletro.plugin.remoteinfo.resolvers.model.MIMEType
import com.calletro.plugin.remoteinfo.resolvers.model.Method
import com.calletro.util.APLogger
import org.json.JSONObject
import java.io.UnsupportedEncodingException

object RequestResolver {

    /**
     * Non-greedy match of non-whitespace between double braces, so "{{a}}x{{b}}" yields the two
     * captures "a" and "b". Placeholders containing spaces do not match and stay in the URL as
     * literal text.
     */
    private val placeholderPattern = "\\{\\{(\\S*?)\\}\\}".toRegex()

    fun parseMapping(placeholder: String): Mapping {
        // All placeholders are mapped in the form `{{source/property}}`
        // If a source is not specified, we assume the source is the context
        // e.g., `{{source/property}}`, `{{property}}`
        val sourceIndex = placeholder.indexOf("/")

        // Only the first slash splits, so "ctx/a/b" becomes source "ctx" with property "a/b". An
        // empty text before the slash stays an empty source rather than becoming "ctx".
        return if (sourceIndex == -1)
            Mapping(
                property = placeholder,
                source = "ctx"
            )
        else Mapping(
            property = placeholder.substring(sourceIndex + 1),
            source = placeholder.substring(0, sourceIndex)
        )
    }

    fun buildRequest(
        url: String,
        endpoint: Endpoint?,
        customResolvers: Map<String, ContextResolver.IResolver>? = null
    ): Request? {
        // An empty template yields no request rather than one with an empty URL.
        if (url.isEmpty()) {
            return null
        }

        // Every unresolved placeholder is collected, so the error lists all of them at once
        // instead of stopping at the first.
        val missingMappings = mutableSetOf<String>()
        val inflatedUrl = url.inflateTokens { capture ->
            val placeholder = capture.groups[1]!!.value // e.g., source/mapping

            // captured placeholder keys will have a fixed structure in the form:
            // keys are mapped in the form `{{source/mapping}}`
            // e.g: `{{source/property}}`, `{{property}}`
            val mapping = parseMapping(placeholder)
            val inflatedValue = ContextResolver.resolveMapping(
                mapping,
                customResolvers
            )

            if (inflatedValue == null) {
                missingMappings.add(placeholder)
            }

            // An unresolved value is substituted as an empty string only so the replacement can
            // finish, since the missing set then forces a null return. Resolved values are
            // percent-encoded, e.g. "a b/c" becomes "a%20b%2Fc".
            Uri.encode(inflatedValue.orEmpty())
        }

        if (missingMappings.isNotEmpty()) {
            APLogger.error(
                "RequestResolver",
                "Missing keys to inflate URL: $missingMappings"
            )
            return null
        }

        val uriBuilder = Uri.parse(inflatedUrl).buildUpon()
        val contextUrlParams = JSONObject()
        val headers = mutableMapOf<String?, String?>()
        val body = mutableMapOf<String?, String?>()

        // set body Content-Type
        endpoint?.mimeType?.let {
            headers["Content-Type"] = it.value
        }

        // Each attribute key is parsed like a placeholder, so "ctx/token" and "token" resolve the
        // same way. A null value skips only that attribute, unlike URL placeholders, which abort
        // the whole request.
        endpoint?.contextObj?.forEach { attribute ->
            val resolvedValue = ContextResolver.resolveMapping(
                parseMapping(attribute.key),
                customResolvers
            ).also { value ->
                if (value == null) {
                    APLogger.error(
                        "RequestResolver",
                        "Could not resolve parameter $attribute"
                    )

                    return@forEach
                }
            }

            // The outgoing name prefers mapping, then mapper, then the raw key, e.g. key
            // "ctx/userId" with mapping "uid" is sent as "uid".
            val key = attribute.mapping ?: attribute.mapper ?: attribute.key
            if (key.isEmpty()) {
                APLogger.error(
                    "RequestResolver",
                    "Invalid name mapping for $attribute"
                )

                return@forEach
            }

            // Types not listed are ignored. A later header with the same name, including
            // "Content-Type", overwrites the earlier one, and bearerHeader writes "Authorization".
            when (attribute.type) {
                KeyType.ctx -> contextUrlParams.put(key, resolvedValue)
                KeyType.query -> uriBuilder.appendQueryParameter(key, resolvedValue)
                KeyType.header -> headers[key] = resolvedValue
                KeyType.body -> body[key] = resolvedValue
                KeyType.bearerHeader -> headers["Authorization"] = "Bearer $resolvedValue"
                else -> {}
            }
        }

        // build `ctx` URL query parameter
        if (contextUrlParams.length() > 0) {
            // The JSON is Base64-encoded, e.g. {"a":"1"} becomes eyJhIjoiMSJ9.
            uriBuilder.appendQueryParameter(
                "ctx",
                encodeBase64(
                    contextUrlParams.toString()
                )
            )
        }

        // Without an endpoint, the request is a GET with no content type. Empty header and body
        // maps are left null rather than set to empty maps.
        return Request(
            method = endpoint?.method ?: Method.get,
            url = uriBuilder.toString(),
            contentType = endpoint?.mimeType,
        ).apply {
            if (headers.isNotEmpty()) this.headers = headers
            if (body.isNotEmpty()) this.body = body
        }
    }

    private fun String.inflateTokens(
        inflateMapper: (MatchResult) -> CharSequence
    ): String {
        return placeholderPattern.replace(this, inflateMapper)
    }

    /**
     * NO_WRAP keeps the output on one line so it can sit inside a query parameter.
     */
    private fun encodeBase64(decodedString: String): String {
        return try {
            val byteArray = decodedString.toByteArray(charset = Charsets.UTF_8)
            Base64.encodeToString(byteArray, Base64.NO_WRAP)
        } catch (e: UnsupportedEncodingException) {
            APLogger.error(
                "RequestResolver",
                "Error encoding string to base64: $decodedString"
            )
            ""
        }
    }

    /**
     * Mutable result handed back to callers; headers and body stay null unless buildRequest found
     * entries for them.
     */
    data class Request(
        var method: Method,
        var url: String,
        var headers: Map<String?, String?>? = null,
        var contentType: MIMEType? = null,
        var body: Map<String?, String?>? = null,
    )
}
