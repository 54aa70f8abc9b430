// Stand-in for the Google Mobile Ads SDK, which no registry here serves: the banner sizes the app
// names.
package com.google.android.gms.ads

class AdSize private constructor() {
    companion object {
        @JvmField
        val SMART_BANNER = AdSize()
    }
}
