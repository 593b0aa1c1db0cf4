/*
 * Severity rises from verbose at 0 to error at 4.
 */
package com.calletro.xray.core

/** Each entry's [level] equals its position. */
enum class LogLevel(val level: Int) {
    verbose(0),
    debug(1),
    info(2),
    warning(3),
    error(4)
}
