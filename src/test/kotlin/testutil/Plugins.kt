/*
 * Writes the list into the PluginManager singleton's private plugins field by reflection; it stays
 * there until something replaces it.
 */
package testutil

import com.calletro.plugin_manager.PluginManager

/** Puts the given plugins in place of those PluginManager created. */
fun usePlugins(vararg plugins: Any) {
    PluginManager::class.java.getDeclaredField("plugins").apply { isAccessible = true }
        .set(PluginManager.getInstance(), plugins.toList())
}
