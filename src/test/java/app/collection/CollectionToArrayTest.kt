/*
 * Pins how toArray behaves on Kotlin collections: elements come out in iteration order, empty
 * collections share EMPTY_ARRAY, a given array is filled or replaced, and a size that disagrees
 * with iteration neither loses nor pads elements.
 */
package app.collection

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class CollectionToArrayTest {
    // Reports `reported` as its size while yielding `items`
    private class Misreporting(val items: List<String>, val reported: Int) : AbstractCollection<String>() {
        override val size get() = reported
        override fun iterator() = items.iterator()
    }

    @Test
    fun toArrayGivesTheElementsInOrder() {
        assertArrayEquals(arrayOf<Any?>("a", "b", "c"), listOf("a", "b", "c").toArray())
        // The same shared instance, not a fresh zero-length array.
        assertSame(EMPTY_ARRAY, emptyList<String>().toArray())
    }

    @Test
    fun toArrayIntoAnArrayFillsItOrMakesANewOne() {
        val empty = arrayOf<String?>("x", "y")
        assertSame(empty, emptySet<String>().toArray(empty))
        // Zero elements: slot 0 becomes the null end marker and "y" stays.
        assertArrayEquals(arrayOf(null, "y"), empty)

        val roomy = arrayOf<String?>("x", "y", "z", "w")
        assertSame(roomy, listOf("a", "b").toArray(roomy))
        // Two elements into four slots: null goes at index 2, and index 3 keeps "w".
        assertArrayEquals(arrayOf("a", "b", null, "w"), roomy)

        val small = arrayOfNulls<String>(1)
        val grown = listOf("a", "b").toArray(small)
        assertNotSame(small, grown)
        // A new array keeps the String component type; the small one is left untouched.
        assertEquals(String::class.java, grown.javaClass.componentType)
        assertArrayEquals(arrayOf("a", "b"), grown)
        assertNull(small[0])
    }

    @Test
    fun misreportedSizesStillGiveWhatTheCollectionYields() {
        val items = listOf("a", "b", "c", "d", "e")
        // Size 2 with five items still gives five; size 9 gives five, not nine.
        assertArrayEquals(items.toTypedArray(), Misreporting(items, 2).toArray())
        assertArrayEquals(items.toTypedArray(), Misreporting(items, 9).toArray())
        assertArrayEquals(items.toTypedArray(), Misreporting(items, 2).toArray(arrayOfNulls<String>(0)))
        assertArrayEquals(items.toTypedArray(), Misreporting(items, 9).toArray(arrayOfNulls<String>(0)))
    }
}
