/*
 * Renders a home-screen widget that shows one past entry, called a throwback, from preferences
 * that the home_widget library stores: a paid flag and a JSON string under "entry". provideGlance
 * parses that JSON into a map with parseExtras and reads colours and flags from it. It then picks
 * exactly one view in a fixed order: upgrade prompt, no data, app-lock notice, no-throwback
 * notice, text-only entry, or photo with overlay. The whole widget is one tap target that starts
 * MainActivity with a deep-link URI chosen from the same flags. The private composables below only
 * lay out those views.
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
import es.antonborri.home_widget.HomeWidgetGlanceState
import es.antonborri.home_widget.HomeWidgetGlanceStateDefinition
import images.loadImage
import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy
import com.google.gson.reflect.TypeToken

class ThrowbackWidget : GlanceAppWidget() {
    /**
     * Binding this state definition is what makes currentState<HomeWidgetGlanceState>() in
     * provideGlance return the preferences the app side writes through home_widget.
     */
    override val stateDefinition = HomeWidgetGlanceStateDefinition()

    companion object {
        // Preference key for the paid flag. A missing key reads as false, so the upgrade prompt
        // shows until the flag is stored.
        const val PREF_IS_PAID = "isPaid"
    }

    /**
     * All content is rebuilt from the current preferences inside provideContent, so nothing here
     * keeps state between compositions except the remembered bitmap below.
     */
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        provideContent {
            val widgetData = currentState<HomeWidgetGlanceState>().preferences
            val isPaid = widgetData.getBoolean(PREF_IS_PAID, false)
            // Null when no entry has been stored. parseExtras passes that on as null extras.
            val jsonData = widgetData.getString("entry", null)

            // Defaults used whenever extras is null: light background, black text and every flag
            // false.
            var backgroundColor: Color = Color(0xFFF7F7F7)
            var isDarkMode = false
            var isThrowbackAvailable = false
            var isAppLockEnabled = false
            var isTodayPotdUploaded = false
            var textColor: Color = Color.Black

            // parseExtras yields null for missing or unparsable JSON, which keeps the defaults
            // above and, for a paid user, leads to the "No Throwback Available" branch.
            val extras = parseExtras(jsonData)
            if (extras != null) {
                // Because parseExtras uses ToNumberPolicy.LONG_OR_DOUBLE, a whole-number colour in
                // the JSON arrives here as a Long rather than a Double.
                val bgColorValue = extras["backgroundColor"] as Long

                isDarkMode = extras["isDarkMode"] as Boolean

                isThrowbackAvailable = extras["isThrowbackAvailable"] as Boolean
                isTodayPotdUploaded = extras["isTodayPotdUploaded"] as Boolean
                isAppLockEnabled = extras["isAppLockEnabled"] as Boolean

                // Splits the stored ARGB number into channels; see colorFromLong for a worked
                // value.
                backgroundColor = colorFromLong(bgColorValue)

                // Pick the text colour based on dark mode
                textColor = if (isDarkMode) Color.White else Color.Black
            }

            val uri = if (!isPaid) {
                Uri.parse("homeWidget://payment")
            } else if(!isTodayPotdUploaded) {
                Uri.parse("homeWidget://addpotd")

            } else {
                Uri.parse("homeWidget://")
            }

            // The chosen URI rides along as the intent's data, with the home_widget launch action
            // set so MainActivity receives it as a widget launch.
            val throwbackIntent = Intent(context, MainActivity::class.java).apply {
                data = uri
                action = "es.antonborri.home_widget.action.LAUNCH"
            }

            // The click is set on the root box, so a tap anywhere starts the intent, whichever
            // branch is drawn inside.
            Box(
                modifier = GlanceModifier
                    .background(ColorProvider(backgroundColor, backgroundColor))
                    .padding(horizontal = 0.dp, vertical = 0.dp)
                    .clickable(actionStartActivity(throwbackIntent))
            ) {
                // The branches are tested in this order, so app lock wins over an available
                // throwback. While the lock flag is set, no title, text or photo is ever drawn.
                if (!isPaid) {
                    // Not paid: show the upgrade prompt
                    Column(
                        modifier = GlanceModifier.fillMaxSize(),
                        verticalAlignment = Alignment.Vertical.CenterVertically,
                        horizontalAlignment = Alignment.Horizontal.CenterHorizontally
                    ) {
                        ultimatePromo(textColor)
                    }
                } else if (extras == null) {
                    // No widget data yet
                    Column(
                        modifier = GlanceModifier.fillMaxSize(),
                        verticalAlignment = Alignment.Vertical.CenterVertically,
                        horizontalAlignment = Alignment.Horizontal.CenterHorizontally
                    ) {
                        Text(text = "No Throwback Available")
                    }
                } else if (isAppLockEnabled) {
                    // App lock enabled
                    Column(
                        modifier = GlanceModifier.fillMaxSize(),
                        verticalAlignment = Alignment.Vertical.CenterVertically,
                        horizontalAlignment = Alignment.Horizontal.CenterHorizontally
                    ) {
                        appLockNotice(textColor)
                    }
                } else if (!isThrowbackAvailable) {
                    // No throwback available
                    Column(
                        modifier = GlanceModifier.fillMaxSize(),
                        verticalAlignment = Alignment.Vertical.CenterVertically,
                        horizontalAlignment = Alignment.Horizontal.CenterHorizontally
                    ) {
                        noThrowbackNotice(textColor)
                    }
                } else {
                    // These are nullable casts, so a missing key gives null instead of skipping
                    // the entry. A missing image URL picks the text layout.
                    val throwbackImageUrl = extras["throwbackImageUrl"] as String?
                    val throwbackText = extras["throwbackText"] as String?
                    val throwbackTitle = extras["throwbackTitle"] as String?

                    if (throwbackImageUrl == null) {
                        // With text but no image
                        Column(
                            modifier = GlanceModifier.fillMaxSize().padding(horizontal = 14.dp, vertical = 14.dp),
                            verticalAlignment = Alignment.Vertical.CenterVertically,
                            horizontalAlignment = Alignment.Horizontal.Start
                        ) {
                            throwbackTextBlock(textColor, throwbackTitle, throwbackText)
                        }

                    } else {
                        // remember with LaunchedEffect keyed on the URL makes the download run
                        // once per URL, not on every recomposition. Until it finishes, imageBitmap
                        // is null and photoBlock draws only the overlay on the background colour.
                        var imageBitmap by remember { mutableStateOf<Bitmap?>(null) }
                        LaunchedEffect(throwbackImageUrl) {
                            imageBitmap = loadImage(context, throwbackImageUrl, "throwback_widget_image.jpg")
                        }
                        // With image
                        Box(modifier = GlanceModifier.fillMaxSize()) {
                            // imageBitmap is null until loadImage finishes; photoBlock handles
                            // that case.
                            photoBlock(imageBitmap, throwbackText)
                        }
                    }
                }
            }
        }
    }

    // Helper Functions for Glance Composables
    @Composable
    private fun ultimatePromo(textColor: Color) {
        // Shown only to unpaid users: a lock icon tinted with the text colour, then a small
        // centred label.
        Image(
            provider = ImageProvider(R.drawable.ic_lock),
            contentDescription = "Lock Icon",
            modifier = GlanceModifier.size(28.dp),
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

    /**
     * Same layout as ultimatePromo and the same tinted lock icon; only the label differs.
     */
    @Composable
    private fun appLockNotice(textColor: Color) {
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
                color = ColorProvider(textColor, textColor),
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
        )
    }

    @Composable
    private fun noThrowbackNotice(textColor: Color) {
        // No icon here, and the label is slightly larger (12sp) than the lock notices.
        Text(
            text = "No Throwback Available",
            style = TextStyle(
                color = ColorProvider(textColor, textColor),
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
        )
    }

    /**
     * Draws a fixed "#throwback" tag, a 10dp gap, then the title and the body. Each of the last
     * two is drawn only when non-null, so with both null only the tag remains.
     */
    @Composable
    private fun throwbackTextBlock(textColor: Color, throwbackTitle: String?, throwbackText: String?) {
        Text(
            text = "#throwback",
            style = TextStyle(
                color = ColorProvider(textColor, textColor),
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium
            )
        )
        Spacer(modifier = GlanceModifier.height(10.dp))

        throwbackTitle?.let {
            Text(
                text = it,
                style = TextStyle(
                    color = ColorProvider(textColor.copy(alpha = 1.0f), textColor.copy(alpha = 1.0f)),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
            )
        }

        throwbackText?.let {
            Text(
                text = it,
                style = TextStyle(
                    color = ColorProvider(textColor.copy(alpha = 0.8f), textColor.copy(alpha = 0.8f)),
                    fontSize = 14.sp,
                    fontStyle = FontStyle.Italic
                ),
                maxLines = 4
            )
        }
    }

    /**
     * Children of a Glance Box stack in order, so the photo is drawn first and the 20% black layer
     * sits on top to darken it under the white overlay text. Before the bitmap loads, only that
     * layer and the text show over the widget background.
     */
    @Composable
    private fun photoBlock(imageBitmap: Bitmap?, throwbackText: String?) {

        imageBitmap?.let { it ->
            Image(
                provider = ImageProvider(it),
                contentDescription = "Throwback Photo",
                modifier = GlanceModifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        }
        Box (
            modifier = GlanceModifier
                .fillMaxSize()
                .background(ColorProvider(Color.Black.copy(alpha = 0.2f), Color.Black.copy(alpha = 0.2f)))
        ) {
            photoOverlay(throwbackText)
        }
    }

    @Composable
    private fun photoOverlay(
        throwbackText: String?
    ) {
        // Bottom alignment pushes the tag and body to the lower edge of the photo.
        Column(
            modifier = GlanceModifier.fillMaxSize(),
            verticalAlignment = Alignment.Vertical.Bottom,
            horizontalAlignment = Alignment.Horizontal.Start
        ) {
            photoOverlayText(throwbackText)
        }
    }

    @Composable
    private fun photoOverlayText(
        throwbackText: String?,
    ) {
        // The tag's style depends on whether a body exists. With throwbackText null it is 18sp
        // bold and is the only text shown. Otherwise it is 12sp normal above the body.
        Text(
            text = "#throwback",
            modifier = GlanceModifier.padding(horizontal = 12.dp, vertical = 8.dp),
            style = TextStyle(
                color = ColorProvider(Color.White.copy(alpha = 0.8f), Color.White.copy(alpha = 0.8f)),
                fontSize = (if (throwbackText == null) {
                    18
                } else {
                    12
                }).sp,
                fontWeight = if (throwbackText == null) FontWeight.Bold else FontWeight.Normal
            ),
            maxLines = 1
        )

        // The spacer and body are added only for non-null text; the body is limited to three
        // lines.
        throwbackText?.let {
            Spacer(modifier = GlanceModifier.height(5.dp))
            Text(
                text = it,
                modifier = GlanceModifier.padding(horizontal = 12.dp, vertical = 8.dp),
                style = TextStyle(
                    color = ColorProvider(Color.White, Color.White),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Normal
                ),
                maxLines = 3
            )
        }
    }

    // Helper Functions
    // Converts an ARGB value stored as a Long into a Color
    private fun colorFromLong(value: Long): Color {
        // Each channel is shifted down and masked with 0xFF, so it lands in 0..255 whatever the
        // higher bits hold. For example, 0xFF112233 gives alpha 255, red 17, green 34 and blue 51.
        return Color(
            red = (value shr 16 and 0xFFL).toInt(),
            green = (value shr 8 and 0xFFL).toInt(),
            blue = (value and 0xFFL).toInt(),
            alpha = (value shr 24 and 0xFFL).toInt()
        )
    }

    /**
     * Returns null for null input, because let is skipped. Also returns null when Gson throws on
     * malformed JSON, and when the JSON literal is null.
     */
    private fun parseExtras(jsonData: String?): Map<String, Any>? {
        return try {
            jsonData?.let {
                // LONG_OR_DOUBLE parses whole numbers as Long and other numbers as Double; with
                // Gson's default every number would be a Double. The builder is rebuilt on each
                // call.
                val gson = GsonBuilder()
                    .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
                    .create()

                // Define the type for Map<String, Any>
                val type = object : TypeToken<Map<String, Any>>() {}.type

                // Deserialize JSON string into Map<String, Any>
                return gson.fromJson<Map<String, Any>>(it, type)
            }

        } catch (e: Exception) {
            // The failure is only printed; returning null lets provideGlance fall back to its
            // defaults.
            e.printStackTrace()
            null
        }
    }
}
