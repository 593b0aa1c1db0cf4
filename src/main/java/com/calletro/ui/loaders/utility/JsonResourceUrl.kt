/*
 * Each subclass fixes a relative path, and the builder joins that path to the base_url app
 * property.
 */
package com.calletro.ui.loaders.utility

import com.calletro.util.AppData

/** A platform file, by its path under the base URL. */
abstract class JsonResourceUrl(val path: String)

/** A null id names the back-compat file. */
class LayoutJsonUrl(layoutId: String?) :
    JsonResourceUrl(if (layoutId == null) "layout.json" else "layouts/$layoutId/layout.json")

/** A null id names the back-compat file. */
class CellStylesJsonUrl(layoutId: String?) :
    JsonResourceUrl(if (layoutId == null) "cell_styles.json" else "layouts/$layoutId/cell_styles.json")

class PipesEndpointJsonUrl : JsonResourceUrl("pipes_endpoints.json")

class JsonResourceUrlBuilder {
    /**
     * This is plain concatenation with no separator, so base_url must end with a slash. For
     * example, layout id "home" gives base_url + "layouts/home/layout.json".
     */
    fun getUrl(url: JsonResourceUrl): String = AppData.getProperty("base_url") + url.path
}
