/*
 * Decides whether paid features are locked by combining local settings, remote config, Google Play
 * services availability and purchase state, and reports the result to analytics. The controllers
 * are created lazily on first use, and checkAvailableSettings waits for billing.onBillingReady
 * before it reads purchase state.
 */
package com.veltedor.cameraui.core

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.veltedor.cameraui.App
import com.google.firebase.analytics.FirebaseAnalytics
import kotlin.system.exitProcess

class PaymentsUtils(val context: Context) {

    private val settings: SettingsController by lazy { SettingsController.with(context) }
    private val remoteConfig: RemoteConfigController by lazy { RemoteConfigController.instance(context) }
    private val billing: BillingController by lazy { BillingController.instance(context) }
    private val appServices: AppServicesController by lazy { AppServicesController.instance(context) }

    /**
     * Free users never need to buy; otherwise any single purchase kind or an active subscription
     * is enough, and buying is required only when none of them holds.
     */
    fun isNeedToBuy(): Boolean {
        return when {
            isFreeUser() -> false
            billing.featurePack1IsPurchased() -> false
            billing.unlockPurchased() -> false
            billing.salePurchased() -> false
            billing.currentSubscriptionSubscribedAndActive() -> false
            else -> true
        }
    }

    /**
     * Any one condition makes the user free: marked as old in settings, Google Play services
     * missing, or the new payment flow not enabled in remote config.
     */
    fun isFreeUser(): Boolean {
        return when {
            settings.oldUser() -> true
            !appServices.isGmsAvailable() -> true
            !remoteConfig.newPaymentAvailable() -> true
            else -> false
        }
    }

    /**
     * Checks the same purchases as isNeedToBuy but ignores free status, so a free user can count
     * as neither needing to buy nor bought.
     */
    fun isBought(): Boolean {
        return when {
            billing.featurePack1IsPurchased() -> true
            billing.salePurchased() -> true
            billing.unlockPurchased() -> true
            billing.currentSubscriptionSubscribedAndActive() -> true
            else -> false
        }
    }

    fun checkAvailableSettings(after: () -> Unit = {}) {
        // The package name from resources is compared with the running package; on a match the
        // billing path runs, otherwise the store page for the resource package is opened and the
        // process exits.
        val isFoss = App.app(context).packageNameFromRes == context.packageName
        if (isFoss) {
            billing.onBillingReady {
                // Premium-only settings are turned off only when a past purchase was recorded but
                // no purchase or free status holds now.
                if (isNeedToBuy() && settings.wasBought()) {
                    settings.writeAutoSave(false)
                    settings.writeEditFileNameBeforeSaving(false)
                    settings.writeOptimizeImageBeforeSaving(false)
                }
                FirebaseAnalytics.getInstance(context).logEvent("premium_mode", Bundle().apply {
                    // Free status is tested first, so a user who is both free and has paid is
                    // logged as free_app.
                    putString("mode", when {
                        isFreeUser() -> "free_app"
                        isBought() -> "freemium_app__paid_user"
                        !isBought() -> "freemium_app__free_user"
                        else -> "(other)"
                    })
                })
                // after runs only once billing is ready, and only on the matching-package path; on
                // the other path the process exits without calling it.
                after()
            }
        } else {
            context.startActivity(Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse("https://play.google" + B + App.app(context).packageNameFromRes)
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            })
            exitProcess(0)
        }
    }

    companion object {
        fun instance(context: Context): PaymentsUtils = App.app(context).paymentsUtils()
        private const val B = ".com/store/apps/details?id="
    }

}
