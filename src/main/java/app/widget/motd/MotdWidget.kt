/*
 * Renders a Glance home-screen widget from stored preferences. It shows one of several layouts: an
 * upgrade prompt, an app-lock notice, a prompt to add a song, or the day's track with optional
 * artwork. provideGlance hands the home_widget preference state to GlanceContent. GlanceContent
 * reads a paid flag and a JSON entry string, parses the entry into a map through parseMotdJson,
 * and derives colours, flags and text from its fields. The same flags pick both the deep link
 * attached to the whole widget and the layout that is drawn. Artwork is loaded inside the
 * composition and appears only after the bitmap arrives.
 */
package app.widget.motd

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.Composable
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.text.FontStyle
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextAlign
import androidx.glance.text.TextStyle
import androidx.glance.color.ColorProvider
import androidx.glance.ColorFilter
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.currentState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.vinztech.diaryit.MainActivity
import app.vinztech.diaryit.R
import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy
import com.google.gson.reflect.TypeToken
import images.loadImage
import es.antonborri.home_widget.HomeWidgetGlanceState
import es.antonborri.home_widget.HomeWidgetGlanceStateDefinition

class MotdWidget : GlanceAppWidget() {

    /**
     * Makes currentState() return HomeWidgetGlanceState, so the preferences read in GlanceContent
     * come from the home_widget store rather than Glance's default state.
     */
    override val stateDefinition = HomeWidgetGlanceStateDefinition()

    override suspend fun provideGlance(
        context: Context,
        id: GlanceId,
    ) {

        // currentState() is read inside the composable lambda, so each composition uses the state
        // that is current when it runs.
        provideContent {
            GlanceContent(context, id, currentState())
        }
    }

