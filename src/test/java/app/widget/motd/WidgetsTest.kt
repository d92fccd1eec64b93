/*
 * Renders each of the four widgets through HomeScreen and checks what they show and which
 * homeWidget URIs their taps send. show writes the preferences, places the widget and requires
 * every tap to start MainActivity with the LAUNCH action. The cases are each widget's normal
 * content, the upgrade prompt without isPaid, the app-lock screen and an entry that is not JSON.
 * Two more cover image loading, one from a local HTTP server and one falling back to a cached
 * file.
 */
package app.widget.motd

import androidx.glance.appwidget.GlanceAppWidgetReceiver
import app.launcher.HomeScreen
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.InetSocketAddress
import java.time.Instant
import java.time.ZoneId

@RunWith(RobolectricTestRunner::class)
class WidgetsTest {
    /**
     * Shared colour and dark-mode fields spliced into each entry object. The triple quotes let the
     * JSON keep its own quotes.
     */
    private val light = """"backgroundColor": 4294440951, "isDarkMode": false"""

    /** What the widget shows, then the URIs its taps start MainActivity with. */
    private fun show(receiver: Class<out GlanceAppWidgetReceiver>, preferences: String): Pair<List<String>, List<String>> {
        HomeScreen.writePreferences(preferences)
        val view = HomeScreen.place(receiver)
        val taps = HomeScreen.taps(view)
        taps.forEach {
            // Every tap must open the same activity, so only the URI tells the taps apart.
            assertEquals("app.vinztech.diaryit.MainActivity", it.component!!.className)
            assertEquals("es.antonborri.home_widget.action.LAUNCH", it.action)
        }
        return HomeScreen.describe(view) to taps.map { it.data.toString() }
    }

    @Test
    fun addEntryShowsStatsAndAddButton() {
        val (shown, taps) = show(
            AddEntryWidgetReceiver::class.java,
            """{"entry": {$light, "primaryColor": 4278805245, "isAppLockEnabled": false, "totalWords": 120, "currentStreak": 4}}"""
        )
        assertEquals(
            listOf("text: 120", "text: WORDS WRITTEN", "text: 4", "text: DAYS STREAK",
                "image: add_button_background (null)", "image: ic_add (null)"),
            shown
        )
        assertEquals(listOf("homeWidget://", "homeWidget://addentry"), taps)
    }

    @Test
    fun motdShowsNowPlayingWithLoadedCover() {
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // The cover is served unchanged, and its 48x48 size is what describe reports once it is
        // decoded.
        val png = java.io.File("example/cover.png").readBytes()
        server.createContext("/cover.png") { exchange ->
            exchange.sendResponseHeaders(200, png.size.toLong())
            exchange.responseBody.use { it.write(png) }
        }
        server.start()
        try {
            val url = "http://127.0.0.1:${server.address.port}/cover.png"
            val (shown, taps) = show(
                MotdWidgetReceiver::class.java,
                """{"isPaid": true, "entry": {$light, "isAppLockEnabled": false, "isTodayMotdUploaded": true,
                    "motdImageUrl": "$url", "motdTrackDescription": "Song - Artist"}}"""
            )
            assertEquals(listOf("image: bitmap 48x48 (Now Playing)", "text: Now Playing", "text: Song - Artist"), shown)
            assertEquals(listOf("homeWidget://"), taps)
        } finally {
            // The server is stopped even when an assertion fails, so the port is freed.
            server.stop(0)
        }
    }

    @Test
    fun potdAsksForTodaysPhoto() {
        val (shown, taps) = show(
            PotdWidgetReceiver::class.java,
            """{"isPaid": true, "entry": {$light, "isAppLockEnabled": false, "isTodayPotdUploaded": false}}"""
        )
        assertEquals(listOf("image: ic_add_photo (Add Image)", "text: Photo of the Day", "text: Add a photo"), shown)
        assertEquals(listOf("homeWidget://addpotd"), taps)
    }

    @Test
    fun throwbackShowsTextWithoutImage() {
        val (shown, taps) = show(
            ThrowbackWidgetReceiver::class.java,
            """{"isPaid": true, "entry": {$light, "isAppLockEnabled": false, "isTodayPotdUploaded": true,
                "isThrowbackAvailable": true, "throwbackTitle": "A year ago", "throwbackText": "Snow"}}"""
        )
        assertEquals(listOf("text: #throwback", "text: A year ago", "text: Snow"), shown)
        assertEquals(listOf("homeWidget://"), taps)
    }

