/*
 * Renders a Glance home-screen widget from two preference values, an "isPaid" flag and an "entry"
 * JSON string. provideGlance exposes the stored widget state, and drawGlanceContent parses the
 * entry with parseEntry, converts its packed colour with argbToColor and picks one of five
 * layouts: an upgrade prompt, an empty column, an app-lock notice, an add-photo prompt, or the
 * day's photo with the day of the month. The whole widget is one clickable box, and its deep link
 * is chosen from the same flags. The photo loads asynchronously into composition state, so the
 * first frames show only the date over the background.
 */
package app.widget.motd

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.ColorFilter
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.color.ColorProvider
import androidx.glance.currentState
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.ContentScale
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.text.FontStyle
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
import images.loadImage
import java.time.Instant
import java.time.ZoneId

/**
 * Glance widget whose content is driven entirely by the preferences held in its state definition.
 */
class PotdWidget : GlanceAppWidget() {
    /**
     * Makes currentState return a HomeWidgetGlanceState, whose preferences supply the "isPaid" and
     * "entry" keys read below.
     */
    override val stateDefinition = HomeWidgetGlanceStateDefinition()

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        provideContent {
            // Reading the state inside provideContent ties the composition to the stored values,
            // so the layout is rebuilt from them on each widget update.
            val state = currentState<HomeWidgetGlanceState>()
            drawGlanceContent(context, id, state)
        }
    }

    /**
     * Precedence of the layouts is fixed: not paid wins over everything, then a missing or
     * unparsable entry, then app lock, then whether today's photo exists.
     */
    @Composable
    private fun drawGlanceContent(context: Context, id: GlanceId, state: HomeWidgetGlanceState) {
        val prefs = state.preferences
        // A missing key counts as not paid, so a fresh install shows the upgrade prompt.
        val isPaid = prefs.getBoolean("isPaid", false)
        val entryJson = prefs.getString("entry", null)

        // Defaults apply when the entry is absent or cannot be parsed.
        var backgroundColor = Color(0xFFF7F7F7) // Light gray default
        var contentColor = Color.Black
        val entry = parseEntry(entryJson)
        var isTodayPotdUploaded = false
        var isAppLockEnabled = false

        if (entry != null) {
            // When an entry is present, it must carry backgroundColor as an integral number and
            // the three flags as booleans. These casts depend on parseEntry turning whole JSON
            // numbers into Long.
            val bgColorLong = entry["backgroundColor"] as Long
            val isDarkMode = entry["isDarkMode"] as Boolean
            isTodayPotdUploaded = entry["isTodayPotdUploaded"] as Boolean
            isAppLockEnabled = entry["isAppLockEnabled"] as Boolean

            backgroundColor = argbToColor(bgColorLong)

            // Dark mode comes from the entry flag, not from the system theme, because every
            // ColorProvider below passes the same colour for day and night.
            contentColor = if (isDarkMode) {
                Color.White
            } else {
                Color.Black
            }
        }

        // The link follows the same precedence as the layout, except for a missing entry. In that
        // case isTodayPotdUploaded stays false, so a paid user with no entry gets the addpotd link
        // while seeing an empty widget.
        val deepLinkUrl = when {
            !isPaid -> "homeWidget://payment"
            !isTodayPotdUploaded -> "homeWidget://addpotd"
            else -> "homeWidget://"
        }

        Box(
            modifier = GlanceModifier
                .background(ColorProvider(backgroundColor, backgroundColor))
                .padding(horizontal = 0.dp, vertical = 0.dp)
                .clickable(
                    actionStartActivity(
                        Intent(context, MainActivity::class.java).apply {
                            data = Uri.parse(deepLinkUrl)
                            // This action, together with the URI in data, is what the launched
                            // activity receives to tell a widget tap apart from a normal launch.
                            action = "es.antonborri.home_widget.action.LAUNCH"
                        }
                    )
                )
        ) {
            // Shown whenever the user has not paid, even if no entry exists, in which case the
            // default light colours are used.
            if (!isPaid) {
                Column(
                    modifier = GlanceModifier.fillMaxSize(),
                    verticalAlignment = Alignment.Vertical.CenterVertically,
                    horizontalAlignment = Alignment.Horizontal.CenterHorizontally
                ) {
                    Image(
                        provider = ImageProvider(R.drawable.ic_lock),
                        contentDescription = "Lock Icon",
                        modifier = GlanceModifier.size(28.dp),
                        colorFilter = ColorFilter.tint(ColorProvider(contentColor, contentColor))
                    )
                    Spacer(modifier = GlanceModifier.height(5.dp))
                    Text(
                        text = "Get DiaryIt Ultimate",
                        style = TextStyle(
                            color = ColorProvider(contentColor, contentColor),
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center
                        )
                    )
                }
            } else if (entry == null) {
                // An empty centred column, so a paid user with no usable entry sees only the
                // background.
                Column(
                    modifier = GlanceModifier.fillMaxSize(),
                    verticalAlignment = Alignment.Vertical.CenterVertically,
                    horizontalAlignment = Alignment.Horizontal.CenterHorizontally
                ) {
                }
            } else if (isAppLockEnabled) {
                // App lock hides the photo and shows only a lock notice, while the tap still
                // follows the deep link chosen above.
                Column(
                    modifier = GlanceModifier.fillMaxSize(),
                    verticalAlignment = Alignment.Vertical.CenterVertically,
                    horizontalAlignment = Alignment.Horizontal.CenterHorizontally
                ) {
                    Image(
                        provider = ImageProvider(R.drawable.ic_lock),
                        contentDescription = "Lock Icon",
                        modifier = GlanceModifier.size(28.dp),
                        colorFilter = ColorFilter.tint(ColorProvider(contentColor, contentColor))
                    )
                    Spacer(modifier = GlanceModifier.height(5.dp))
                    Text(
                        text = "App Lock Enabled",
                        style = TextStyle(
                            color = ColorProvider(contentColor, contentColor),
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center
                        )
                    )
                }
            } else {
                // This reads the same value as the local isTodayPotdUploaded, which was set from
                // this key when the entry was parsed.
                if (!(entry["isTodayPotdUploaded"] as Boolean)) {
                    Column(
                        modifier = GlanceModifier
                            .fillMaxSize()
                            .padding(horizontal = 14.dp, vertical = 14.dp),
                        verticalAlignment = Alignment.Vertical.CenterVertically,
                        horizontalAlignment = Alignment.Horizontal.Start
                    ) {
                        // The icon and both texts are tinted with contentColor, so they stay
                        // readable on the background chosen by the entry.
                        Image(
                            provider = ImageProvider(R.drawable.ic_add_photo),
                            contentDescription = "Add Image",
                            modifier = GlanceModifier.size(28.dp),
                            colorFilter = ColorFilter.tint(ColorProvider(contentColor, contentColor))
                        )
                        Spacer(modifier = GlanceModifier.height(10.dp))
                        Text(
                            text = "Photo of the Day",
                            style = TextStyle(
                                color = ColorProvider(contentColor, contentColor),
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Medium
                            )
                        )
                        // The 0.6 alpha dims the secondary line against the title above it.
                        Text(
                            text = "Add a photo",
                            style = TextStyle(
                                color = ColorProvider(
                                    contentColor.copy(alpha = 0.6f),
                                    contentColor.copy(alpha = 0.6f)
                                ),
                                fontSize = 12.sp,
                                fontStyle = FontStyle.Italic
                            )
                        )
                    }
                } else {
                    // Held with remember, so the bitmap survives recompositions and stays null
                    // until loadImage returns.
                    var potdBitmap by remember { mutableStateOf<Bitmap?>(null) }

                    // Download (or reuse the cached copy of) today's photo once
                    LaunchedEffect(Unit) {
                        // Keyed on Unit, this effect runs once for the life of this composition
                        // rather than on every recomposition. The entry must hold potdImageUrl as
                        // a string, and the file name is passed unchanged to loadImage.
                        potdBitmap = loadImage(
                            context,
                            entry["potdImageUrl"] as String,
                            "potd_widget_image.jpg"
                        )
                    }

                    // The entry's "today" value is read as epoch milliseconds and converted in the
                    // device's time zone. The same instant can therefore show different day
                    // numbers (1 to 31) on devices in different zones.
                    val dayOfMonth = Instant.ofEpochMilli(entry["today"] as Long)
                        .atZone(ZoneId.systemDefault())
                        .dayOfMonth

                    Box(modifier = GlanceModifier.fillMaxSize()) {
                        // Until the bitmap arrives, or if it stays null, only the day number is
                        // drawn over the background colour.
                        potdBitmap?.let {
                            Image(
                                provider = ImageProvider(it),
                                contentDescription = "Today's Photo",
                                modifier = GlanceModifier.fillMaxSize(),
                                contentScale = ContentScale.Crop
                            )
                        }
                        // Declared after the image inside the Box, so the day number is drawn on
                        // top of the cropped photo.
                        Column(
                            modifier = GlanceModifier.fillMaxSize(),
                            verticalAlignment = Alignment.Vertical.Top,
                            horizontalAlignment = Alignment.Horizontal.Start
                        ) {
                            Text(
                                text = dayOfMonth.toString(),
                                modifier = GlanceModifier.padding(horizontal = 12.dp, vertical = 8.dp),
                                style = TextStyle(
                                    color = ColorProvider(
                                        Color.White.copy(alpha = 0.8f),
                                        Color.White.copy(alpha = 0.8f)
                                    ),
                                    fontSize = 28.sp,
                                    fontWeight = FontWeight.Normal
                                )
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Unpacks a colour packed as 0xAARRGGBB in the low 32 bits. For example, 0x80FF0000 gives
     * a=128, r=255, g=0 and b=0, a half-transparent red. Any bits above bit 31 are ignored by the
     * masks.
     */
    private fun argbToColor(argb: Long): Color {
        val a = (argb shr 24) and 0xFF
        val r = (argb shr 16) and 0xFF
        val g = (argb shr 8) and 0xFF
        val b = argb and 0xFF
        return Color(alpha = a.toInt(), red = r.toInt(), green = g.toInt(), blue = b.toInt())
    }

    /**
     * Returns null both for a null input and for JSON that Gson cannot parse into a map, and both
     * cases take the empty-column branch.
     */
    private fun parseEntry(entry: String?): Map<String, Any>? {
        return try {
            if (entry != null) {
                // LONG_OR_DOUBLE makes whole JSON numbers Long and fractional ones Double. Gson's
                // default would make every number a Double, which would break the Long casts in
                // drawGlanceContent.
                GsonBuilder()
                    .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
                    .create()
                    .fromJson(entry, object : TypeToken<Map<String, Any>>() {}.type)
            } else {
                null
            }
        } catch (e: Exception) {
            // Parse failures are only logged, so a malformed entry falls back to the default
            // colours instead of failing the widget.
            e.printStackTrace()
            null
        }
    }
}
