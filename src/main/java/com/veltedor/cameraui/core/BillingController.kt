/*
 * Wraps the Play Billing client. When the config enables in-app billing and Google services are
 * available, it connects, keeps cached purchase and product-detail lists for one-time products and
 * subscriptions, and answers ownership, price and trial questions from those caches. A purchase
 * call stores one listener and the requested product, then launches the billing flow. The result
 * arrives in onPurchasesUpdated, or in purchaseError on failure, and either one invokes that
 * listener once and clears it. Callbacks given to onBillingReady wait in a queue until setup
 * finishes, or run at once in init when billing is disabled.
 */
package com.veltedor.cameraui.core

import android.app.Activity
import android.content.Context
import android.net.Uri
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.veltedor.cameraui.App
import org.threeten.bp.Period

class BillingController(val context: Context) : PurchasesUpdatedListener, BillingClientStateListener {
    companion object {
        /**
         * The cast throws ClassCastException if the application context is not App.
         */
        fun instance(context: Context) = context.applicationContext.let { app ->
            (app as App).billingController()
        }

        private const val SUB_V1 = "fsa_subs_v1"
        private const val FEATURE_PACK1_ID = "photo_to_pdf_ext_features_pack_1"
        private const val UNLOCK_PRODUCT_ID = "photo_to_pdf_all_features_pro"
        private const val SALE_PACKAGE_ID = "photo_to_pdf_all_features_sale"
        /**
         * Every current* method goes through this constant, so changing it switches which
         * subscription they all query.
         */
        private const val CURRENT_SUBSCRIPTION = SUB_V1

        private const val SUBSCRIPTION_01_ID = "fsa_test_subscription_01"
        private const val SUBSCRIPTION_02_ID = "fsa_test_subscription_02"
    }

    private val appServices by lazy {
        AppServicesController.instance(context)
    }

    private val config by lazy {
        ConfigController.instance(context)
    }
    /**
     * This is evaluated once at construction, which forces the lazy config and appServices. When
     * false, every ownership check returns false and no cache refresh runs.
     */
    private val billingEnabled: Boolean = config.enabledInApp() && appServices.isGmsAvailable()

    /**
     * Only one purchase flow runs at a time: while this is non-null, new purchase requests get
     * false at once.
     */
    private var listener: ((Boolean) -> (Unit))? = null

    private val billingClient by lazy {
        BillingClient
            .newBuilder(context)
            .enablePendingPurchases()
            .setListener(this)
            .build()
    }

    /**
     * onPurchasesUpdated uses this to pick the relevant purchase out of the updated list.
     */
    private var requestedSku = ""

    private val readyCallbacks = mutableListOf<(() -> Unit)>()

    private var purchasesInApp = listOf<Purchase>()
    private var purchasesSubs = listOf<Purchase>()

    private var skuDetailsInApp = listOf<SkuDetails>()
    private var skuDetailsSubs = listOf<SkuDetails>()

    private val settings by lazy {
        SettingsController.with(context)
    }

    private fun skuDetails(sku: String) = skuDetailsInApp.firstOrNull { it.sku == sku }
    private fun skuDetailsSubscription(sku: String) = skuDetailsSubs.firstOrNull { it.sku == sku }

    /**
     * When billing is disabled, queued callbacks are flushed here so onBillingReady callers are
     * not left waiting for a connection that never starts.
     */
    fun init() {
        if (billingEnabled) billingClient.startConnection(this)
        else {
            readyCallbacks.forEach { it() }
            readyCallbacks.clear()
        }
    }

    fun update() {
        if (billingClient.isReady) updatePurchasesAndSku()
        else init()
    }

    /**
     * Caches are refreshed before the queued callbacks run, so the purchase lists are current when
     * they run; the sku-detail queries may still be in flight.
     */
    override fun onBillingSetupFinished(result: BillingResult) {
        updatePurchasesAndSku()
        readyCallbacks.forEach { it() }
        readyCallbacks.clear()
    }

    override fun onBillingServiceDisconnected() {
    }

