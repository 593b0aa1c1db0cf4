package streaming

import com.google.android.exoplayer2.source.dash.manifest.DashManifestParser

/** The manifest parser of DASH sources. */
class DashManifestCustomizer : DashManifestParser()
