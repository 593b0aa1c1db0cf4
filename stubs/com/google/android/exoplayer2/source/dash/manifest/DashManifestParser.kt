// Stand-in for ExoPlayer 2 (not served): the DASH manifest parser type; the renderer stand-in parses nothing.
package com.google.android.exoplayer2.source.dash.manifest

open class DashManifestParser
