// Stand-in for ExoPlayer 2 (not served): the video size value.
package com.google.android.exoplayer2.video

/**
 * No rotation or pixel ratio fields.
 */
class VideoSize(val width: Int, val height: Int)
