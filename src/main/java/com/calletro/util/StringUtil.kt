/*
 * Reads loose text flags: "TRUE" and "1" give true, while null, "yes" and "0" give false.
 */
package com.calletro.util

object StringUtil {
    /** "true" (any case) and "1" are true. */
    @JvmStatic
    fun booleanValue(value: String?): Boolean = value.equals("true", ignoreCase = true) || value == "1"
}