    @Test
    fun unpaidWidgetsShowTheUpgradePromptAndLinkToPayment() {
        // AddEntry is left out here: only the three paid widgets are expected to show the lock
        // prompt and link to payment.
        for (receiver in listOf(MotdWidgetReceiver::class.java, PotdWidgetReceiver::class.java, ThrowbackWidgetReceiver::class.java)) {
            // The paid data makes no difference without "isPaid".
            val (shown, taps) = show(
                receiver,
                """{"entry": {$light, "isAppLockEnabled": false, "isTodayMotdUploaded": true,
                    "isTodayPotdUploaded": true, "isThrowbackAvailable": false}}"""
            )
            // The receiver's name is the assertion message, so a failure names the widget.
            assertEquals(receiver.simpleName, listOf("image: ic_lock (Lock Icon)", "text: Get DiaryIt Ultimate"), shown)
            assertEquals(receiver.simpleName, listOf("homeWidget://payment"), taps)
        }
    }

    @Test
    fun appLockHidesEveryWidgetsContent() {
        // App lock overrides every other flag, isPaid included, for all four widgets.
        for (receiver in listOf(AddEntryWidgetReceiver::class.java, MotdWidgetReceiver::class.java,
                PotdWidgetReceiver::class.java, ThrowbackWidgetReceiver::class.java)) {
            val (shown, _) = show(
                receiver,
                """{"isPaid": true, "entry": {$light, "primaryColor": 4278805245, "isAppLockEnabled": true,
                    "isTodayMotdUploaded": true, "isTodayPotdUploaded": true, "isThrowbackAvailable": true}}"""
            )
            assertEquals(receiver.simpleName, listOf("image: ic_lock (Lock Icon)", "text: App Lock Enabled"), shown)
        }
    }

    @Test
    fun entryThatIsNotJsonShowsTheNoDataState() {
        val expected = mapOf(
            AddEntryWidgetReceiver::class.java to (emptyList<String>() to listOf("homeWidget://")),
            MotdWidgetReceiver::class.java to (emptyList<String>() to listOf("homeWidget://addmotd")),
            PotdWidgetReceiver::class.java to (emptyList<String>() to listOf("homeWidget://addpotd")),
            ThrowbackWidgetReceiver::class.java to (listOf("text: No Throwback Available") to listOf("homeWidget://addpotd"))
        )
        for ((receiver, result) in expected) {
            // The entry is a string that is not JSON. Only Throwback then shows text, and the
            // Motd, Potd and Throwback taps still lead to add screens. Each result is compared as
            // a pair of shown items and tap URIs.
            assertEquals(receiver.simpleName, result, show(receiver, """{"isPaid": true, "entry": "not json {"}"""))
        }
    }

    @Test
    fun unreachableImageFallsBackToTheCachedCopyOrIsLeftOut() {
        // A fixed epoch-millisecond day. The expected day number is worked out in the system zone,
        // so the test holds in any time zone.
        val today = 1765756800000
        val preferences = """{"isPaid": true, "entry": {$light, "isAppLockEnabled": false, "isTodayPotdUploaded": true,
            "potdImageUrl": "http://127.0.0.1:1/photo.jpg", "today": $today}}"""
        val day = Instant.ofEpochMilli(today).atZone(ZoneId.systemDefault()).dayOfMonth
        // First render: the fetch fails and no cached copy exists, so only the day shows.
        assertEquals(listOf("text: $day"), show(PotdWidgetReceiver::class.java, preferences).first)
        // The cover is copied in under the cache name the Potd widget uses, so the second render's
        // failed fetch decodes this copy.
        java.io.File("example/cover.png").copyTo(java.io.File(RuntimeEnvironment.getApplication().cacheDir, "potd_widget_image.jpg"))
        assertEquals(
            listOf("image: bitmap 48x48 (Today's Photo)", "text: $day"),
            show(PotdWidgetReceiver::class.java, preferences).first
        )
    }
}