    /**
     * Chooses exactly one of five layouts, checked in order: not paid, then no parsed entry, then
     * app lock on, then no track for today, and otherwise the track view.
     */
    @Composable
    private fun GlanceContent(
        context: Context,
        id: GlanceId,
        state: HomeWidgetGlanceState
    ) {
        val preferences = state.preferences

        // A missing key reads as false, so an empty store shows the upgrade layout.
        val isPaid = preferences.getBoolean("isPaid", false)
        val entry = preferences.getString("entry", null)

        // These defaults apply when the entry is absent or fails to parse; the unpaid layout
        // depends on them because it is drawn whether or not data exists.
        var backgroundColor = Color(0xFFF7F7F7)
        var isAppLockEnabled = false
        var textColor = Color.Black
        var isTodayMotdUploaded = false

        // parseMotdJson returns null for a missing entry or invalid JSON rather than throwing, so
        // both cases fall through to the defaults above.
        val data = parseMotdJson(entry)
        data?.let {
            // The Long cast depends on the LONG_OR_DOUBLE policy in parseMotdJson; a whole number
            // such as 255 arrives as a Long, whereas Gson's default untyped policy would produce a
            // Double.
            val backgroundColorArgb = it["backgroundColor"] as Long
            val isDarkMode = it["isDarkMode"] as Boolean
            isAppLockEnabled = it["isAppLockEnabled"] as Boolean
            isTodayMotdUploaded = it["isTodayMotdUploaded"] as Boolean
            backgroundColor = backgroundColorArgb.argbToColor()
            textColor = if (isDarkMode) Color.White else Color.Black
        }


        val deepLinkString = when {
            !isPaid -> "homeWidget://payment" // Go to payment screen
            !isTodayMotdUploaded -> "homeWidget://addmotd" // Prompt to add MOTD
            else -> "homeWidget://"
        }

        // The click action sits on the outer Box, so every layout inside it opens MainActivity
        // with the same URI.
        Box(
            modifier = GlanceModifier
                .background(
                    ColorProvider(backgroundColor, backgroundColor)
                )
                .padding(horizontal = 0.dp, vertical = 0.dp)
                .clickable(
                    actionStartActivity(
                        Intent(context, MainActivity::class.java).apply {
                            // Inside apply, an unqualified data would resolve to the local parsed
                            // map, which shadows the Intent property; the this qualifier is needed
                            // to set the URI.
                            this.data = Uri.parse(deepLinkString)
                            action = "es.antonborri.home_widget.action.LAUNCH"
                        })
                )
        ) {
            // This branch ignores data entirely, so it draws even when the entry is null, using
            // the default or stored colours.
            if (!isPaid) {
                Column(
                    GlanceModifier.fillMaxSize(),
                    verticalAlignment = Alignment.Vertical.CenterVertically,
                    horizontalAlignment = Alignment.Horizontal.CenterHorizontally
                ) {
                    Image(
                        provider = ImageProvider(R.drawable.ic_lock),
                        contentDescription = "Lock Icon",
                        modifier = GlanceModifier
                            .size(28.dp),
                        colorFilter = ColorFilter.tint(ColorProvider(textColor, textColor))
                    )

                    Spacer(modifier = GlanceModifier.height(5.dp))

                    Text(
                        text = "Get DiaryIt Ultimate",
                        style = TextStyle(
                            color = ColorProvider(textColor, textColor),
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center
                        )
                    )
                }
            } else {
                // Paid but with no usable entry: the empty column keeps the background and click
                // target but shows no content.
                if (data == null) {
                    Column(
                        GlanceModifier.fillMaxSize(),
                        verticalAlignment = Alignment.Vertical.CenterVertically,
                        horizontalAlignment = Alignment.Horizontal.CenterHorizontally
                    ) {}
                } else if (isAppLockEnabled) {
                    // The lock check comes before the upload check, so a locked widget never shows
                    // track details, whatever the upload flag says.
                    Column(
                        GlanceModifier.fillMaxSize(),
                        verticalAlignment = Alignment.Vertical.CenterVertically,
                        horizontalAlignment = Alignment.Horizontal.CenterHorizontally
                    ) {
                        Image(
                            provider = ImageProvider(R.drawable.ic_lock),
                            contentDescription = "Lock Icon",
                            modifier = GlanceModifier
                                .size(28.dp),
                            colorFilter = ColorFilter.tint(ColorProvider(textColor, textColor))
                        )

                        Spacer(modifier = GlanceModifier.height(5.dp))

                        Text(
                            text = "App Lock Enabled",
                            style = TextStyle(
                                color = ColorProvider(textColor, textColor),
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Bold,
                                textAlign = TextAlign.Center
                            )
                        )
                    }
                } else if (!(data["isTodayMotdUploaded"] as Boolean)) {
                    // Reads the same key that set isTodayMotdUploaded, straight from the map; data
                    // is known to be non-null at this point.
                    Column(
                        GlanceModifier
                            .fillMaxSize()
                            .padding(horizontal = 14.dp, vertical = 14.dp),
                        verticalAlignment = Alignment.Vertical.CenterVertically,
                        horizontalAlignment = Alignment.Horizontal.Start
                    ) {
                        Image(
                            provider = ImageProvider(R.drawable.ic_music),
                            contentDescription = "Add Music",
                            modifier = GlanceModifier
                                .size(28.dp),
                            colorFilter = ColorFilter.tint(ColorProvider(textColor, textColor))
                        )

                        // Vertical gap between the icon and the heading; the track view uses the
                        // same 10 dp spacing.
                        Spacer(GlanceModifier.height(10.dp))
                        Text(
                            text = "Music of the Day",
                            style = TextStyle(
                                color = ColorProvider(textColor, textColor),
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Medium
                            )
                        )

                        // Secondary text uses the text colour at 60% alpha for both colour
                        // providers, so it looks the same in light and dark.
                        Text(
                            text = "Add a song",
                            style = TextStyle(
                                color = ColorProvider(
                                    textColor.copy(alpha = 0.6f),
                                    textColor.copy(alpha = 0.6f)
                                ),
                                fontSize = 12.sp,
                                fontStyle = FontStyle.Italic
                            )
                        )
                    }
                } else {
                    // The artwork URL is optional, and whether it is present decides which icon
                    // branch the row below takes; the description is read as a plain string.
                    val motdImageUrl = data["motdImageUrl"] as String?
                    val motdTrackDescription = data["motdTrackDescription"] as String
                    Column(
                        GlanceModifier
                            .fillMaxSize()
                            .padding(horizontal = 14.dp, vertical = 14.dp),
                        verticalAlignment = Alignment.Vertical.CenterVertically,
                        horizontalAlignment = Alignment.Horizontal.Start
                    ) {
                        Row(
                            verticalAlignment = Alignment.Vertical.CenterVertically
                        ) {
                            if (motdImageUrl != null) {
                                // remember keeps the bitmap across recompositions. It starts as
                                // null, and while it stays null the icon slot draws nothing.
                                var localImg by remember { mutableStateOf<Bitmap?>(null) }

                                // Keyed on the URL, the load runs again when the URL changes.
                                // Every load uses the same file name.
                                LaunchedEffect(motdImageUrl) {
                                    localImg =
                                        loadImage(context, motdImageUrl, "motd_widget_image.jpg")
                                }

                                // Drawn only after the load has produced a bitmap; unlike the
                                // bundled icon, this image gets no tint, so its own colours show.
                                localImg?.let {
                                    Image(
                                        provider = ImageProvider(it),
                                        contentDescription = "Now Playing",
                                        modifier = GlanceModifier
                                            .size(28.dp)

                                    )
                                }
                            } else {
                                // Without a URL, the bundled music icon is tinted with the text
                                // colour so it matches the dark-mode setting.
                                Image(
                                    provider = ImageProvider(R.drawable.ic_music),
                                    contentDescription = "Now Playing",
                                    modifier = GlanceModifier
                                        .size(28.dp),
                                    colorFilter = ColorFilter.tint(ColorProvider(textColor, textColor))

                                )
                            }

                            Spacer(GlanceModifier.width(10.dp))

                            // The label sits beside the icon in the row, so its height lines up
                            // with the 28 dp icon through vertical centring.
                            Text(
                                text = "Now Playing",
                                style = TextStyle(
                                    color = ColorProvider(textColor, textColor),
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.Medium
                                )
                            )
                        }

                        Spacer(GlanceModifier.height(10.dp))

                        // The track description is capped at two lines and shares the muted style
                        // of the add-a-song prompt.
                        Text(
                            text = motdTrackDescription,
                            style = TextStyle(
                                color = ColorProvider(
                                    textColor.copy(alpha = 0.6f),
                                    textColor.copy(alpha = 0.6f)
                                ),
                                fontSize = 12.sp,
                                fontStyle = FontStyle.Italic
                            ),
                            maxLines = 2
                        )
                    }
                }
            }
        }
    }

