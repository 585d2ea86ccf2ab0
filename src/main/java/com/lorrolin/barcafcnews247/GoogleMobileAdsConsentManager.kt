/*
 * Wraps the User Messaging Platform consent state behind one shared, lazily created instance.
 * gatherConsent first refreshes the consent information, then loads and shows the consent form
 * only when one is required. It reports a single outcome to the listener: a FormError when the
 * refresh fails, otherwise the form step's error or null. The properties read the stored state on
 * each access, so they reflect the last completed refresh. The static canRequestAds lets callers
 * ask before any instance exists.
 */
package com.lorrolin.barcafcnews247

import android.app.Activity
import android.content.Context
import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform

class GoogleMobileAdsConsentManager private constructor(context: Context) {
    private val consentInformation: ConsentInformation
    val isPrivacyOptionsRequired: Boolean
        get() = (consentInformation
            .getPrivacyOptionsRequirementStatus()
                == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED)
    val canRequestAds: Boolean
        get() = consentInformation.canRequestAds()

    init {
        // UserMessagingPlatform.getConsentInformation supplies the consent state object used by
        // all members.
        this.consentInformation = UserMessagingPlatform.getConsentInformation(context)
    }

    fun interface OnConsentGatheringCompleteListener {
        fun consentGatheringComplete(error: FormError?)
    }

    fun gatherConsent(
        activity: Activity, onConsentGatheringCompleteListener: OnConsentGatheringCompleteListener
    ) {
        val params = ConsentRequestParameters.Builder().build()
        consentInformation.requestConsentInfoUpdate(
            activity,
            params,
            {
                // This runs only after a successful refresh. The form step calls back even when no
                // form has to be shown.
                UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                    activity
                ) { loadAndShowError ->
                    onConsentGatheringCompleteListener.consentGatheringComplete(loadAndShowError)
                }
            },
            { requestConsentError ->
                onConsentGatheringCompleteListener.consentGatheringComplete(requestConsentError)
            })
    }

    fun showPrivacyOptionsForm(
        activity: Activity, onConsentFormDismissedListener: ConsentForm.OnConsentFormDismissedListener
    ) {
        UserMessagingPlatform.showPrivacyOptionsForm(activity, onConsentFormDismissedListener)
    }

    companion object {
        /**
         * Volatile plus the second null check inside synchronized ensures only one manager is
         * built even when threads race.
         */
        @Volatile
        private var instance: GoogleMobileAdsConsentManager? = null
        fun getInstance(context: Context): GoogleMobileAdsConsentManager {
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        // The context is used only here, on first creation, and later calls ignore
                        // their argument.
                        instance = GoogleMobileAdsConsentManager(context)
                    }
                }
            }
            return instance!!
        }

        // False until getInstance has created the manager
        fun canRequestAds(): Boolean {
            if (instance == null) return false
            return instance!!.canRequestAds
        }
    }
}
