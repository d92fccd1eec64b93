/*
 * Tests ReferrerTracker under Robolectric by registering InstallReferrerService as the Play
 * Store's referrer service. installPlayStore installs the package, service and intent filter and
 * ties the bind intent to that service. fetch asks for the referrer and runs the main looper so
 * the client's callbacks arrive. The cases are a referrer passed on once, one not passed on, a
 * missing service and an unbindable one. Each case checks the received list and the
 * isReferrerUpdated flag, with the Facebook SDK initialised before every test.
 */
package app.installreferrer

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import com.facebook.FacebookSdk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import playstore.InstallReferrerService

@RunWith(RobolectricTestRunner::class)
class ReferrerTrackerTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Every referrer the callback gets is recorded here, fresh for each test instance.
     */
    private val received = mutableListOf<String>()
    private val callback = object : ReferrerTracker.ReferrerCallback {
        override fun onReferrerReceived(s: String) {
            received += s
        }
    }

    @Before
    fun initFacebookSdk() {
        // Fixed ids let the SDK initialise, and automatic event logging is turned off.
        FacebookSdk.setApplicationId("1234567890")
        FacebookSdk.setClientToken("test-client-token")
        FacebookSdk.setAutoLogAppEventsEnabled(false)
        FacebookSdk.sdkInitialize(app)
        // Clears the SDK's app event preferences before each test.
        FacebookSdk.getApplicationContext().getSharedPreferences("com.facebook.sdk.appEventPreferences", 0)
            .edit().clear().commit()
    }

    /** Registers the stand-in as the Play Store's referrer service. */
    private fun installPlayStore(referrer: String) {
        val component = ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService")
        val intent = Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE").setComponent(component)
        val packageManager = shadowOf(app.packageManager)
        packageManager.installPackage(PackageInfo().apply {
            packageName = component.packageName
            @Suppress("DEPRECATION")
            versionCode = 80837300
        })
        packageManager.addServiceIfNotPresent(component)
        packageManager.addIntentFilterForService(component, IntentFilter(intent.action))
        // A bindService call with this intent connects to an InstallReferrerService that answers
        // with the given referrer.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, InstallReferrerService(referrer))
    }

    private fun fetch() {
        ReferrerTracker.fetchReferrer(callback)
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun facebookReferrerReachesTheCallbackOnce() {
        installPlayStore("utm_source=fb&utm_campaign=spring")
        fetch()
        assertEquals(listOf("utm_source=fb&utm_campaign=spring"), received)
        assertTrue(ReferrerTracker.isReferrerUpdated())
        // A second fetch after the flag is set neither calls back again nor binds again: one
        // connection in total, counting bound and unbound.
        fetch()
        assertEquals(1, received.size)
        assertEquals(1, shadowOf(app).boundServiceConnections.size + shadowOf(app).unboundServiceConnections.size)
    }

    @Test
    fun otherReferrerIsNotPassedOnButStoresTheFlag() {
        installPlayStore("utm_source=google-play&utm_medium=organic")
        // A referrer that is not from Facebook is not handed on, yet the flag is still set.
        fetch()
        assertEquals(emptyList<String>(), received)
        assertTrue(ReferrerTracker.isReferrerUpdated())
    }

    @Test
    fun missingReferrerServiceStoresTheFlag() {
        // Without the Play Store's service the client answers FEATURE_NOT_SUPPORTED.
        fetch()
        assertTrue(ReferrerTracker.isReferrerUpdated())
    }

    @Test
    fun unavailableServiceLeavesTheFlagUnset() {
        // The Play Store refuses the binding: SERVICE_UNAVAILABLE, so a later call tries again.
        installPlayStore("utm_source=facebook")
        // bindService now fails for this action.
        shadowOf(app).declareActionUnbindable("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE")
        fetch()
        assertEquals(emptyList<String>(), received)
        assertFalse(ReferrerTracker.isReferrerUpdated())
    }
}
