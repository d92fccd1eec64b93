/*
 * Tests small pieces of app.remote: RemoteCache lookup and eviction by its keyOf key, the default
 * Glance state from RemoteDefaults read inside a bare composition, RemoteViewsRoot copying and
 * printing, and ModifierFilterKt accepting only the empty modifier.
 */
package app.remote

import android.os.Bundle
import androidx.compose.runtime.AbstractApplier
import androidx.compose.runtime.Composition
import androidx.compose.runtime.Recomposer
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.layout.padding
import androidx.glance.text.EmittableText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.coroutines.EmptyCoroutineContext

@RunWith(RobolectricTestRunner::class)
class RemotePiecesTest {
    @Test
    fun cacheFindsStoredEntriesAndFallsBackToDefault() {
        val cache = RemoteCache()
        // A miss returns the shared Default instance itself, not a new entry.
        assertSame(CacheEntry.Default, cache.find(3, 7, "x"))
        val entry = CacheEntry()
        // Storing straight into entries under keyOf shows that find looks up by that same key.
        cache.entries[cache.keyOf(3, 7, "x")] = entry
        assertSame(entry, cache.find(3, 7, "x"))
        // Evicting with a different third part leaves the entry in place. Evicting with the same
        // parts removes it and empties the map.
        cache.evict(3, 7, "y")
        assertSame(entry, cache.find(3, 7, "x"))
        cache.evict(3, 7, "x")
        assertSame(CacheEntry.Default, cache.find(3, 7, "x"))
        assertTrue(cache.entries.isEmpty())
    }

    @Test
    fun defaultStateIsAnEmptyBundle() {
        var state: Bundle? = null
        // A do-nothing applier over Unit, enough for a composition to run content without a UI
        // tree.
        val applier = object : AbstractApplier<Unit>(Unit) {
            override fun insertTopDown(index: Int, instance: Unit) {}
            override fun insertBottomUp(index: Int, instance: Unit) {}
            override fun remove(index: Int, count: Int) {}
            override fun move(from: Int, to: Int, count: Int) {}
            override fun onClear() {}
        }
        val composition = Composition(applier, Recomposer(EmptyCoroutineContext))
        // setContent composes at once, so state is set before the assertion reads it.
        composition.setContent { state = RemoteDefaults.getDefaultState().current }
        assertTrue(state!!.isEmpty)
        composition.dispose()
    }

    @Test
    fun rootCopiesItsChildrenInOrder() {
        val root = RemoteViewsRoot(5)
        root.modifier = GlanceModifier.padding(4.dp)
        root.children += listOf(EmittableText().apply { text = "a" }, EmittableText().apply { text = "b" })
        // The copy keeps maxDepth and shares the modifier object. It holds new child objects with
        // the same texts in the same order.
        val copy = root.copy() as RemoteViewsRoot
        assertNotSame(root, copy)
        assertEquals(5, copy.maxDepth)
        assertSame(root.modifier, copy.modifier)
        assertEquals(listOf("a", "b"), copy.children.map { (it as EmittableText).text })
        assertNotSame(root.children[0], copy.children[0])
        // toString lists every child, so both texts appear in it.
        assertTrue(root.toString().contains("EmittableText(a"))
        assertTrue(root.toString().contains("EmittableText(b"))
    }

    @Test
    fun onlyTheEmptyModifierIsAccepted() {
        // GlanceModifier itself is the empty modifier. Any added element, such as padding, is
        // refused.
        assertTrue(ModifierFilterKt.acceptsModifier(GlanceModifier))
        assertFalse(ModifierFilterKt.acceptsModifier(GlanceModifier.padding(4.dp)))
    }
}
