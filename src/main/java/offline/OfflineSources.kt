/*
 * Both lookups come down to a file name under filesDir/offline. They build a progressive source
 * that reads that file locally, and a missing file gives null.
 */
package offline

import android.net.Uri
import com.calletro.util.AppContext
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.FileDataSource
import java.io.File

/** Downloaded items: files in the app's "offline" folder, named by the item's id or by its URI. */
object OfflineSources {

    fun findById(id: String): MediaSource? = find(id)

    fun findByUri(uri: Uri): MediaSource? = find(uri.toString())

    private fun find(name: String): MediaSource? =
        File(File(AppContext.get().filesDir, "offline"), Uri.encode(name)).takeIf { it.isFile }?.let {
            ProgressiveMediaSource.Factory(FileDataSource.Factory()).createMediaSource(MediaItem.fromUri(Uri.fromFile(it)))
        }
}