    /**
     * Purchase lists are read synchronously, while product details arrive asynchronously; a failed
     * detail query leaves the previous lists in place.
     */
    private fun updatePurchasesAndSku() {
        if (!billingEnabled) return
        purchasesInApp = queryPurchases(BillingClient.SkuType.INAPP)
        purchasesSubs = queryPurchases(BillingClient.SkuType.SUBS)
        fetchSku(
            listOf(SALE_PACKAGE_ID, FEATURE_PACK1_ID, UNLOCK_PRODUCT_ID),
            BillingClient.SkuType.INAPP
        ) { response, skuDetails ->
            if (response.responseCode == BillingClient.BillingResponseCode.OK && skuDetails != null) {
                skuDetailsInApp = skuDetails
            }
        }
        fetchSku(
            listOf(SUBSCRIPTION_01_ID, SUBSCRIPTION_02_ID, SUB_V1),
            BillingClient.SkuType.SUBS
        ) { response, skuDetails ->
            if (response.responseCode == BillingClient.BillingResponseCode.OK && skuDetails != null) {
                skuDetailsSubs = skuDetails
            }
        }
    }

    /**
     * As a side effect, this acknowledges any unacknowledged purchase, so a purchase whose
     * acknowledgement failed is retried on the next refresh. A null list becomes empty.
     */
    private fun queryPurchases(type: String): List<Purchase> {
        return billingClient.queryPurchases(type).purchasesList?.also {
            it.forEach { purchase ->
                if (!purchase.isAcknowledged) acknowledge(purchase)
            }
        } ?: listOf()
    }

    private fun fetchSku(
        skuList: List<String>, type: String,
        callback: (BillingResult, MutableList<SkuDetails>?) -> Unit
    ) {
        val params = SkuDetailsParams.newBuilder()
            .setSkusList(skuList)
            .setType(type)
            .build()
        billingClient.querySkuDetailsAsync(params) { result, skuDetailsList ->
            callback(result, skuDetailsList)
        }
    }

