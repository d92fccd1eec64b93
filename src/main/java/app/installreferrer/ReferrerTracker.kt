package app.installreferrer

import android.os.RemoteException
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.facebook.FacebookSdk
import com.facebook.internal.instrument.crashshield.CrashShieldHandler

object ReferrerTracker {
    @JvmStatic
    fun fetchReferrer(callback: ReferrerCallback) {
        // Once the flag is stored, no request is made and the callback never fires again.
        if (!ReferrerTracker.isReferrerUpdated()) {
            ReferrerTracker.requestReferrer(callback)
        }
    }

    fun isReferrerUpdated(): Boolean {
        val sharedPreferences = FacebookSdk.getApplicationContext().getSharedPreferences("com.facebook.sdk.appEventPreferences", 0)
        return sharedPreferences.getBoolean("is_referrer_updated", false)
    }

    fun requestReferrer(callback: ReferrerCallback) {
        val referrerClient = InstallReferrerClient.newBuilder(FacebookSdk.getApplicationContext()).build()
        val listener = InstallReferrerListener(referrerClient, callback)
        try {
            // Start failures are dropped and leave the flag unset, so a later fetchReferrer call
            // retries.
            referrerClient.startConnection(listener)
        } catch (e: Exception) {
        }
    }

    fun storeReferrerUpdated() {
        FacebookSdk.getApplicationContext().getSharedPreferences("com.facebook.sdk.appEventPreferences", 0).edit().putBoolean("is_referrer_updated", true).apply()
    }

    interface ReferrerCallback {
        fun onReferrerReceived(s: String)
    }

    class InstallReferrerListener(
        val client: InstallReferrerClient,
        val callback: ReferrerCallback
    ) : InstallReferrerStateListener {

        override fun onInstallReferrerServiceDisconnected() {
        }

        override fun onInstallReferrerSetupFinished(i: Int) {
            if (CrashShieldHandler.isObjectCrashing(this)) {
                return
            }
            try {
                // Code 0 is OK and 2 is FEATURE_NOT_SUPPORTED; any other code leaves the flag
                // unset so a later call retries.
                if (i == 0) {
                    val referrerDetails = try {
                        client.getInstallReferrer()
                    } catch (e: RemoteException) {
                        try {
                            client.endConnection()
                        } catch (e: Exception) {
                        }
                        return
                    }
                    val referrerUrl: String? = referrerDetails.getInstallReferrer()
                    // Only referrers passing the "fb" or "facebook" check reach the callback, but
                    // the flag is stored regardless.
                    if (referrerUrl != null && (referrerUrl.contains("fb") || referrerUrl.contains("facebook"))) {
                        callback.onReferrerReceived(referrerUrl)
                    }
                    ReferrerTracker.storeReferrerUpdated()
                } else if (i == 2) {
                    ReferrerTracker.storeReferrerUpdated()
                }
                try {
                    client.endConnection()
                } catch (e: Exception) {
                }
            } catch (th: Throwable) {
                CrashShieldHandler.handleThrowable(th, this)
            }
        }
    }

}
