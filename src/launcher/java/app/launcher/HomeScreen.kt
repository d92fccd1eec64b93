// The home screen's part, played under Robolectric, which stands for the Android host here: it
// writes the app's widget preferences, places widgets through their receivers, renders them with
// the widgets' own update path and reads back what they show and what a tap starts.
package app.launcher

import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.glance.appwidget.GlanceAppWidgetReceiver
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import es.antonborri.home_widget.PREFERENCES_NAME
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBroadcastPendingResult
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.util.concurrent.TimeUnit

/**
 * A singleton, so nextId and workManagerApp outlive each Robolectric test within one run. place
 * depends on both, while writePreferences, describe and taps keep no state of their own.
 */
object HomeScreen {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * Widget ids handed to the shadow AppWidgetManager. It is never reset, so the first placed
     * widget gets 1 and the next gets 2, even across tests.
     */
    private var nextId = 1
    /**
     * The application that WorkManager was last initialised for. place compares it by identity
     * with the current application.
     */
    private var workManagerApp: Application? = null

    /**
     * Writes "isPaid" and "entry" as the app does: entry is stored as the JSON text of the given
     * object, or as the given string.
     */
    fun writePreferences(json: JsonObject) {
        // clear() runs first, so a key from an earlier call, such as isPaid, disappears when the
        // new object lacks it. commit writes synchronously, so the next render reads these values.
        val editor = app.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().clear()
        // A missing key leaves the preference absent rather than writing false.
        json.get("isPaid")?.let { editor.putBoolean("isPaid", it.asBoolean) }
        // For example, {"entry": {"a": 1}} stores the text {"a":1}, while {"entry": "not json {"}
        // stores not json { unchanged.
        json.get("entry")?.let { editor.putString("entry", if (it.isJsonPrimitive) it.asString else it.toString()) }
        editor.commit()
    }

    /**
     * asJsonObject throws when the parsed text is not a JSON object.
     */
    fun writePreferences(json: String) = writePreferences(JsonParser.parseString(json).asJsonObject)

    /** Places a widget of the given receiver and returns its view once it has rendered and settled. */
    fun place(receiver: Class<out GlanceAppWidgetReceiver>): View {
        if (workManagerApp !== app) {
            // Glance renders in a WorkManager worker. Each Robolectric test has a new application,
            // so the instance made for an earlier one is dropped first.
            WorkManagerImpl.setDelegate(null)
            // The static default instance is cleared as well, because WorkManager.initialize
            // refuses to run while an instance is already set.
            ReflectionHelpers.setStaticField(WorkManagerImpl::class.java, "sDefaultInstance", null)
            WorkManager.initialize(app, Configuration.Builder().build())
            workManagerApp = app
        }
        val manager = shadowOf(AppWidgetManager.getInstance(app))
        // Describes the widget as provided by the given receiver, with a minimum size of 250 by
        // 250.
        val info = AppWidgetProviderInfo().apply {
            provider = ComponentName(app, receiver)
            minWidth = 250
            minHeight = 250
        }
        // Post-increment: this widget takes the current value, and the next call gets one more.
        val id = nextId++
        manager.addInstalledProvider(info)
        manager.bindAppWidgetId(id, info.provider)
        manager.putWidgetInfo(id, info)
        // Delivered to this receiver alone: Robolectric hands a manifest broadcast to every
        // receiver whose filter matches, whatever its component.
        val instance = receiver.getDeclaredConstructor().newInstance()
        // A receiver called directly has no pending result, and Glance's receiver does its work
        // through goAsync. So one is built with the shadow's create: result code 0, no data, no
        // extras, not ordered.
        instance.pendingResult = ReflectionHelpers.callStaticMethod(
            ShadowBroadcastPendingResult::class.java, "create",
            ClassParameter.from(Int::class.javaPrimitiveType, 0),
            ClassParameter.from(String::class.java, null),
            ClassParameter.from(Bundle::class.java, null),
            ClassParameter.from(Boolean::class.javaPrimitiveType, false)
        )
        // An update intent that names only this id is what makes the receiver render this widget.
        instance.onReceive(
            app,
            Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setComponent(info.provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id))
        )
        // The widget renders on the main looper and loads images on background threads: wait until
        // it has shown its content (every widget's root is a tap target, the loading layout is not)
        // and then stayed the same for two seconds.
        var last: List<String>? = null
        // since marks when the shown content last changed. deadline caps the whole wait at 60
        // seconds.
        var since = System.nanoTime()
        val deadline = since + TimeUnit.SECONDS.toNanos(60)
        while (System.nanoTime() < deadline) {
            // Advances the main looper's clock by 100 ms and runs the tasks due by then. The real
            // sleep gives image threads time to finish.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            Thread.sleep(20)
            // No view yet means the first render has not arrived.
            val view = manager.getViewFor(id) ?: continue
            if (!hasTapTarget(view)) continue
            // Stability is judged on describe's list, not on the view object. For example, a cover
            // that appears at second 3 restarts the two-second window, so the view is returned
            // after second 5 at the earliest.
            val shown = describe(view)
            if (shown != last) {
                last = shown
                since = System.nanoTime()
            } else if (System.nanoTime() - since > TimeUnit.SECONDS.toNanos(2)) {
                return view
            }
        }
        // On timeout the view is returned as it then stands, whether or not it settled.
        return manager.getViewFor(id)
    }

    /**
     * Depth-first search for any view with a click listener. The loading layout has none, so true
     * means real content has rendered.
     */
    private fun hasTapTarget(v: View): Boolean =
        v.hasOnClickListeners() || (v is ViewGroup && (0 until v.childCount).any { hasTapTarget(v.getChildAt(it)) })

    /** The texts and images a widget shows, in view order. */
    fun describe(view: View): List<String> {
        val out = mutableListOf<String>()
        fun walk(v: View) {
            // A view that is not visible is skipped together with all its children.
            if (v.visibility != View.VISIBLE) return
            when (v) {
                is TextView -> if (v.text.isNotEmpty()) out += "text: ${v.text}"
                is ImageView -> v.drawable?.let { drawable ->
                    val resId = shadowOf(drawable).createdFromResId
                    // Robolectric gives -1 for a drawable not built from a resource. A bitmap then
                    // shows its size, so a 48x48 cover gives "bitmap 48x48"; otherwise the
                    // resource entry name is used.
                    val source = if (resId == -1 && drawable is BitmapDrawable)
                        "bitmap ${drawable.bitmap.width}x${drawable.bitmap.height}"
                    else app.resources.getResourceEntryName(resId)
                    // Glance's own click ripple is no content of the widget.
                    if (source != "glance_ripple") out += "image: $source (${v.contentDescription})"
                }
            }
            // Children are walked after their parent, giving depth-first view order.
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(view)
        return out
    }

    /** Taps every view of the widget that has a click action and returns the intents they start. */
    fun taps(view: View): List<Intent> {
        val started = mutableListOf<Intent>()
        fun walk(v: View) {
            if (v.hasOnClickListeners()) {
                // Running the main looper after the click lets the click's pending intent be sent
                // and the started activity be recorded.
                v.performClick()
                ShadowLooper.idleMainLooper()
                // nextStartedActivity removes the intent it returns, so each start is counted
                // once. A click that starts nothing adds nothing, so the list can be shorter than
                // the number of tap targets.
                shadowOf(app).nextStartedActivity?.let { started += it }
            }
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(view)
        return started
    }
}
