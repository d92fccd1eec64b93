/*
 * Checks that PersistentOrderedSet keeps insertion order, leaves earlier sets unchanged and
 * relinks the neighbours when an element is removed from either end or the middle.
 */
package util.persistent

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class PersistentOrderedSetTest {
    private val abc = PersistentOrderedSet.empty<String>().add("a").add("b").add("c")

    @Test
    fun keepsInsertionOrderAndEarlierSets() {
        val ab = PersistentOrderedSet.empty<String>().add("a").add("b")
        val abc = ab.add("c")
        assertEquals(listOf("a", "b", "c"), abc.toList())
        assertEquals(listOf("a", "b"), ab.toList())
        // Adding an element that is already present returns the same set object.
        assertSame(abc, abc.add("a"))
        assertEquals(3, abc.size)
        assertTrue("b" in abc)
        assertFalse("d" in abc)
    }

    @Test
    fun removeRelinksTheNeighbours() {
        assertEquals(listOf("a", "c"), abc.remove("b").toList())
        assertEquals(listOf("b", "c"), abc.remove("a").toList())
        assertEquals(listOf("a", "b"), abc.remove("c").toList())
        // A re-added element goes to the end: a, b, c without a, then with a again, gives b, c, a.
        assertEquals(listOf("b", "c", "a"), abc.remove("a").add("a").toList())
        assertEquals(emptyList<String>(), abc.remove("a").remove("c").remove("b").toList())
        // Removing an element that is absent returns the same set object.
        assertSame(abc, abc.remove("d"))
        assertEquals(listOf("a", "b", "c"), abc.toList())
        assertEquals(2, abc.remove("b").size)
        assertFalse("b" in abc.remove("b"))
    }
}
