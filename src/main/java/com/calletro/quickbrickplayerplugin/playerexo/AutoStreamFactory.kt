package com.calletro.quickbrickplayerplugin.playerexo

import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DataSource

/** For streams of no known type: a progressive source, whose extractors detect the container. */
class AutoStreamFactory(dataSourceFactory: DataSource.Factory) :
    MediaSource.Factory by ProgressiveMediaSource.Factory(dataSourceFactory)
