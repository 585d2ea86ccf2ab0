// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), which no registry here
// serves: only the classes and members AdsTool calls, named as the SDK names them. It serves no
// ads: native and interstitial loads report "no fill" (code 3) unless a test's own call sets
// AdNetworkStandIn.fillText; the banner is an empty view.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import com.google.android.gms.ads.nativead.NativeAd

/** Stand-in only: the text a filled ad carries; null (the default) means no fill. */
object AdNetworkStandIn {
    @JvmStatic
    var fillText: String? = null

    internal fun deliver(loaded: (String) -> Unit, failed: (LoadAdError) -> Unit) {
        val text = fillText
        Handler(Looper.getMainLooper()).post {
            if (text != null) loaded(text) else failed(LoadAdError(3, "No fill."))
        }
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

open class AdError(val code: Int, val message: String)

class LoadAdError(code: Int, message: String) : AdError(code, message)

abstract class AdListener {
    open fun onAdFailedToLoad(error: LoadAdError) {}
}

abstract class FullScreenContentCallback {
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(error: AdError) {}
}

class AdSize private constructor() {
    companion object {
        @JvmField
        val BANNER = AdSize()
    }
}

/** A banner stand-in: an empty view that never draws an ad. */
class AdView(context: Context) : FrameLayout(context) {
    var adUnitId: String = ""
    private var adSize: AdSize? = null

    fun setAdSize(size: AdSize) {
        adSize = size
    }

    /**
     * Ignores the request and loads nothing, unlike the SDK.
     */
    fun loadAd(request: AdRequest) {}
}

class AdLoader private constructor(private val listener: NativeAd.OnNativeAdLoadedListener?, private val adListener: AdListener?) {
    fun loadAd(request: AdRequest) {
        AdNetworkStandIn.deliver({ listener?.onNativeAdLoaded(NativeAd(it)) }, { adListener?.onAdFailedToLoad(it) })
    }

    /**
     * Context and ad unit ID are ignored, and nothing is checked.
     */
    class Builder(context: Context, adUnitId: String) {
        private var listener: NativeAd.OnNativeAdLoadedListener? = null
        private var adListener: AdListener? = null

        fun forNativeAd(listener: NativeAd.OnNativeAdLoadedListener) = apply { this.listener = listener }
        fun withAdListener(adListener: AdListener) = apply { this.adListener = adListener }
        fun build() = AdLoader(listener, adListener)
    }
}
