// Stand-in for the Play Store's install referrer service (package com.android.vending), a host
// that can't be had here. The real InstallReferrerClient binds to it; it answers the referrer it
// was given, with the keys the client reads.
package playstore

import android.os.Bundle
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService

class InstallReferrerService(
    private val referrer: String,
    private val clickSeconds: Long = System.currentTimeMillis() / 1000,
    private val installBeginSeconds: Long = clickSeconds
) : IGetInstallReferrerService.Stub() {
    /** getInstallReferrer: the client's request names its package; the answer is the same for any. */
    override fun c(request: Bundle): Bundle = Bundle().apply {
        putString("install_referrer", referrer)
        putLong("referrer_click_timestamp_seconds", clickSeconds)
        putLong("install_begin_timestamp_seconds", installBeginSeconds)
        putLong("referrer_click_timestamp_server_seconds", clickSeconds)
        putLong("install_begin_timestamp_server_seconds", installBeginSeconds)
        putBoolean("google_play_instant", false)
    }
}
