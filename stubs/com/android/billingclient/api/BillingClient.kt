// Stand-in for the Play billing client: a plain store stand-in written for this project, not the library's code.
// It connects at once, holds nothing but what a test puts in BillingStore, and every purchase flow ends unpaid.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context

/** The store's contents, keyed by BillingClient.SkuType. Empty; only tests fill it. */
object BillingStore {
    val purchases = mutableMapOf<String, List<Purchase>>()
    val skuDetails = mutableMapOf<String, List<SkuDetails>>()
}

class BillingClient private constructor(private val listener: PurchasesUpdatedListener?) {
    var isReady = false
        private set

    /**
     * Becomes ready and reports OK at once, on the calling thread, while the library connects to
     * Play asynchronously.
     */
    fun startConnection(listener: BillingClientStateListener) {
        isReady = true
        listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
    }

    fun queryPurchases(type: String) = Purchase.PurchasesResult(BillingStore.purchases[type].orEmpty())

    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) = listener.onSkuDetailsResponse(
        BillingResult(BillingResponseCode.OK),
        BillingStore.skuDetails[params.type].orEmpty().filter { it.sku in params.skus }.toMutableList()
    )

    /** The flow starts, and the user is taken to cancel it. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        // Reports USER_CANCELED and returns OK without any purchase screen, where the library
        // opens Play's purchase UI and reports its outcome later.
        listener?.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null)
        return BillingResult(BillingResponseCode.OK)
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        val owned = BillingStore.purchases.values.flatten().filter { it.purchaseToken == params.purchaseToken }
        owned.forEach { it.isAcknowledged = true }
        listener.onAcknowledgePurchaseResponse(BillingResult(if (owned.isEmpty()) BillingResponseCode.ITEM_NOT_OWNED else BillingResponseCode.OK))
    }

    class Builder {
        private var listener: PurchasesUpdatedListener? = null
        fun enablePendingPurchases() = this
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        /**
         * Builds even with no listener set, while the library's build() throws without one.
         */
        fun build() = BillingClient(listener)
    }

    object SkuType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
        const val ITEM_NOT_OWNED = 8
    }

    companion object {
        fun newBuilder(context: Context) = Builder()
    }
}

class BillingResult(val responseCode: Int)

interface BillingClientStateListener {
    fun onBillingSetupFinished(result: BillingResult)
    fun onBillingServiceDisconnected()
}

interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?)
}

fun interface SkuDetailsResponseListener {
    fun onSkuDetailsResponse(result: BillingResult, skuDetailsList: MutableList<SkuDetails>?)
}

interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(result: BillingResult)
}

class Purchase(
    val sku: String, val purchaseToken: String, val purchaseState: Int = PurchaseState.PURCHASED,
    var isAcknowledged: Boolean = false, val isAutoRenewing: Boolean = false
) {
    object PurchaseState {
        const val PURCHASED = 1
        const val PENDING = 2
    }

    class PurchasesResult(val purchasesList: List<Purchase>?)
}

/** [freeTrialPeriod]: an ISO-8601 period such as "P7D", or "" when there is none. */
class SkuDetails(val sku: String, val price: String, val freeTrialPeriod: String = "")

/** These params objects are their own builders. */
class SkuDetailsParams private constructor() {
    internal var skus = listOf<String>()
    internal var type = ""
    fun setSkusList(skus: List<String>) = apply { this.skus = skus }
    fun setType(type: String) = apply { this.type = type }
    fun build() = this

    companion object {
        fun newBuilder() = SkuDetailsParams()
    }
}

class BillingFlowParams private constructor() {
    /**
     * Ignores the SkuDetails given, which the library uses to pick the item sold.
     */
    fun setSkuDetails(skuDetails: SkuDetails) = this
    fun build() = this

    companion object {
        fun newBuilder() = BillingFlowParams()
    }
}

class AcknowledgePurchaseParams private constructor() {
    internal var purchaseToken = ""
    fun setPurchaseToken(token: String) = apply { purchaseToken = token }
    fun build() = this

    companion object {
        fun newBuilder() = AcknowledgePurchaseParams()
    }
}
