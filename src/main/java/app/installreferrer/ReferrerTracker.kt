/*
 * Fetches the app's install referrer through the Play Install Referrer client and records in
 * SharedPreferences that the lookup is done, so later calls skip it. fetchReferrer reads the
 * is_referrer_updated flag and, only when it is unset, requestReferrer builds a client and starts
 * a connection with an InstallReferrerListener. When setup finishes, the listener reads the
 * referrer. It passes the referrer to the callback only if it contains "fb" or "facebook", then
 * sets the flag and closes the client. isReferrerUpdated and storeReferrerUpdated share one
 * preferences file and key.
 */
package app.installreferrer

import android.content.Context
import android.os.RemoteException
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.facebook.FacebookSdk
import com.facebook.internal.instrument.crashshield.CrashShieldHandler

object ReferrerTracker {
    @JvmStatic
    fun fetchReferrer(callback: ReferrerCallback) {
        // Once an OK or FEATURE_NOT_SUPPORTED result has set the flag, no connection is opened
        // again.
        if (!isReferrerUpdated()) {
            requestReferrer(callback)
        }
    }

    fun isReferrerUpdated(): Boolean {
        val sharedPreferences = FacebookSdk.getApplicationContext().getSharedPreferences("com.facebook.sdk.appEventPreferences", Context.MODE_PRIVATE)
        // Defaults to false, so a fresh install reads the lookup as not yet done.
        return sharedPreferences.getBoolean("is_referrer_updated", false)
    }

    fun requestReferrer(callback: ReferrerCallback) {
        val referrerClient = InstallReferrerClient.newBuilder(FacebookSdk.getApplicationContext()).build()
        val listener = InstallReferrerListener(referrerClient, callback)
        try {
            // A failure to start the connection is swallowed and leaves the flag unset, so the
            // next fetchReferrer tries again.
            referrerClient.startConnection(listener)
        } catch (e: Exception) {
        }
    }

    fun storeReferrerUpdated() {
        FacebookSdk.getApplicationContext().getSharedPreferences("com.facebook.sdk.appEventPreferences", Context.MODE_PRIVATE).edit().putBoolean("is_referrer_updated", true).apply()
    }

    interface ReferrerCallback {
        fun onReferrerReceived(referrerUrl: String)
    }

    class InstallReferrerListener(
        val client: InstallReferrerClient,
        val callback: ReferrerCallback
    ) : InstallReferrerStateListener {

        override fun onInstallReferrerServiceDisconnected() {
        }

        override fun onInstallReferrerSetupFinished(responseCode: Int) {
            // Does nothing while CrashShieldHandler reports this listener as crashing.
            if (CrashShieldHandler.isObjectCrashing(this)) {
                return
            }
            try {
                // Any other response code leaves the flag unset so a later call retries.
                if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                    val referrerDetails = try {
                        client.installReferrer
                    } catch (e: RemoteException) {
                        // A RemoteException closes the client and returns without setting the
                        // flag, so a later call retries.
                        try {
                            client.endConnection()
                        } catch (e: Exception) {
                        }
                        return
                    }
                    val referrerUrl: String? = referrerDetails.installReferrer
                    // Example: "utm_source=fb_ads" is forwarded because it contains "fb". A null
                    // referrer or "utm_source=google" is not forwarded, but the flag is still
                    // stored just below.
                    if (referrerUrl != null && (referrerUrl.contains("fb") || referrerUrl.contains("facebook"))) {
                        callback.onReferrerReceived(referrerUrl)
                    }
                    storeReferrerUpdated()
                } else if (responseCode == InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED) {
                    storeReferrerUpdated()
                }
                // Runs on every response code, so the client is closed whether or not the flag was
                // set.
                try {
                    client.endConnection()
                } catch (e: Exception) {
                }
            } catch (th: Throwable) {
                // Any throwable here, including one from the callback, goes to CrashShieldHandler
                // instead of propagating.
                CrashShieldHandler.handleThrowable(th, this)
            }
        }
    }

}
