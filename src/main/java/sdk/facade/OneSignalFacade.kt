package sdk.facade

import android.content.Context
import com.onesignal.IOneSignal
import com.onesignal.common.services.IServiceProvider
import com.onesignal.debug.IDebugManager
import com.onesignal.inAppMessages.IInAppMessagesManager
import com.onesignal.location.ILocationManager
import com.onesignal.notifications.INotificationsManager
import com.onesignal.session.ISessionManager
import com.onesignal.user.IUserManager

/**
 * Every accessor reads the one instance held in services. Kotlin's default lazy is synchronized,
 * so concurrent first calls create it only once. Any accessor, not only init, triggers that
 * creation, but only the init functions call initWithContext. asServiceProvider casts that
 * instance and throws ClassCastException if it does not implement IServiceProvider.
 */
object OneSignalFacade {
    // Lazily created SDK instance - resolved on first access
    @JvmField
    val services: Lazy<IOneSignal> = lazy { @Suppress("INVISIBLE_REFERENCE") com.onesignal.internal.OneSignalImp() }

    /**
     * The debug sub-namespace.
     */
    @JvmStatic
    fun getDebug2(): IDebugManager = getServiceProvider().debug

    /**
     * The inAppMessages sub-namespace.
     */
    @JvmStatic
    @Throws(Exception::class)
    fun getInAppMessages2(): IInAppMessagesManager = getServiceProvider().inAppMessages

    /**
     * The location sub-namespace.
     */
    @JvmStatic
    @Throws(Exception::class)
    fun getLocation2(): ILocationManager = getServiceProvider().location

    /**
     * The notifications sub-namespace.
     */
    @JvmStatic
    @Throws(Exception::class)
    fun getNotifications2(): INotificationsManager = getServiceProvider().notifications

    /**
     * The session sub-namespace.
     */
    @JvmStatic
    @Throws(Exception::class)
    fun getSession2(): ISessionManager = getServiceProvider().session

    /**
     * The user sub-namespace.
     */
    @JvmStatic
    @Throws(Exception::class)
    fun getUser2(): IUserManager = getServiceProvider().user

    /**
     * Initialize the OneSignal SDK with an app ID.
     *
     * @param context The Android context
     * @param appId The OneSignal app ID
     */
    @JvmStatic
    fun init(context: Context, appId: String) {
        // The Boolean result of initWithContext is dropped here, while initWithoutAppId returns it
        // and passes a null app ID instead.
        getServiceProvider().initWithContext(context, appId)
    }

    /**
     * Initialize the OneSignal SDK without app ID.
     *
     * @param context The Android context
     * @return the result of initWithContext
     */
    @JvmStatic
    fun initWithoutAppId(context: Context): Boolean = getServiceProvider().initWithContext(context, null)

    /**
     * Login a user with external ID
     *
     * @param externalId The external user ID
     */
    @JvmStatic
    @Throws(Exception::class)
    fun login2(externalId: String) = getServiceProvider().login(externalId)

    /**
     * Login a user with external ID and a token
     *
     * @param externalId The external user ID
     * @param token The token (optional)
     */
    @JvmStatic
    @Throws(Exception::class)
    fun loginWithToken(externalId: String, token: String?) = getServiceProvider().login(externalId, token)

    /**
     * Logout the current user
     */
    @JvmStatic
    @Throws(Exception::class)
    fun logout2() = getServiceProvider().logout()

    /**
     * Set whether the user has given consent
     *
     * @param granted true if consent is granted
     */
    @JvmStatic
    fun setConsentGiven2(granted: Boolean) { getServiceProvider().consentGiven = granted }

    /**
     * Set whether the user consent is required
     *
     * @param required true if consent is required
     */
    @JvmStatic
    fun setConsentRequired2(required: Boolean) { getServiceProvider().consentRequired = required }

    /**
     * Get the SDK instance, creating it on first access
     */
    fun getServiceProvider(): IOneSignal = services.value

    /**
     * Get the SDK instance as its service provider
     */
    fun asServiceProvider(): IServiceProvider = getServiceProvider() as IServiceProvider
}
