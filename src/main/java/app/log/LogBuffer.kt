package app.log

import com.npaw.youbora.lib6.YouboraLog
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

/**
 * Log sink that appends each message as one line to an in-memory buffer, for later reading with
 * takeLine.
 */
class LogBuffer : YouboraLog.YouboraLogger {

    var buffer: String = ""
    val dateFormat: DateFormat

    /**
     * Removes text from the start of the buffer and returns it. With a limit, the text ends at the
     * first line break within the first [upTo] characters; without a limit, or when no line break
     * is found there, the whole buffer is taken.
     */
    fun takeLine(upTo: Int = -1): String {
        // Example: buffer "ab\ncd\n" with upTo 4 searches "ab\nc", returns "ab" and leaves "cd\n".
        // The line break itself is dropped. An empty buffer returns "".
        val nlPos = if (upTo != -1 && buffer.length > upTo) {
            buffer.substring(0, upTo).indexOf("\n")
        } else {
            buffer.length-1
        }.let { if (it == -1) buffer.length - 1 else it }

        return if (nlPos == buffer.length-1) {
            buffer.also { buffer = "" }
        } else {
            buffer.substring(0, nlPos).also { buffer = buffer.substring(nlPos+1) }
        }
    }

    fun timestamp(): String {
        return dateFormat.format(Date())
    }


    init {
        // The 'Z' is literal text, so the zone must stay UTC for it to be true.
        dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        dateFormat.timeZone = TimeZone.getTimeZone("UTC")
    }

    fun length(): Int {
        return buffer.length
    }

    override fun logYouboraMessage(message: String, logLevel: YouboraLog.Level) {
        // The trailing "\n" is what lets takeLine split at message boundaries.
        buffer += timestamp() + " " + logLevel.toString() + ": " + message + "\n"
    }
}
