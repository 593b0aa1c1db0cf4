package extensions

/** The nested map under [key], or null when there is none. */
@Suppress("UNCHECKED_CAST")
fun Map<String, *>.getMap(key: String): HashMap<String, Any?>? =
    (get(key) as? Map<String, Any?>)?.let { it as? HashMap<String, Any?> ?: HashMap(it) }

/** The text under [key], or null when there is none. */
fun Map<String, *>.getString(key: String): String? = get(key) as? String
