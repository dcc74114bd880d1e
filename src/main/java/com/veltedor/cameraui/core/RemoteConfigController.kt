/*
 * Reads feature switches from Firebase Remote Config and combines them with local configuration to
 * answer payment, banner and page-limit questions. Remote Config is built lazily on first use,
 * with its defaults taken from an XML resource. Callers should run fetchAndActivate so the getters
 * return server values rather than those defaults. The payment checks all go through
 * premiumFeaturesPaymentMethod, which returns an empty string when Google services are missing. In
 * that case every payment check is false.
 */
package com.veltedor.cameraui.core

import android.content.Context

import com.veltedor.cameraui.App
import com.veltedor.cameraui.R
import com.google.android.gms.tasks.Task
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings

class RemoteConfigController(val context: Context) {

    private val appServices by lazy { AppServicesController.instance(context) }

    /**
     * The settings call and the defaults call are both asynchronous and are not awaited. The
     * one-second minimum interval lets nearly every fetchAndActivate reach the server.
     */
    private val remoteConfig: FirebaseRemoteConfig by lazy {
        val instance = FirebaseRemoteConfig.getInstance()
        FirebaseRemoteConfigSettings.Builder().setMinimumFetchIntervalInSeconds(1L).build()
            .let { instance.setConfigSettingsAsync(it) }
        instance.setDefaultsAsync(R.xml.remote_config_default)
        instance
    }

    private val localConfig by lazy { ConfigController.instance(context) }

    // region Remote config

    fun premiumFeaturesPaymentMethod(): String {
        // Without GMS the method returns "", which matches none of the payment constants.
        return if (appServices.isGmsAvailable()) {
            remoteConfig.getString("premium_features_payment_method")
        } else ""
    }

    fun mainScreenButtonUnlockPro(): String = remoteConfig.getString("main_screen_button_unlock_pro")

    fun fetchAndActivate(): Task<Boolean> = remoteConfig.fetchAndActivate()

    // endregion remote config

    // region Local config

    fun paymentSubscription() = premiumFeaturesPaymentMethod()
        .let { it == "subscription" || it == PAYMENT_SUBSCR_ONE_TIME } && localConfig.enabledInApp()

    /**
     * True only for "subscr-one-time". paymentSubscription also accepts that value, so both can be
     * true together.
     */
    fun paymentSubscrOneTime() =
        premiumFeaturesPaymentMethod() == PAYMENT_SUBSCR_ONE_TIME && localConfig.enabledInApp()

    /**
     * For "one-time", paymentOneTime is true while both subscription checks are false.
     */
    fun paymentOneTime() =
        premiumFeaturesPaymentMethod() == PAYMENT_ONE_TIME && localConfig.enabledInApp()

    /**
     * For example, "subscription" plus enabled in-app gives true, and "one-time" plus disabled
     * in-app gives false.
     */
    fun newPaymentAvailable() = paymentSubscription() || paymentOneTime()

    /**
     * Also requires the remote value main_screen_button_unlock_pro to be exactly "1".
     */
    fun unlockProAvailable() =
        newPaymentAvailable() && mainScreenButtonUnlockPro() == "1" && localConfig.enabledInApp()

    // endregion Local config

    // region Banners

    // region Remote config

    private fun remoteBannerFollowUsOnFacebook() =
        remoteConfig.getLong("banner_follow_us_on_facebook") == 1L

    /**
     * Each banner flag counts as on only when the remote long equals 1; any other number is off.
     */
    private fun remoteBannerPhotoToPdfPro() =
        remoteConfig.getLong("banner_photo_to_pdf_pro") == 1L

    private fun remoteBannerPhotoToDoc() =
        remoteConfig.getLong("banner_photo_to_doc") == 1L

    // endregion remote config

    // region Local config

    fun bannerFollowUsOnFacebook() =
        remoteBannerFollowUsOnFacebook() && settingsBannerApp().isEmpty()

    /**
     * When both remote banners are on, only the PhotoToDoc banner shows, so at most one of these
     * two is true.
     */
    fun bannerPhotoToPdfPro() = remoteBannerPhotoToPdfPro() && !remoteBannerPhotoToDoc()

    fun bannerPhotoToDoc() = remoteBannerPhotoToDoc()

    // endregion local config

    // endregion banners

    // region Premium features

    // region Remote config

    fun paidMultiPageMaxPages() = remoteConfig.getLong("paid_multipage_max_pages").toInt()

    // endregion remote config

    fun settingsBannerApp() = remoteConfig.getString("settings_banner_app")

    // endregion premium features

    companion object {

        const val PAYMENT_ONE_TIME = "one-time"

        const val PAYMENT_SUBSCRIPTIONS = "subscription"

        const val PAYMENT_SUBSCR_ONE_TIME = "subscr-one-time"

        // Returns the instance held by App. This throws ClassCastException if the application
        // context is not App.
        fun instance(context: Context) = (context.applicationContext as App).remoteConfigController()

    }
}
