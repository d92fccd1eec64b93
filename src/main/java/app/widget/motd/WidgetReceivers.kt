/*
 * Each receiver makes its own Glance widget instance, so an update broadcast delivered to that
 * receiver renders that one widget.
 */
package app.widget.motd

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

// One receiver per widget, declared in the manifest, so the launcher can place and update it.

class AddEntryWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = AddEntryWidget()
}

class MotdWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = MotdWidget()
}

class PotdWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = PotdWidget()
}

class ThrowbackWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = ThrowbackWidget()
}
