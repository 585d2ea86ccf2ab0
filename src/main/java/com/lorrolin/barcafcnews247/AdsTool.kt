package com.lorrolin.barcafcnews247

import android.app.Activity
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView

/**
 * The app's wrapper around the ad network: one interstitial kept loaded, the native ad of the news
 * list and banners. The settings in the companion come from the server (MhHome.loadCustomApp).
 */
class AdsTool {
    interface BlockAdsInterstitial {
        fun goiLai(daHienTs: Boolean)
    }

    // Set when the screen that owns this tool is destroyed; no callback reaches it afterwards.
    var isDestroyed = false

    private var interstitialAd: InterstitialAd? = null
    private var saveActivity: Activity? = null
    private var saveUnitFull = ""
    private var nativeAd: NativeAd? = null
    private var nativeAdView: NativeAdView? = null
    // Interstitial requests so far through this tool.
    private var demFull = 0

    fun loadAdsInterstitial(activity: Activity, unitId: String) {
        saveActivity = activity
        saveUnitFull = unitId
        if (!showAds || !showFull) return
        InterstitialAd.load(activity, unitId, AdRequest.Builder().build(), object : InterstitialAdLoadCallback() {
            override fun onAdLoaded(ad: InterstitialAd) {
                interstitialAd = ad
            }

            override fun onAdFailedToLoad(error: LoadAdError) {
                Log.v("tvddd", "Interstitial: " + error.message)
                interstitialAd = null
            }
        })
    }

    /**
     * An interstitial may show at most on every countFull-th request; the first request counts
     * only when firstFull is set. The block is always called: true after a shown ad is closed,
     * false at once when none is shown.
     */
    fun showAdsInterstitial(block: BlockAdsInterstitial) {
        demFull++
        val ad = interstitialAd
        val activity = saveActivity
        if (!showAds || !showFull || ad == null || activity == null || !denLuotFull()) {
            block.goiLai(false)
            return
        }
        interstitialAd = null
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                loadAdsInterstitial(activity, saveUnitFull)
                if (!isDestroyed) block.goiLai(true)
            }

            override fun onAdFailedToShowFullScreenContent(error: AdError) {
                if (!isDestroyed) block.goiLai(false)
            }
        }
        ad.show(activity)
    }

    private fun denLuotFull(): Boolean {
        if (demFull == 1 && !firstFull) return false
        val soLan = if (firstFull) demFull - 1 else demFull
        return soLan % maxOf(countFull, 1) == 0
    }

    // Loads a native ad and shows it in view (row 2 of the news list), then calls the block.
    fun taiQcGoc(activity: Activity, view: RelativeLayout, unitId: String, block: BlockAdsInterstitial) {
        if (!showAds || !showGoc) return
        AdLoader.Builder(activity, unitId)
            .forNativeAd { ad ->
                if (isDestroyed || activity.isDestroyed) {
                    ad.destroy()
                    return@forNativeAd
                }
                nativeAd?.destroy()
                nativeAd = ad
                val adView = activity.layoutInflater.inflate(R.layout.ad_unified, null) as NativeAdView
                ganQcGoc(ad, adView)
                nativeAdView = adView
                changeViewAdsNative(view)
                block.goiLai(true)
            }
            .withAdListener(object : AdListener() {
                override fun onAdFailedToLoad(error: LoadAdError) {
                    Log.v("tvddd", "Native: " + error.message)
                }
            })
            .build()
            .loadAd(AdRequest.Builder().build())
    }

    // Moves the loaded native ad into view, e.g. when the list rebinds row 2 to another row view.
    fun changeViewAdsNative(view: RelativeLayout) {
        val adView = nativeAdView ?: return
        (adView.parent as? ViewGroup)?.removeView(adView)
        view.removeAllViews()
        view.addView(adView)
        view.visibility = View.VISIBLE
    }

    fun loadAdsBanner(activity: Activity, container: RelativeLayout, unitId: String) {
        if (!showAds || !showBanner) return
        val adView = AdView(activity)
        adView.setAdSize(AdSize.BANNER)
        adView.adUnitId = unitId
        container.removeAllViews()
        container.addView(adView)
        adView.loadAd(AdRequest.Builder().build())
    }

    private fun ganQcGoc(ad: NativeAd, adView: NativeAdView) {
        adView.headlineView = adView.findViewById(R.id.ad_headline)
        adView.bodyView = adView.findViewById(R.id.ad_body)
        adView.callToActionView = adView.findViewById(R.id.ad_call_to_action)
        adView.iconView = adView.findViewById(R.id.ad_app_icon)
        adView.advertiserView = adView.findViewById(R.id.ad_advertiser)
        adView.priceView = adView.findViewById(R.id.ad_price)
        adView.starRatingView = adView.findViewById(R.id.ad_stars)
        adView.storeView = adView.findViewById(R.id.ad_store)

        ganChu(adView.headlineView, ad.headline)
        ganChu(adView.bodyView, ad.body)
        ganChu(adView.callToActionView, ad.callToAction)
        ganChu(adView.advertiserView, ad.advertiser)
        ganChu(adView.priceView, ad.price)
        ganChu(adView.storeView, ad.store)

        val icon = ad.icon?.drawable
        adView.iconView!!.visibility = if (icon == null) View.GONE else View.VISIBLE
        if (icon != null) (adView.iconView as ImageView).setImageDrawable(icon)

        val stars = ad.starRating
        adView.starRatingView!!.visibility = if (stars == null) View.GONE else View.VISIBLE
        if (stars != null) (adView.starRatingView as RatingBar).rating = stars.toFloat()

        adView.setNativeAd(ad)
    }

    private fun ganChu(view: View?, text: String?) {
        if (view == null) return
        view.visibility = if (text == null) View.GONE else View.VISIBLE
        (view as TextView).text = text ?: ""
    }

    companion object {
        var showAds = true
        var firstFull = false
        var showBanner = true
        var randomFull = 0
        var showFull = true
        var showGoc = true
        var soLanMoApp = 0
        var countFull = 1
        var countGoc = 1
    }
}
