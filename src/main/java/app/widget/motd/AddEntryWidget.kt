/*
 * Renders a home-screen widget that shows writing stats from a JSON payload and opens the app when
 * tapped. The payload is read from the home_widget plugin's preferences under the key "entry". The
 * widget parses it once per composition into a map whose whole numbers come back as Long. It then
 * derives colours and a lock flag from that map and picks one of three layouts: no data, a lock
 * notice, or the word-count and streak stats. The stats layout adds an add button that launches
 * the app with its own URI.
 */
package app.widget.motd

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.net.toUri
import androidx.glance.ColorFilter
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.LocalSize
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.color.ColorProvider
import androidx.glance.currentState
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.wrapContentSize
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextAlign
import androidx.glance.text.TextStyle
import app.vinztech.diaryit.MainActivity
import app.vinztech.diaryit.R
import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy
import com.google.gson.reflect.TypeToken
import es.antonborri.home_widget.HomeWidgetGlanceState
import es.antonborri.home_widget.HomeWidgetGlanceStateDefinition

/**
 * Glance widget whose state and layout both depend on the preferences that the home_widget plugin
 * writes.
 */
class AddEntryWidget : GlanceAppWidget() {
    /**
     * Makes currentState return a HomeWidgetGlanceState, so the composable reads the plugin's
     * stored preferences and not Glance's own state store.
     */
    override val stateDefinition = HomeWidgetGlanceStateDefinition()

    /**
     * Exact mode composes for the widget's actual size, so LocalSize reports the real height that
     * the 100dp checks below rely on.
     */
    override val sizeMode = SizeMode.Exact

    /**
     * Reads the current plugin state inside provideContent, so the UI is rebuilt when that state
     * changes, and passes it on to GlanceContent.
     */
    override suspend fun provideGlance(context: Context, id: GlanceId) = provideContent {
        val state = currentState<HomeWidgetGlanceState>()
        GlanceContent(context, id, state)
    }

