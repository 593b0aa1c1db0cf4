// Stand-in for ExoPlayer 2's player view (not served; a renderer): an inflatable frame holding the player
// and a subtitle view.
package com.google.android.exoplayer2.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.google.android.exoplayer2.ExoPlayer

class PlayerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    /**
     * Only stored, unlike ExoPlayer, which attaches the player.
     */
    var player: ExoPlayer? = null

    val subtitleView: View? = View(context).also { addView(it) }
}
