/*
 * Holds a property and a source string, with data-class equality and copy.
 */
package app.remoteinfo

data class Mapping(val property: String, val source: String)
