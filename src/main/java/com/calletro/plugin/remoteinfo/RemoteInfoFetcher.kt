/*
 * Writes configured key/value pairs into namespaced session storage, first from the plugin
 * configuration at startup and then from a remote JSON payload fetched when the application is
 * ready. setPluginModel must run before the hooks because it fills remoteUrl, waitForCompletion
 * and extraContextKeys. On application ready, the remote URL is matched against cached endpoints
 * to build a request, which is read on GlobalScope. Each path through executeOnApplicationReady
 * calls onHookFinished once: early exits call it directly, and otherwise either fetchUrl's finally
 * block calls it after the fetch or it is called right away, depending on waitForCompletion.
 */
package com.calletro.plugin.remoteinfo

import android.content.Context

import com.calletro.loader.LoaderCache
import com.calletro.plugin.remoteinfo.resolvers.RequestResolver
import com.calletro.plugin_manager.GenericPluginI
import com.calletro.plugin_manager.Plugin
import com.calletro.plugin_manager.delayedplugin.DelayedPlugin
import com.calletro.plugin_manager.hook.ApplicationLoaderHookUpI
import com.calletro.plugin_manager.hook.HookListener
import com.calletro.session.SessionStorage
import com.calletro.util.APLogger
import com.calletro.util.AppContext
import com.calletro.util.OSUtil
import com.calletro.util.serialization.SerializationUtils
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import app.remoteinfo.Endpoints

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import network.RequestReader

const val TAG = "RemoteInfoFetcher"

class RemoteInfoFetcher : GenericPluginI, ApplicationLoaderHookUpI, DelayedPlugin {
    private var remoteUrl: String? = null

    // if `wait_for_completion` is set, the application ready hook finishes only after the remote url was fetched
    private var waitForCompletion: Boolean = true
    /**
     * Maps a namespace name to an object of key/value pairs, for example {"ns":{"k":"v"}}; it is
     * applied to SessionStorage at startup.
     */
    private var extraContextKeys: JsonObject? = null

    override fun executeOnApplicationReady(
        context: Context,
        listener: HookListener
    ) {
        val url = remoteUrl
        if (url.isNullOrBlank()) {
            listener.onHookFinished()
            return
        }
        // The connectivity check uses AppContext.get() rather than the context passed to the hook.
        if (!OSUtil.hasNetworkConnection(AppContext.get())) {
            APLogger.warn(
                TAG,
                "No internet connection, will skip config fetching"
            )
            listener.onHookFinished()
            return
        }
        val endpoints = loadEndpoints()
        if (null == endpoints) {
            APLogger.error(
                TAG,
                "Endpoints info is not ready, skipping"
            )
            listener.onHookFinished()
            return
        }
        // The chosen endpoint may be null when no key matches, and it is passed to buildRequest as
        // is.
        val endpoint = findEndpoint(endpoints, url)
        val request = RequestResolver.buildRequest(url, endpoint)
        if (null == request || request.url.isEmpty()) {
            APLogger.error(TAG, "Failed to resolve url $remoteUrl")
            listener.onHookFinished()
            return
        }
        // The listener is handed to the coroutine only when waiting, so the hook is finished once
        // either way.
        fetchUrl(if (waitForCompletion) listener else null, request)
        if (!waitForCompletion) {
            listener.onHookFinished()
        }
    }

    override fun executeOnStartup(
        context: Context,
        listener: HookListener
    ) {
        try {
            // A failure here is logged and startup continues, because the hook must still be
            // finished below.
            applyExtraContextKeys(extraContextKeys)
        } catch (e: Exception) {
            APLogger.error(TAG, "Failed to set extra_context_keys ", e)
        }
        listener.onHookFinished()
    }

    override fun setPluginModel(plugin: Plugin) {
        val config = plugin.configuration
        if (config.isNullOrEmpty()) {
            return
        }
        // The default of true survives only when the configuration is null or empty; a
        // configuration without this key sets it to false.
        waitForCompletion = readBooleanField(config, "wait_for_completion")
        remoteUrl = config["remote_url"]?.asString
        config["extra_context_keys"]?.let {
            if (it.isJsonObject) {
                extraContextKeys = it.asJsonObject
            } else if (it.isJsonPrimitive && it.asJsonPrimitive.isString) {
                if (!it.asJsonPrimitive.asString.isNullOrBlank()) {
                    // A stringified object is parsed into the same shape as the dictionary form,
                    // and a blank string leaves the previous value untouched.
                    extraContextKeys = JsonParser().parse(it.asJsonPrimitive.asString).asJsonObject
                }
            } else {
                APLogger.error(
                    TAG,
                    "RemoteInfoFetcher plugin extra_context_keys is not dictionary or stringified json"
                )
            }
        }
    }