    /**
     * Builds the whole widget tree from the stored preferences. Colours start at built-in defaults
     * and are replaced only when the payload parses. The when block then picks the layout. The
     * check for missing data comes before the lock check, so the lock notice and stats are only
     * reached with a parsed map.
     */
    @SuppressLint("RestrictedApi")
    @Composable
    private fun GlanceContent(context: Context, id: GlanceId, state: HomeWidgetGlanceState) {
        // Preferences written by the app through the home_widget plugin; only the "entry" key is
        // read here.
        val prefs = state.preferences

        // Composition-level height observation for debugging
        val size = LocalSize.current
        Log.d("WidgetContent", "Current widget height: ${size.height}")

        // Read the JSON string from individual prefs
        val widgetDataJson = prefs.getString("entry", null)

        // Default values used when no widget data is available
        var backgroundColor: Color = Color(0xFFF7F7F7)
        // These defaults apply only when there is no payload or it fails to parse.
        var primaryColor: Color = Color(0xFF0962FD)
        var textColor: Color = Color.Black
        var isAppLockEnabled = false

        // Parse once
        val widgetData = parseWidgetData(widgetDataJson)

        // A parsed map must hold these four keys with exactly these types. The two colours are
        // whole numbers, so the LONG_OR_DOUBLE policy yields Long for them.
        if (widgetData != null) {
            val bgColorLong = widgetData["backgroundColor"] as Long
            val primaryColorLong = widgetData["primaryColor"] as Long
            val isDarkMode = widgetData["isDarkMode"] as Boolean
            isAppLockEnabled = widgetData["isAppLockEnabled"] as Boolean

            // Each colour is unpacked from its packed ARGB bits by toColor below.
            backgroundColor = bgColorLong.toColor()
            primaryColor = primaryColorLong.toColor()
            // The text colour follows the payload's dark-mode flag, not the system theme.
            textColor = if (isDarkMode) Color.White else Color.Black
        }

        // The same colour is passed for both the day and night slots of ColorProvider, so the
        // system's night mode never changes the background.
        val widgetModifier = GlanceModifier
            .background(ColorProvider(backgroundColor, backgroundColor))
            .padding(horizontal = 14.dp, vertical = 14.dp)

        // The launch action plus a homeWidget URI is how the home_widget plugin recognises a
        // widget launch. This plain URI just opens the app, while the add button below sends a
        // different path.
        val uri = "homeWidget://".toUri()
        val intent = Intent(context, MainActivity::class.java).apply {
            data = uri
            action = "es.antonborri.home_widget.action.LAUNCH"
        }
        // Opens the app when the widget is tapped
        val emptyStateAction = actionStartActivity(intent)

        // The click on the outer Box covers the whole widget. Only the add button, which has its
        // own clickable, sends a different intent.
        Box(
            modifier = widgetModifier.clickable(emptyStateAction)
        ) {
            // Branches are tested in order. A locked payload shows only the lock notice, so the
            // word and streak counts are never drawn while the lock flag is true.
            when {
                widgetData == null -> {
                    // Display empty state when there is no data
                    Column(
                        modifier = GlanceModifier.fillMaxSize(),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                    }
                }

                // Centred lock icon and label, both tinted with the text colour derived from the
                // payload.
                isAppLockEnabled -> {
                    // Display app lock message when App Lock is enabled
                    Column(
                        modifier = GlanceModifier.fillMaxSize(),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The tint recolours the lock drawable to match the text, so it stays
                        // readable on both light and dark backgrounds.
                        Image(
                            provider = ImageProvider(R.drawable.ic_lock),
                            contentDescription = "Lock Icon",
                            modifier = GlanceModifier.size(28.dp),
                            colorFilter = ColorFilter.tint(ColorProvider(textColor, textColor))
                        )
                        Spacer(modifier = GlanceModifier.height(5.dp))
                        Text(
                            text = "App Lock Enabled",
                            style = TextStyle(
                                color = ColorProvider(
                                    textColor,
                                    textColor
                                ),
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Bold,
                                textAlign = TextAlign.Center
                            )
                        )
                    }
                }

                else -> {
                    // Display regular UI elements when App Lock is disabled
                    val totalWords = widgetData["totalWords"] as Long
                    // Like totalWords, the streak must be present as an integral JSON number; the
                    // parse policy turns it into a Long.
                    val currentStreak = widgetData["currentStreak"] as Long

                    // With word count shown, the spacer below pushes the streak row to the bottom.
                    // Under 100dp only the streak row is laid out, centred vertically.
                    Column(
                        modifier = GlanceModifier.fillMaxSize(),
                        horizontalAlignment = Alignment.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The word count is only shown on widgets at least 100dp tall
                        if (size.height >= 100.dp) {
                            // Word-count block with a large number and a smaller label beneath it.
                            // maxLines = 1 keeps a long number from wrapping.
                            Column(
                                modifier = GlanceModifier
                                    .defaultWeight()
                                    .padding(end = 5.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalAlignment = Alignment.Start
                            ) {
                                Text(
                                    text = "$totalWords",
                                    style = TextStyle(
                                        color = ColorProvider(
                                            textColor,
                                            textColor
                                        ),
                                        fontSize = 30.sp,
                                        fontWeight = FontWeight.Bold,
                                        textAlign = TextAlign.Start
                                    ),
                                    maxLines = 1
                                )
                                Text(
                                    text = "WORDS WRITTEN",
                                    modifier = GlanceModifier.padding(start = 2.dp),
                                    style = TextStyle(
                                        color = ColorProvider(
                                            textColor.copy(alpha = 0.6f),
                                            textColor.copy(alpha = 0.6f)
                                        ),
                                        fontSize = 8.sp,
                                        fontWeight = FontWeight.Bold,
                                        textAlign = TextAlign.Start
                                    ),
                                    maxLines = 1
                                )
                            }
                        }
                        // Repeats the same height test so the weighted spacer exists only
                        // alongside the word-count block. On a 90dp widget both are skipped.
                        if (size.height >= 100.dp) {
                            Spacer(modifier = GlanceModifier.defaultWeight())
                        }
                        // Bottom row: the streak column takes the remaining width through its
                        // weight, and the add button sits at the end at its fixed size.
                        Row(
                            modifier = GlanceModifier.fillMaxWidth(),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The 5dp end padding keeps the streak text from touching the add
                            // button.
                            Column(
                                modifier = GlanceModifier
                                    .defaultWeight()
                                    .padding(end = 5.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalAlignment = Alignment.Start
                            ) {
                                Row(
                                    modifier = GlanceModifier.fillMaxWidth(),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Box {
                                        Text(
                                            text = "$currentStreak",
                                            style = TextStyle(
                                                color = ColorProvider(
                                                    textColor,
                                                    textColor
                                                ),
                                                fontSize = 30.sp,
                                                fontWeight = FontWeight.Bold,
                                                textAlign = TextAlign.Start
                                            ),
                                            maxLines = 1
                                        )
                                    }
                                    Box {
                                    }
                                }
                                // The label uses the text colour at 60% alpha, the same styling as
                                // the word-count label.
                                Text(
                                    text = "DAYS STREAK",
                                    modifier = GlanceModifier.padding(start = 2.dp),
                                    style = TextStyle(
                                        color = ColorProvider(
                                            textColor.copy(alpha = 0.6f),
                                            textColor.copy(alpha = 0.6f)
                                        ),
                                        fontSize = 8.sp,
                                        fontWeight = FontWeight.Bold,
                                        textAlign = TextAlign.Start
                                    ),
                                    maxLines = 1
                                )
                            }
                            // This nested clickable handles taps on the button itself, so a tap
                            // here starts the app with the addentry URI instead of the outer
                            // plain-launch intent.
                            Box(
                                modifier = GlanceModifier.clickable(
                                    actionStartActivity(
                                        Intent(context, MainActivity::class.java).apply {
                                            // The path in this URI is what separates an add-entry
                                            // tap from a plain open, when the app reads the launch
                                            // URI.
                                            data = "homeWidget://addentry".toUri()
                                            action = "es.antonborri.home_widget.action.LAUNCH"
                                        }
                                    )
                                )
                            ) {
                                // The white-tinted icon sits on a background drawable tinted with
                                // the payload's primary colour, 40dp in size with 4dp padding.
                                Image(
                                    provider = ImageProvider(R.drawable.ic_add),
                                    contentDescription = null,
                                    modifier = GlanceModifier
                                        .wrapContentSize()
                                        .size(40.dp)
                                        .padding(4.dp)
                                        .background(
                                            ImageProvider(R.drawable.add_button_background),
                                            colorFilter = ColorFilter.tint(
                                                ColorProvider(primaryColor, primaryColor)
                                            )
                                        ),
                                    colorFilter = ColorFilter.tint(ColorProvider(Color.White, Color.White))
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    // Converts an ARGB value into a Color
    private fun Long.toColor(): Color {
        // Each channel is shifted down and masked to 8 bits, so any bits above bit 31 are ignored.
        // Example: 0x80FF0000 gives a = 0x80 = 128, r = 255, g = 0, b = 0.
        val r = ((this shr 16) and 0xFF).toInt()
        val g = ((this shr 8) and 0xFF).toInt()
        val b = (this and 0xFF).toInt()
        val a = ((this shr 24) and 0xFF).toInt()
        // Uses the Int-channel Color factory, so each value is read in the 0–255 range.
        return Color(r, g, b, a)
    }

    /**
     * Returns null without parsing when the key is absent. Otherwise it returns a map of the
     * top-level JSON fields, or null if Gson throws on the input.
     */
    private fun parseWidgetData(widgetDataJson: String?): Map<String, Any>? {
        return widgetDataJson?.let {
            try {
                // LONG_OR_DOUBLE makes untyped numbers parse as Long when integral and Double
                // otherwise. For example, 42 becomes 42L and 1.5 becomes 1.5, which lets the casts
                // to Long in GlanceContent hold for whole numbers.
                val gson = GsonBuilder()
                    .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
                    .create()
                // An anonymous TypeToken subclass keeps the Map<String, Any> type arguments at
                // runtime, so Gson builds a map rather than some other object.
                val type = object : TypeToken<Map<String, Any>>() {}.type
                gson.fromJson(it, type)
            } catch (e: Exception) {
                // The error is only printed. The caller then receives null and draws the no-data
                // layout with the default colours.
                e.printStackTrace()
                null
            }
        }
    }
}
