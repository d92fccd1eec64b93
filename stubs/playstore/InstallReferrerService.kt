// Stand-in for the Play Store's install referrer service (package com.android.vending), a host
// that can't be had here. The real InstallReferrerClient binds to it; it answers the referrer it
// was given, with the keys the client reads.
package playstore

import android.os.Bundle
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService

class InstallReferrerService(private val referrer: String) : IGetInstallReferrerService.Stub() {
    /**
     * All timestamps are this object's creation time; the Play Store sends the real click and
     * install times.
     */
    private val installSeconds = System.currentTimeMillis() / 1000

    /** getInstallReferrer: the client's request names its package; the answer is the same for any. */
    override fun c(request: Bundle): Bundle = Bundle().apply {
        putString("install_referrer", referrer)
        putLong("referrer_click_timestamp_seconds", installSeconds)
        putLong("install_begin_timestamp_seconds", installSeconds)
        putLong("referrer_click_timestamp_server_seconds", installSeconds)
        putLong("install_begin_timestamp_server_seconds", installSeconds)
        putBoolean("google_play_instant", false)
    }
}