    private fun fetchUrl(
        listener: HookListener?,
        request: RequestResolver.Request
    ) {
        // The finally block finishes the hook even when reading, parsing or storing throws.
        GlobalScope.launch {
            try {
                val resultStr = RequestReader.readString(request)
                APLogger.debug(
                    TAG,
                    "Fetched result: $resultStr"
                )
                // The payload is expected to look like
                // {"version":1,"storage_keys":{namespace:{key:value}}}, and only version 1 is
                // applied.
                val json = JsonParser().parse(resultStr).asJsonObject
                val version = json.getAsJsonPrimitive("version").asInt
                when (version) {
                    1 ->
                        if (json.has("storage_keys")) {
                            applyExtraContextKeys(json.getAsJsonObject("storage_keys"))
                        } else {
                            APLogger.error(
                                TAG,
                                "Storage keys collection is missing"
                            )
                        }
                    else ->
                        APLogger.error(
                            TAG,
                            "Unsupported payload version: $version, expected: 1"
                        )
                }

            } catch (e: Exception) {
                // The failure log carries the request headers and body as extra fields.
                APLogger.getLogger()
                    .error(
                        TAG,
                        "Failed to fetch and store url ${request.url}",
                        e,
                        mapOf(
                            "headers" to request.headers,
                            "body" to request.body
                        )
                    )
            } finally {
                listener?.onHookFinished()
            }
        }

    }

    companion object {
        private fun readBooleanField(
            fields: Map<String, JsonElement>,
            name: String
        ): Boolean {
            // A missing field reads as false.
            val field = fields[name] ?: return false
            if (!field.isJsonPrimitive) {
                APLogger.error(
                    TAG,
                    "Bool field $name has value $field of unexpected type"
                )
                return false
            }

            if (field.asJsonPrimitive.isBoolean) {
                return field.asJsonPrimitive.asBoolean
            }
            // Non-boolean primitives are compared by their string form, so "true", "1" and the
            // number 1 give true, while "yes" or 0 give false.
            return when (field.asJsonPrimitive.asString) {
                "true", "1" -> true

                else -> false
            }
        }

        private fun loadEndpoints() = try {
            LoaderCache.default
                .getCached("endpoints")?.let {
                    SerializationUtils.fromJson(it.value, Endpoints::class.java)
                }
        } catch (e: Exception) {
            APLogger.error(
                TAG,
                "Failed to decode endpoints json",
                e
            )
            null
        }

        /**
         * The longest matching key wins: for the URL "svc/v2/info" with keys "svc" and "svc/v2",
         * both are contained, and "svc/v2" (length 6) is chosen.
         */
        private fun findEndpoint(endpoints: Endpoints, remoteUrl: String) =
            endpoints.endpoints.entries.filter {
                remoteUrl.contains(it.key)
            }
                .maxByOrNull {
                    it.key.length
                }?.value

        private fun storeSessionValues(
            values: JsonObject,
            enableNamespace: String
        ) {
            for ((key, value) in values.entrySet()) {
                when {
                    // A JSON null removes the key from the namespace, primitives are stored by
                    // asString (the number 5 becomes "5"), and objects or arrays are stored as
                    // their JSON text.
                    value == null || value.isJsonNull -> SessionStorage.remove(key, enableNamespace)

                    value.isJsonPrimitive -> SessionStorage.set(
                        key,
                        value.asString,
                        enableNamespace
                    )

                    else -> SessionStorage.set(
                        key,
                        value.toString(),
                        enableNamespace
                    )
                }
            }
        }

        private fun applyExtraContextKeys(extraContextKeys: JsonObject?) {
            if (extraContextKeys == null) return
            for ((enableNamespace, keys) in extraContextKeys.entrySet()) {
                // A namespace whose value is not an object is logged and skipped, while the
                // remaining namespaces are still applied.
                if (!keys.isJsonObject) {
                    APLogger.error(
                        TAG,
                        "extra_context_keys has unexpected value type for namespace $enableNamespace, must be a dictionary"
                    )
                    continue
                }

                storeSessionValues(keys.asJsonObject, enableNamespace)
            }
        }
    }

    /**
     * Reports success without changing any state.
     */
    override fun disable(): Boolean = true

    override fun setPluginConfigurationParams(params: MutableMap<Any?, Any?>?) {
    }
}
