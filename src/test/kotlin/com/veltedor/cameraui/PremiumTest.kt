/*
 * Robolectric tests of the premium features, with Google Play services reported available. Each
 * case picks the payment method through remote config, fills the shared BillingStore with
 * purchases and product details, and then drives the settings or camera screen or queries
 * BillingController, PaymentsUtils and RemoteConfigController. Cases call update() after editing
 * the store so the controller reads it again. Purchase flows started from the screens end
 * cancelled by the store, so a paid state only comes from purchases put in the store or handed to
 * the listener.
 */
package com.veltedor.cameraui

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.View
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.afollestad.materialdialogs.WhichButton.NEGATIVE
import com.afollestad.materialdialogs.WhichButton.POSITIVE
import com.android.billingclient.api.BillingClient.BillingResponseCode.OK
import com.android.billingclient.api.BillingClient.SkuType.INAPP
import com.android.billingclient.api.BillingClient.SkuType.SUBS
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.BillingStore
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.Purchase.PurchaseState.PENDING
import com.android.billingclient.api.SkuDetails
import com.google.android.material.switchmaterial.SwitchMaterial
import com.veltedor.cameraui.core.BillingController
import com.veltedor.cameraui.core.PaymentsUtils
import com.veltedor.cameraui.core.RemoteConfigController
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/**
 * Product ids; each of the first three in-app ones on its own makes the user count as bought in
 * paymentsUtilsRules, and SUB is the subscription.
 */
private const val PACK = "photo_to_pdf_ext_features_pack_1"
private const val UNLOCK = "photo_to_pdf_all_features_pro"
private const val SALE = "photo_to_pdf_all_features_sale"
private const val SUB = "fsa_subs_v1"
/**
 * Remote config key whose values "subscription", "one-time" and "subscr-one-time" pick the payment
 * method; paymentMethodRules shows another spelling picks none.
 */
private const val METHOD = "premium_features_payment_method"

