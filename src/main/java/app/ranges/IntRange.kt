/*
 * Closed integer range with step 1, built on IntProgression. It adds range-style equality,
 * hashing, membership and "first..last" text, and treats every empty range as equal.
 */
package app.ranges

class IntRange(start: Int, endInclusive: Int) : IntProgression(start, endInclusive, 1) {
    override fun equals(other: Any?): Boolean {
        // All empty ranges compare equal whatever their bounds, which keeps equals consistent with
        // hashCode returning -1 for any empty range.
        return other is IntRange && (this.isEmpty() && other.isEmpty() || this.first == other.first && this.last == other.last)

    }

    override fun hashCode(): Int {
        return if (isEmpty()) -1 else 31 * this.first + this.last

    }

    override fun isEmpty(): Boolean {
        return this.first > this.last

    }

    operator fun contains(value: Int): Boolean {
        return this.first <= value && value <= this.last

    }

    val endInclusive: Int?
        get() = last

    val start: Int?
        get() = first

    override fun toString(): String {
        return first.toString() + ".." + this.last
    }


    companion object {

        val EMPTY = IntRange(1, 0)
    }
}
