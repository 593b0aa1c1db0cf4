package app.ranges

/**
 * Returns the range from this value up to, but not including, [to].
 */
public fun Int.until(to: Int): IntRange {
    // to - 1 would wrap to Int.MAX_VALUE here. Example: 3.until(5) is 3..4.
    if (to <= Int.MIN_VALUE) return IntRange.EMPTY
    return IntRange(this, to - 1)
}

/**
 * Returns a progression over the same bounds with the given positive [step],
 * keeping the direction of this progression.
 */

public fun IntProgression.step(step: Int): IntProgression {
    checkStepIsPositive(step > 0, step)
    // The sign follows the receiver. Example: step(2) on 5 downTo 1 uses -2.
    return IntProgression.fromClosedRange(first, last, if (this.step > 0) step else -step)
}

/**
 * Returns the smaller of two values.
 */
public fun min(a: Int, b: Int): Int {
    return if (a > b) b else a
}
/**
 * Returns the greater of two values.
 */
public fun max(a: Int, b: Int): Int {
    return if (a < b) b else a
}

/**
 * Returns the smaller of two values.
 */
public fun min(a: Long, b: Long): Long {
    return if (a > b) b else a
}
/**
 * Returns the greater of two values.
 */
public fun max(a: Long, b: Long): Long {
    return if (a < b) b else a
}
/**
 * Returns the progression from [from] down to [to] with step -1.
 */
public fun downTo(from: Int, to: Int): IntProgression {
    return IntProgression.fromClosedRange(from, to, -1)
}

/**
 * Clamps this value to the range [minimumValue]..[maximumValue].
 */
public fun Int.coerceIn(minimumValue: Int, maximumValue: Int): Int {
    // Example: 7.coerceIn(0, 5) is 5. A minimum above the maximum throws even when this value
    // would fit.
    if (minimumValue > maximumValue) throw IllegalArgumentException("Cannot coerce value to an empty range: maximum $maximumValue is less than minimum $minimumValue.")
    if (this < minimumValue) return minimumValue
    if (this > maximumValue) return maximumValue
    return this
}
