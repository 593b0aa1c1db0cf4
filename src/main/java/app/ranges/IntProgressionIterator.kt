package app.ranges

internal class IntProgressionIterator
/**
 * Iterates from [first] to [last] with the given [step].
 */
(first: Int, private val last: Int, private val step: Int) : IntIterator() {

    // Set to false only after last is returned.
    internal var hasRemaining: Boolean
    private var next: Int = 0

    /**
     * Starts at [first], or at [last] when the progression is empty.
     */
    init {
        this.hasRemaining = if (step > 0) first <= last else first >= last
        // An empty progression starts at last, so the first nextInt throws at once.
        this.next = if (hasRemaining) first else last
    }

    override fun hasNext(): Boolean = hasRemaining

    override fun nextInt(): Int {
        val value = next
        // Stops only on an exact hit of last, so last must be reachable from first by step.
        if (value == last) {
            if (!hasRemaining) throw kotlin.NoSuchElementException()
            hasRemaining = false
        }
        else {
            next += step
        }
        return value
    }

}
