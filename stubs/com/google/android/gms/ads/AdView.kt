// Stand-in for the Google Mobile Ads SDK, which no registry here serves: a banner view that
// serves no ads. It keeps what the app sets and logs each loadAd call.
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.View

class AdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs) {
    var adSize: AdSize? = null
    var adUnitId: String? = null

    fun loadAd(request: AdRequest) {
        Log.i("AdView", "loadAd")
    }
}
