/*
 * Checks that LogBuffer, registered as a YouboraLog logger, keeps only messages at or above the
 * debug level as timestamped lines. It also checks how takeLine cuts lines off the front of its
 * buffer, with and without a length limit.
 */
package app.log

import com.npaw.youbora.lib6.YouboraLog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LogBufferTest {

    @Test
    fun messagesAtOrAboveTheLevelBecomeLines() {
        val buffer = LogBuffer()
        YouboraLog.setDebugLevel(YouboraLog.Level.WARNING)
        YouboraLog.addLogger(buffer)
        YouboraLog.log(YouboraLog.Level.ERROR, "first")
        YouboraLog.log(YouboraLog.Level.DEBUG, "dropped")
        YouboraLog.log(YouboraLog.Level.WARNING, "second")

        // With a limit the first line comes back without its trailing break, since the regex must
        // match the whole string, while the unlimited call keeps the break.
        val line = buffer.takeLine(60)
        assertTrue(line, line.matches(Regex("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}Z ERROR: first")))
        assertTrue(buffer.takeLine().endsWith(" WARNING: second\n"))
        assertEquals("", buffer.takeLine())
        assertEquals("", buffer.takeLine(4))
    }

    @Test
    fun takeLineWithALimitSplitsAtTheFirstBreakWithinIt() {
        val buffer = LogBuffer()
        buffer.buffer = "ab\ncd\n"
        assertEquals("ab", buffer.takeLine(4))
        assertEquals("cd\n", buffer.buffer)
        buffer.buffer = "abcdef\ngh"
        // There is no break within the first three characters, so the whole buffer is returned and
        // emptied.
        assertEquals("abcdef\ngh", buffer.takeLine(3))
        assertEquals(0, buffer.length())
    }
}
