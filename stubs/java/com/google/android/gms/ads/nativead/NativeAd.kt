// Stand-in for the Google Mobile Ads SDK's native ads (see gms/ads/Ads.kt): a filled ad carries
// the stand-in's fill text as headline and body; it has no icon, price, rating or store.
package com.google.android.gms.ads.nativead

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

class NativeAd internal constructor(text: String) {
    val headline: String? = text
    val body: String? = text
    val callToAction: String? = "Open"
    val icon: Image? = null
    val advertiser: String? = null
    val price: String? = null
    val starRating: Double? = null
    val store: String? = null

    fun destroy() {}

    fun interface OnNativeAdLoadedListener {
        fun onNativeAdLoaded(ad: NativeAd)
    }

    abstract class Image {
        abstract val drawable: Drawable?
    }
}

class NativeAdView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    var headlineView: View? = null
    var bodyView: View? = null
    var callToActionView: View? = null
    var iconView: View? = null
    var priceView: View? = null
    var starRatingView: View? = null
    var storeView: View? = null
    var advertiserView: View? = null
    private var nativeAd: NativeAd? = null

    fun setNativeAd(ad: NativeAd) {
        nativeAd = ad
    }
}
