// The start of the program here: Android is the host and Robolectric stands for it. It writes the
// widget data ("entry") given in a JSON file, places each of the four widgets through its receiver
// and prints what each shows and what its taps start.
package app.launcher

import app.widget.motd.AddEntryWidgetReceiver
import app.widget.motd.MotdWidgetReceiver
import app.widget.motd.PotdWidgetReceiver
import app.widget.motd.ThrowbackWidgetReceiver
import com.google.gson.JsonParser
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import kotlin.system.exitProcess

/**
 * Runs as a JUnit test because Robolectric provides its Android environment only through its test
 * runner. main starts that run.
 */
@RunWith(RobolectricTestRunner::class)
class WidgetLauncher {
    @Test
    fun showWidgets() {
        // The file path comes through a system property, because the runner constructs this class
        // and passes it no arguments.
        val preferences = JsonParser.parseString(File(System.getProperty(PREFERENCES_FILE)).readText()).asJsonObject
        // "isPaid" is the app's record of a purchase: the launcher never sets it, so the paywall
        // stays in force.
        if (preferences.remove("isPaid") != null) println("(\"isPaid\" is not taken from the file)")
        HomeScreen.writePreferences(preferences)
        val receivers = listOf(
            AddEntryWidgetReceiver::class.java,
            MotdWidgetReceiver::class.java,
            PotdWidgetReceiver::class.java,
            ThrowbackWidgetReceiver::class.java
        )
        // The widgets are placed one after another under the same preferences. Each prints its
        // name without "Receiver", then one line per shown item and one per started intent.
        for (receiver in receivers) {
            val view = HomeScreen.place(receiver)
            println(receiver.simpleName.removeSuffix("Receiver"))
            HomeScreen.describe(view).forEach { println("  $it") }
            HomeScreen.taps(view).forEach { println("  tap: ${it.data} (${it.action})") }
        }
    }

    companion object {
        private const val PREFERENCES_FILE = "launcher.preferences"

        /** Usage: WidgetLauncher preferences.json */
        @JvmStatic
        fun main(args: Array<String>) {
            // Anything other than exactly one argument throws IllegalArgumentException before
            // Robolectric starts.
            require(args.size == 1) { "Usage: WidgetLauncher <preferences.json>" }
            System.setProperty(PREFERENCES_FILE, File(args[0]).absolutePath)
            // Makes Robolectric instrument Android classes at run time instead of using its
            // preinstrumented jars.
            System.setProperty("robolectric.usePreinstrumentedJars", "false")
            val result = JUnitCore().run(WidgetLauncher::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            // Failure traces go to standard error first. The exit code is 0 only when the test
            // passed.
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
