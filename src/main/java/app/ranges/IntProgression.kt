/*
 * Fixes first, last and step at construction, so iteration and isEmpty need no modular arithmetic
 * later. The companion's helpers snap the given end back onto the step grid.
 */
package app.ranges

/**
 * A progression from [first] by [step]; [last] is the last element reachable from [first] by
 * [step] without passing the given end.
 */
open class IntProgression internal constructor(start: Int, endInclusive: Int, step: Int) : Iterable<Int> {

    val first: Int = start

    val last: Int = lastElement(start, endInclusive, step)

    val step: Int = step

    override fun iterator(): IntIterator = IntProgressionIterator(first, last, step)

    open fun isEmpty(): Boolean = if (step > 0) first > last else first < last

    companion object {
        fun fromClosedRange(rangeStart: Int, rangeEnd: Int, step: Int): IntProgression =
            IntProgression(rangeStart, rangeEnd, step)

        /**
         * Kotlin's % keeps the sign of the dividend, and adding b maps a negative remainder into 0
         * until b; for example, mod(-7, 3) = -1 + 3 = 2.
         */
        private fun mod(a: Int, b: Int): Int = (a % b).let { if (it >= 0) it else it + b }

        // (a - b) mod c, computed without overflow
        private fun differenceModulo(a: Int, b: Int, c: Int): Int = mod(mod(a, c) - mod(b, c), c)

        private fun lastElement(start: Int, end: Int, step: Int): Int = when {
            // Example: start 1, end 10, step 4. differenceModulo(10, 1, 4) = (2 - 1) mod 4 = 1, so
            // last = 9 (1, 5, 9). When start exceeds end, last = end, which makes the progression
            // empty.
            step > 0 -> if (start >= end) end else end - differenceModulo(end, start, step)
            // Mirror case: start 10, end 1, step -4. differenceModulo(10, 1, 4) = 1, so last = 2
            // (10, 6, 2).
            step < 0 -> if (start <= end) end else end + differenceModulo(start, end, -step)
            else -> throw IllegalArgumentException("Step must be non-zero.")
        }
    }
}

/**
 * Throws IllegalArgumentException naming step whenever isPositive is false.
 */
internal fun checkStepIsPositive(isPositive: Boolean, step: Number) {
    if (!isPositive) throw IllegalArgumentException("Step must be positive, was: $step.")
}