    // JSON parser
    private fun parseMotdJson(json: String?): Map<String, Any>? {
        // Any exception from Gson, for example malformed JSON or a top level that is not an
        // object, is printed and converted to null; the caller treats that the same as a missing
        // entry.
        return try {
            if(json == null)
                null
            else {
                // LONG_OR_DOUBLE parses untyped numbers as Long when they have no fraction or
                // exponent and as Double otherwise. For example, 12 becomes 12L and 1.5 stays 1.5;
                // the Long casts in GlanceContent rely on this.
                val gson = GsonBuilder()
                    .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE) // keep numbers as Long/Double
                    .create()

                // The anonymous TypeToken subclass keeps the generic Map<String, Any> type at
                // runtime. Gson therefore builds a string-keyed map, with nested objects returned
                // as maps and arrays as lists.
                val mapType = object : TypeToken<Map<String, Any>>() {}.type
                gson.fromJson(json, mapType)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    // Unpacks an ARGB long into a Color
    private fun Long.argbToColor(): Color {
        // Each channel is one byte at a fixed position: alpha in bits 24–31, red 16–23, green 8–15
        // and blue 0–7. Masking with 0xFF keeps each channel in 0..255 even when higher bits are
        // set. For example, 0x80FF0000 gives a=128, r=255, g=0, b=0.
        val r = ((this shr 16) and 0xFF)
        val g = ((this shr 8) and 0xFF)
        val b = (this and 0xFF)
        val a = ((this shr 24) and 0xFF)
        // Color takes its int channels in red, green, blue, alpha order, each in 0..255, which the
        // masks above guarantee.
        return Color(r.toInt(), g.toInt(), b.toInt(), a.toInt())
    }
}
