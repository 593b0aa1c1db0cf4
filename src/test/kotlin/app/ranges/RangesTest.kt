/*
 * Checks the integer range and progression helpers. Iteration stops at the last element the step
 * reaches, empty ranges compare and hash alike, membership and coerceIn bound values, steps must
 * be positive, and min/max work for Int and Long.
 */
package app.ranges

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class RangesTest {

    @Test
    fun progressionsIterateToTheLastReachableElement() {
        assertEquals(listOf(1, 2, 3, 4), 1.until(5).toList())
        assertEquals(listOf(9, 7, 5, 3, 1), downTo(9, 1).step(2).toList())
        // From 10 down by 4 the elements are 10, 6 and 2; the next, -2, is below 1, so last is 2
        // rather than 1.
        assertEquals(listOf(10, 6, 2), downTo(10, 1).step(4).toList())
        assertEquals(2, downTo(10, 1).step(4).last)
        // The elements are 0, 3 and 6; the next, 9, would pass the end of 7.
        assertEquals(listOf(0, 3, 6), IntRange(0, 7).step(3).toList())
        assertTrue(IntRange(3, 2).toList().isEmpty())
        // An exclusive end of Int.MIN_VALUE must give an empty range even though end minus one
        // would overflow.
        assertTrue(5.until(Int.MIN_VALUE).isEmpty())
    }

    @Test
    fun emptyRangesAreEqualAndHashAlike() {
        // Any two empty ranges are equal, whatever their bounds.
        assertEquals(IntRange(5, 1), IntRange(9, 0))
        assertEquals(IntRange(5, 1).hashCode(), IntRange.EMPTY.hashCode())
        assertEquals(IntRange(1, 3), 1.until(4))
        assertEquals(IntRange(1, 3).hashCode(), 1.until(4).hashCode())
        assertNotEquals(IntRange(1, 3), IntRange(1, 4))
        assertEquals("1..3", IntRange(1, 3).toString())
    }

    @Test
    fun containsAndCoerceIn() {
        assertTrue(3 in IntRange(1, 3))
        assertFalse(4 in IntRange(1, 3))
        assertEquals(5, 7.coerceIn(0, 5))
        assertEquals(0, (-2).coerceIn(0, 5))
        assertEquals(3, 3.coerceIn(0, 5))
        // A minimum above the maximum is rejected with IllegalArgumentException.
        assertThrows { 3.coerceIn(5, 0) }
    }

    @Test
    fun stepMustBePositive() {
        assertThrows { IntRange(1, 5).step(0) }
        assertThrows { IntRange(1, 5).step(-2) }
    }

    @Test
    fun minAndMax() {
        assertEquals(2, min(2, 7))
        assertEquals(7, max(2, 7))
        assertEquals(-3L, min(-3L, 4L))
        assertEquals(4L, max(-3L, 4L))
    }

    /**
     * Passes only on IllegalArgumentException; any other exception propagates, and a block that
     * throws nothing fails the test.
     */
    private fun assertThrows(block: () -> Unit) {
        try {
            block()
        } catch (e: IllegalArgumentException) {
            return
        }
        throw AssertionError("IllegalArgumentException expected")
    }
}
