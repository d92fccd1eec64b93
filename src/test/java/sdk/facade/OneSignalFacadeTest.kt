/*
 * Tests OneSignalFacade under Robolectric. Each test initialises it with a fixed app id, then
 * checks that its accessors and setters reach the same objects and values as the SDK's service
 * provider, including login, login with a token and logout.
 */
package sdk.facade

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OneSignalFacadeTest {
    /**
     * Read anew on every use, so each assertion sees the provider as it is after init.
     */
    private val sdk get() = OneSignalFacade.getServiceProvider()

    @Before
    fun init() {
        OneSignalFacade.init(RuntimeEnvironment.getApplication(), "11111111-2222-3333-4444-555555555555")
    }

    @Test
    fun initialisedSdkServesUserAndManagers() {
        assertTrue(sdk.isInitialized)
        // After init with an id, initWithoutAppId reports success.
        assertTrue(OneSignalFacade.initWithoutAppId(RuntimeEnvironment.getApplication()))
        OneSignalFacade.login2("user-1")
        assertEquals("user-1", OneSignalFacade.getUser2().externalId)
        // Each accessor must return the very object the provider holds.
        assertSame(sdk.debug, OneSignalFacade.getDebug2())
        assertSame(sdk.inAppMessages, OneSignalFacade.getInAppMessages2())
        assertSame(sdk.location, OneSignalFacade.getLocation2())
        assertSame(sdk.notifications, OneSignalFacade.getNotifications2())
        assertSame(sdk.session, OneSignalFacade.getSession2())
        assertSame(OneSignalFacade.services.value, OneSignalFacade.asServiceProvider())
    }

    @Test
    fun consentSettersReachTheSdk() {
        OneSignalFacade.setConsentRequired2(true)
        OneSignalFacade.setConsentGiven2(false)
        assertTrue(sdk.consentRequired)
        assertFalse(sdk.consentGiven)
        OneSignalFacade.setConsentGiven2(true)
        OneSignalFacade.setConsentRequired2(false)
        assertTrue(sdk.consentGiven)
        assertFalse(sdk.consentRequired)
    }

    @Test
    fun loginWithTokenThenLogout() {
        OneSignalFacade.loginWithToken("user-2", "jwt-token")
        assertEquals("user-2", OneSignalFacade.getUser2().externalId)
        OneSignalFacade.logout2()
        // After logout the external id is an empty string, not null.
        assertEquals("", OneSignalFacade.getUser2().externalId)
    }
}
