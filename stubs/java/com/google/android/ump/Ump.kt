// Stand-in for Google's User Messaging Platform (com.google.android.ump), which no registry here
// serves: only what the app calls. The consent update succeeds, no form is needed, ads may be
// requested after the update, privacy options are required, and the privacy options form is a
// plain dialog whose closing reports no error.
package com.google.android.ump

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.os.Handler
import android.os.Looper

class FormError(private val errorCode: Int, private val message: String) {
    fun getErrorCode(): Int = errorCode
    fun getMessage(): String = message
}

class ConsentRequestParameters private constructor() {
    class Builder {
        fun build() = ConsentRequestParameters()
    }
}

class ConsentForm private constructor() {
    fun interface OnConsentFormDismissedListener {
        fun onConsentFormDismissed(error: FormError?)
    }
}

interface ConsentInformation {
    enum class PrivacyOptionsRequirementStatus { REQUIRED, UNKNOWN }

    fun interface OnConsentInfoUpdateSuccessListener {
        fun onConsentInfoUpdateSuccess()
    }

    fun interface OnConsentInfoUpdateFailureListener {
        fun onConsentInfoUpdateFailure(error: FormError)
    }

    fun requestConsentInfoUpdate(
        activity: Activity, params: ConsentRequestParameters,
        onSuccess: OnConsentInfoUpdateSuccessListener, onFailure: OnConsentInfoUpdateFailureListener
    )

    fun canRequestAds(): Boolean
    fun getPrivacyOptionsRequirementStatus(): PrivacyOptionsRequirementStatus
}

object UserMessagingPlatform {
    private var updated = false

    private val consentInformation = object : ConsentInformation {
        override fun requestConsentInfoUpdate(
            activity: Activity, params: ConsentRequestParameters,
            onSuccess: ConsentInformation.OnConsentInfoUpdateSuccessListener,
            onFailure: ConsentInformation.OnConsentInfoUpdateFailureListener
        ) {
            Handler(Looper.getMainLooper()).post {
                updated = true
                onSuccess.onConsentInfoUpdateSuccess()
            }
        }

        override fun canRequestAds() = updated

        override fun getPrivacyOptionsRequirementStatus() =
            if (updated) ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED
            else ConsentInformation.PrivacyOptionsRequirementStatus.UNKNOWN
    }

    @JvmStatic
    fun getConsentInformation(context: Context): ConsentInformation = consentInformation

    @JvmStatic
    fun loadAndShowConsentFormIfRequired(activity: Activity, listener: ConsentForm.OnConsentFormDismissedListener) {
        Handler(Looper.getMainLooper()).post { listener.onConsentFormDismissed(null) }
    }

    @JvmStatic
    fun showPrivacyOptionsForm(activity: Activity, listener: ConsentForm.OnConsentFormDismissedListener) {
        AlertDialog.Builder(activity)
            .setTitle("Privacy options")
            .setMessage("Consent for personalised ads can be changed here.")
            .setPositiveButton(android.R.string.ok, null)
            .setOnDismissListener { listener.onConsentFormDismissed(null) }
            .show()
    }
}
