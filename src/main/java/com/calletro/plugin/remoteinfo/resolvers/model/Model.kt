/*
 * Enums for request method, body MIME type and key kind; their lowercase names are used as they
 * stand.
 */
package com.calletro.plugin.remoteinfo.resolvers.model

enum class Method { get, post }

/** [value] is the Content-Type. */
enum class MIMEType(val value: String) {
    json("application/json"),
    form("application/x-www-form-urlencoded")
}

enum class KeyType { ctx, query, header, body, bearerHeader }
