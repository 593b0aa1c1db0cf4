// Stand-in: the iterator base class under its shipped name, handed on to kotlin-stdlib's IntIterator.
package ta

typealias s_2 = IntIterator
