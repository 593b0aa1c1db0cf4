package com.calletro.plugin_manager

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

/**
 * A plugin as the configurations list it: the class that implements it, its identifier and its
 * configuration.
 */
data class Plugin(
    @SerializedName("identifier") val identifier: String?,
    @SerializedName("class_name") val className: String?,
    @SerializedName("configuration") val configuration: Map<String, JsonElement>?
)
