// Stand-in for ExoPlayer 2 (not served): a subtitle cue.
package com.google.android.exoplayer2.text

class Cue(val text: CharSequence?)
