/*
 * Each reader walks the nested entry maps with the getMap and getString extensions and returns
 * null when any level is missing.
 */
package com.calletro.quickbrickplayerplugin.helper

import android.support.v4.media.MediaMetadataCompat
import extensions.getMap
import extensions.getString

/**
 * Reads an entry: id, title, summary, content (src, type, drm, headers) and extensions (ads_url,
 * text_tracks).
 */
object EntryHelpers {

    fun getDrm(entry: Map<String, Any?>): HashMap<String, Any?>? = entry.getMap("content")?.getMap("drm")

    /**
     * Header values of any type become strings through toString.
     */
    fun getHeaders(entry: Map<String, Any?>): Map<String, String>? =
        entry.getMap("content")?.getMap("headers")?.mapValues { it.value.toString() }

    fun getAdsUrl(entry: Map<String, Any?>): String? = entry.getMap("extensions")?.getString("ads_url")

    /**
     * Non-map items in text_tracks are skipped, and a text_tracks value that is not a list gives
     * null.
     */
    @Suppress("UNCHECKED_CAST")
    fun getExternalTracks(entry: Map<String, Any?>): List<Map<String, Any?>>? =
        (entry.getMap("extensions")?.get("text_tracks") as? List<*>)?.mapNotNull { it as? Map<String, Any?> }

    /**
     * True only when content.type starts with "audio/", for example "audio/mpeg". A null entry or
     * a missing type gives false.
     */
    fun isAudioEntry(entry: Map<String, Any?>?): Boolean =
        entry?.getMap("content")?.getString("type")?.startsWith("audio/") == true

    fun getTitle(entry: Map<String, Any?>?): String? = entry?.getString("title")

    /**
     * A null entry still builds metadata, with the id, title and subtitle all null.
     */
    fun createMediaMetadata(entry: Map<String, Any?>?): MediaMetadataCompat = MediaMetadataCompat.Builder()
        .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, entry?.getString("id"))
        .putString(MediaMetadataCompat.METADATA_KEY_TITLE, getTitle(entry))
        .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, entry?.getString("summary"))
        .build()
}