/**
 * GmsAvailable is needed here: without Play services no payment method counts and every user is
 * free, as SettingsRulesTest checks.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GmsAvailable::class, JpegCamera::class])
class PremiumTest {
    private val billing get() = BillingController.instance(testApp)
    private val payments get() = PaymentsUtils.instance(testApp)

    @After
    fun clearStore() {
        // BillingStore is one object for the whole process, so anything left in it would carry
        // into the next test.
        BillingStore.purchases.clear()
        BillingStore.skuDetails.clear()
    }

    /**
     * Replaces that type's list, so give() with no sku empties it; the purchases renew, so a given
     * subscription counts as active, and update() makes the controller read the store again.
     */
    private fun give(vararg skus: String, type: String = INAPP) {
        BillingStore.purchases[type] = skus.map { Purchase(it, "token-$it", isAutoRenewing = true) }
        billing.update()
    }

    @Test
    fun premiumSwitchShowsTheDialogOfThePaymentMethodAndEndsUnpaid() {
        // The "P3D" trial and "$2" price of the subscription give the three days and the price in
        // the expected subscription text below.
        BillingStore.skuDetails[SUBS] = listOf(SkuDetails(SUB, "$2", "P3D"))
        BillingStore.skuDetails[INAPP] = listOf(SkuDetails(PACK, "$5"), SkuDetails(SALE, "$3"))
        val subscription = "Try premium features free for 3 days.\n\nThen $2. Cancel at any time in Google Play."
        // Each case is the method, the buttons pressed in order, and the dialog messages expected;
        // with "subscr-one-time", declining the subscription offer brings up the sale one-time
        // offer, which is then accepted.
        for ((method, answers, texts) in listOf(
            Triple("subscription", listOf(POSITIVE), listOf(subscription)),
            Triple("one-time", listOf(POSITIVE), listOf(testApp.getString(R.string.opt__premium_features__one_time_payment__text))),
            Triple("subscr-one-time", listOf(NEGATIVE, POSITIVE), listOf(subscription, testApp.getString(R.string.opt__premium_features__sale_one_time__text))),
        )) {
            setRemoteConfig(METHOD to method)
            val s = settingsScreen()
            val switch = s.findViewById<SwitchMaterial>(R.id.switchEditFileName)
            switch.performClick()
            assertEquals(method, texts, answers.map { answerDialog(it) })
            // Accepting starts the store flow, which ends cancelled, so the switch stays off and
            // the setting unsaved.
            assertFalse(method, switch.isChecked || appSettings.editFilenameBeforeSaving())
        }
    }

    @Test
    fun unlockButtonsStartTheUnlockPurchaseWhichEndsUnpaid() {
        setRemoteConfig(METHOD to "one-time", "main_screen_button_unlock_pro" to "1")
        BillingStore.skuDetails[INAPP] = listOf(SkuDetails(UNLOCK, "$9"))
        val camera = cameraScreen().get()
        for (unlock in listOf(camera.findViewById(R.id.tvUnlockPro), settingsScreen().findViewById<View>(R.id.unlockButton))) {
            assertTrue(unlock.isShown)
            unlock.performClick()
            assertTrue(unlock.isShown && !payments.isBought())
            // A purchase of UNLOCK delivered to the listener is what marks the app bought.
            billing.onPurchasesUpdated(BillingResult(OK), mutableListOf(Purchase(UNLOCK, "t")))
            assertTrue(appSettings.wasBought())
            testApp.getSharedPreferences("settings", 0).edit().clear().commit()
        }
    }

    @Test
    fun givenPurchaseTurnsTheSwitchOnWithoutDialogWithGoldCrownAndNoUnlock() {
        setRemoteConfig(METHOD to "subscription", "main_screen_button_unlock_pro" to "1")
        give(PACK)
        val s = settingsScreen()
        s.findViewById<View>(R.id.switchOptimizeImage).performClick()
        // No dialog at all in this test: owning the pack turns the switch on directly.
        assertNull(ShadowDialog.getLatestDialog())
        assertTrue(s.findViewById<SwitchMaterial>(R.id.switchOptimizeImage).isChecked)
        val gold = PorterDuffColorFilter(ContextCompat.getColor(s, R.color.gold), PorterDuff.Mode.SRC_ATOP)
        assertEquals(gold, s.findViewById<ImageView>(R.id.crown).colorFilter)
        assertFalse(s.findViewById<View>(R.id.unlockButton).isShown)
        assertFalse(cameraScreen().get().findViewById<View>(R.id.tvUnlockPro).isShown)
    }

    @Test
    fun lapsedPurchaseSwitchesPremiumSettingsOffOnTheNextResume() {
        setRemoteConfig(METHOD to "one-time")
        give(PACK)
        // The bought state, a chosen folder and auto-save make all three switches start on;
        // save-to is already on from the settings, so only the other two are clicked.
        appSettings.writeWasBought()
        appSettings.writeSelectedUri(FolderProvider.install().toString())
        appSettings.writeAutoSave(true)
        val screen = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        val ids = listOf(R.id.switchSaveTo, R.id.switchEditFileName, R.id.switchOptimizeImage)
        ids.drop(1).forEach { screen.get().findViewById<View>(it).performClick() }
        assertTrue(ids.all { screen.get().findViewById<SwitchMaterial>(it).isChecked })
        // Removing the purchases and resuming makes the screen check billing again and switch off
        // every premium setting, auto-save included.
        BillingStore.purchases.clear()
        screen.pause().resume()
        assertFalse(ids.any { screen.get().findViewById<SwitchMaterial>(it).isChecked })
        with(appSettings) { assertFalse(autoSave() || editFilenameBeforeSaving() || optimizeMessageBeforeSaving()) }
    }

    @Test
    fun inactiveSubscriptionOffersItsManagementPage() {
        setRemoteConfig(METHOD to "subscription")
        BillingStore.purchases[SUBS] = listOf(Purchase(SUB, "t", isAutoRenewing = false))
        val s = settingsScreen()
        s.findViewById<View>(R.id.switchEditFileName).performClick()
        // The first dialog is the subscription offer; accepting it leads to the subscription error
        // dialog, whose accept opens Play's subscription page for this sku and package.
        answerDialog(POSITIVE)
        assertEquals(s.getString(R.string.error__subscription), answerDialog(POSITIVE))
        assertEquals("https://play.google.com/store/account/subscriptions?sku=$SUB&package=${s.packageName}",
            shadowOf(s).nextStartedActivity.dataString)
        assertFalse(appSettings.editFilenameBeforeSaving())
    }

    @Test
    fun paymentMethodRules() {
        val rc = RemoteConfigController.instance(testApp)
        fun flags() = listOf(rc.paymentSubscription(), rc.paymentSubscrOneTime(), rc.paymentOneTime(), rc.unlockProAvailable())
        // Worked cases: "subscr-one-time" turns on both subscription flags, "true" does not enable
        // the unlock button, and "One-time" matches no method, which keeps the unlock button off
        // despite its "1".
        for ((config, expected) in listOf(
            listOf("subscription", "1") to listOf(true, false, false, true),
            listOf("subscr-one-time", "true") to listOf(true, true, false, false),
            listOf("one-time", "1") to listOf(false, false, true, true),
            listOf("One-time", "1") to listOf(false, false, false, false),
        )) {
            setRemoteConfig(METHOD to config[0], "main_screen_button_unlock_pro" to config[1])
            assertEquals(config.toString(), expected, flags())
        }
    }

    @Test
    fun paymentsUtilsRules() {
        setRemoteConfig(METHOD to "one-time")
        fun state() = listOf(payments.isFreeUser(), payments.isNeedToBuy(), payments.isBought())
        // One-time method and nothing owned: a paying user who still needs to buy.
        assertEquals(listOf(false, true, false), state())
        for (sku in listOf(PACK, UNLOCK, SALE)) {
            give(sku)
            assertEquals(sku, listOf(false, false, true), state())
        }
        // give() empties the in-app purchases, so only the renewing subscription makes the user
        // bought.
        give()
        give(SUB, type = SUBS)
        assertEquals(listOf(false, false, true), state())
        // The same subscription, not renewing, puts the user back to needing to buy.
        BillingStore.purchases[SUBS] = listOf(Purchase(SUB, "t", isAutoRenewing = false))
        billing.update()
        assertEquals(listOf(false, true, false), state())
        give(PACK)
        // A first version of 0.9 makes an old user, who counts as free and needs nothing, while
        // the pack still reads as bought.
        shadowOf(testApp.packageManager).getInternalMutablePackageInfo(testApp.packageName).versionName = "0.9"
        appSettings.update()
        assertEquals(listOf(true, false, true), state())
    }

    @Test
    fun purchaseStatesPendingPurchasesAndTrialDays() {
        setRemoteConfig(METHOD to "one-time")
        // Purchased and pending both count as owning the pack, a state of 0 does not; each
        // purchase, whatever its state, ends acknowledged after update().
        for ((state, owned) in listOf(Purchase.PurchaseState.PURCHASED to true, PENDING to true, 0 to false)) {
            val purchase = Purchase(PACK, "t", state).also { BillingStore.purchases[INAPP] = listOf(it) }
            billing.update()
            assertEquals("state $state", owned, billing.featurePack1IsPurchased())
            assertTrue(purchase.isAcknowledged)
        }
        // Trial periods become days: P3D is 3, P1W is 7, and no period is 0.
        for ((period, days) in listOf("P3D" to 3, "P1W" to 7, "" to 0)) {
            BillingStore.skuDetails[SUBS] = listOf(SkuDetails(SUB, "$1", period))
            billing.update()
            assertEquals(period, days, billing.currentSubscriptionTrialDays())
        }
    }

    @Test
    fun storeAnswersAndASecondPurchaseWhileOneIsRunning() {
        val s = settingsScreen()
        val answers = mutableListOf<Boolean>()
        // The unlock purchase's callback starts a sale purchase; exactly one answer, false,
        // reaches the inner callback.
        billing.unlockPurchase(s) { billing.salePurchase(s) { answers += it } }
        assertEquals(listOf(false), answers)
        // Only a completed UNLOCK purchase marks the app bought; a SALE purchase or a pending
        // UNLOCK one delivered after these flows does not.
        for ((purchase, bought) in listOf(Purchase(SALE, "t") to false, Purchase(UNLOCK, "t", PENDING) to false, Purchase(UNLOCK, "t") to true)) {
            billing.onPurchasesUpdated(BillingResult(OK), mutableListOf(purchase))
            assertEquals(purchase.sku, bought, appSettings.wasBought())
        }
    }
}