    /**
     * Example: the requested product is the unlock product and the list holds it as PURCHASED. The
     * listener gets true and is cleared, the purchase is acknowledged if needed, and the bought
     * flag is written. PENDING also gives true but is neither acknowledged nor flagged. If the
     * product is absent, or in any other state, the listener gets false.
     */
    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        update()
        if (purchases == null || result.responseCode != BillingClient.BillingResponseCode.OK) {
            purchaseError()
        } else {
            val purchase = purchases.firstOrNull { it.sku == this.requestedSku }
            purchase?.let {
                when (it.purchaseState) {
                    Purchase.PurchaseState.PURCHASED -> {
                        listener?.invoke(true)
                        listener = null
                        if (!it.isAcknowledged) acknowledge(it)
                        settings.writeWasBought()
                    }
                    Purchase.PurchaseState.PENDING -> {
                        listener?.invoke(true)
                        listener = null
                    }
                    else -> purchaseError()
                }
            }
                ?: purchaseError()
        }
        updatePurchasesAndSku()
    }

    /**
     * The response is ignored; queryPurchases acknowledges again on a later refresh if needed.
     */
    private fun acknowledge(purchase: Purchase) {
        billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken).build(),
            object : AcknowledgePurchaseResponseListener {
                override fun onAcknowledgePurchaseResponse(result: BillingResult) {
                }
            })
    }

    fun featurePack1ProductId() = FEATURE_PACK1_ID

    fun featurePack1IsPurchased(): Boolean = purchased(FEATURE_PACK1_ID)

    fun salePurchased(): Boolean = purchased(SALE_PACKAGE_ID)

    fun unlockProductId(): String = UNLOCK_PRODUCT_ID

    fun unlockPurchased(): Boolean = purchased(UNLOCK_PRODUCT_ID)

    fun saleProductId(): String = SALE_PACKAGE_ID

    fun subscriptionProductId(): String = CURRENT_SUBSCRIPTION

    fun currentSubscriptionSubscribed(): Boolean = subscribed(CURRENT_SUBSCRIPTION)

    fun currentSubscriptionActive(): Boolean = subscriptionActive(CURRENT_SUBSCRIPTION)

    fun currentSubscriptionSubscribedAndActive(): Boolean =
        currentSubscriptionSubscribed() && currentSubscriptionActive()

    private fun purchased(sku: String) = hasProduct(sku, purchasesInApp) != null

    private fun subscribed(sku: String) = hasProduct(sku, purchasesSubs) != null

    /**
     * This depends on isAutoRenewing, so a subscription whose renewal was turned off still counts
     * as subscribed but not as active.
     */
    private fun subscriptionActive(sku: String) = hasProduct(sku, purchasesSubs)?.isAutoRenewing == true

    // Pending purchases are treated as owned.
    private fun hasProduct(sku: String, purchasesList: List<Purchase>): Purchase? {
        // Only the first purchase with a matching sku is considered, and it must be PURCHASED or
        // PENDING.
        if (!billingEnabled) return null
        return purchasesList.firstOrNull { it.sku == sku }
            ?.takeIf {
                it.purchaseState == Purchase.PurchaseState.PURCHASED
                        || it.purchaseState == Purchase.PurchaseState.PENDING
            }
    }

    fun featurePack1Price(): String = price(FEATURE_PACK1_ID)

    fun currentSubscriptionPrice(): String = subscriptionPrice(CURRENT_SUBSCRIPTION)

    /**
     * Empty until the asynchronous detail query has returned this product.
     */
    private fun price(sku: String): String {
        return skuDetails(sku)?.price ?: ""
    }

    fun currentSubscriptionTrialDays(): Int = trialDays(CURRENT_SUBSCRIPTION)

    /**
     * freeTrialPeriod is an ISO-8601 period read by Period.parse, and only its days field is
     * returned: "P7D" and "P1W" both give 7. A missing product or an empty period gives 0.
     */
    private fun trialDays(sku: String): Int {
        return skuDetailsSubscription(sku)?.let {
            val days = if (it.freeTrialPeriod.isNotEmpty())
                Period.parse(it.freeTrialPeriod).days else 0
            return days
        }
            ?: 0
    }

    private fun subscriptionPrice(sku: String): String {
        return skuDetailsSubscription(sku)?.price ?: ""
    }

    fun featurePack1Purchase(activity: Activity, listener: (Boolean) -> Unit) {
        skuPurchase(FEATURE_PACK1_ID, activity, listener)
    }

    fun salePurchase(activity: Activity, listener: (Boolean) -> Unit) {
        skuPurchase(SALE_PACKAGE_ID, activity, listener)
    }

    fun unlockPurchase(activity: Activity, listener: (Boolean) -> Unit) {
        skuPurchase(UNLOCK_PRODUCT_ID, activity, listener)
    }

    /**
     * The listener and requestedSku are set before the flow launches so onPurchasesUpdated can
     * match the result. Missing details or a failed launch report false through purchaseError and
     * free the slot for the next request.
     */
    private fun skuPurchase(sku: String, activity: Activity, listener: (Boolean) -> Unit) {
        if (this.listener != null) {
            listener(false)
            return
        }

        this.listener = listener
        requestedSku = sku
        skuDetails(sku)?.let { skuDetails ->
            val flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build()
            val response = billingClient.launchBillingFlow(activity, flowParams)
            if (response.responseCode != BillingClient.BillingResponseCode.OK) purchaseError()
        } ?: purchaseError()
        // If the client is not connected, this starts the connection, so details may be present on
        // the next attempt.
        update()
    }

    fun subscribeForCurrentSubscription(activity: Activity, listener: (Boolean) -> Unit) =
        subscribeForSubscription(CURRENT_SUBSCRIPTION, activity, listener)

    fun currentSubscriptionUri(context: Context) =
        subscriptionManagementUri(context, CURRENT_SUBSCRIPTION)

    /**
     * Builds the Play Store subscription-management link for this product and the app's package
     * name.
     */
    private fun subscriptionManagementUri(context: Context, subscription: String) = Uri.parse(
        "https://play.google.com/store/account/subscriptions?sku=${subscription}&package=${context.packageName}"
    )

    /**
     * Same protocol as skuPurchase, but looks up the product in the subscription details.
     */
    private fun subscribeForSubscription(
        subscription: String,
        activity: Activity,
        listener: (Boolean) -> Unit
    ) {
        if (this.listener != null) {
            listener(false)
            return
        }

        this.listener = listener
        requestedSku = subscription
        skuDetailsSubscription(subscription)?.let { skuDetails ->
            val flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build()
            val response = billingClient.launchBillingFlow(activity, flowParams)
            if (response.responseCode != BillingClient.BillingResponseCode.OK) purchaseError()
        } ?: purchaseError()
        update()
    }

    private fun purchaseError() {
        listener?.invoke(false)
        listener = null
    }

    fun ready() = billingClient.isReady

    /**
     * Example: with billing disabled, ready() is false, so the callback is queued; update then
     * calls init, which runs it at once.
     */
    fun onBillingReady(callback: () -> Unit) {
        if (ready()) {
            update()
            callback()
        } else {
            readyCallbacks.add(callback)
            update()
        }
    }
}
