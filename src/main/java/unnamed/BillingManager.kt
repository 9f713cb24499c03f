/*
 * Wraps a billing client for one Activity and reports outcomes through an UpdatesListener and
 * per-call callbacks. The client is built in init, and startConnection must report success before
 * the query methods run, since they assert that the client is ready. In-app purchases from the
 * purchase flow or from queryInAppPurchases pass through handlePurchase, which consumes completed
 * ones; each consume result reaches onPurchaseConsumed with the first product id. Subscriptions
 * are acknowledged rather than consumed and are reported through the caller's callback. All
 * methods share the billingClient and connected state.
 */
package unnamed

import android.app.Activity
import android.util.Log
import com.android.billingclient.api.Purchase
import com.galravia.voice.VoiceApplication

class BillingManager(val activity: Activity, val updatesListener: UpdatesListener) :
    PurchasesUpdatedListener {

    /**
     * Set to null by endConnection, after which the ?. calls silently do nothing and the !! calls
     * in the query methods throw.
     */
    var billingClient: BillingClientWrapper? = null
    /**
     * Set only by the startConnection callbacks: true after a successful setup, false after a
     * disconnect.
     */
    var connected: Boolean = false

    interface UpdatesListener {
        /**
         * 购买状态更新
         */
        fun onPurchaseConsumed(responseCode: Int, isRestore: Boolean, token: String)

        /**
         * 取消
         */
        fun onPurchaseError(responseCode: Int)

        /**
         * 连接成功
         */
        fun onConnected()

        /**
         * 断开连接
         */
        fun onDisconnected()

        /**
         * Receives the launch response code, or null when no client exists.
         */
        fun onFlowResult(responseCode: Int?)
    }

    init {
        val billingClientBuilder = BillingClientWrapper.newBuilder(activity)
        billingClientBuilder.enablePendingPurchases()
        billingClientBuilder.setPurchasesUpdatedListener(this)
        // The listener is registered before build, so purchase updates reach onPurchasesUpdated
        // from the start.
        billingClient = billingClientBuilder.build()
    }


    override fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) {
        when (result.responseCode) {
            // Code 0 with a null list does nothing; otherwise each purchase goes to handlePurchase
            // as a new, non-restored purchase.
            0 -> if (purchases != null) {
                for (purchase in purchases) {
                    handlePurchase(purchase, false)
                }
            }
            // Code 1 is the user cancelling, as the log says; it and every other non-zero code go
            // to onPurchaseError.
            1 -> {
                Log.i("BillingManager", "onPurchasesUpdated() - 用户取消购买当前商品")
                updatesListener.onPurchaseError(result.responseCode)
            }
            else -> {
                Log.w("BillingManager", "onPurchasesUpdated() got unknown resultCode: " + result.responseCode)
                updatesListener.onPurchaseError(result.responseCode)
            }
        }
    }

    fun acknowledgePurchase(purchase: Purchase, isRestore: Boolean) {
        // Consumes the purchase; the listener gets the response code and the first product id.
        val listener = ConsumeResponseListener { responseCode, tokenPurchase ->
            handlePurchaseConsumed(purchase, this, isRestore, responseCode, tokenPurchase)
        }
        // With no client the consume request is never sent and the listener is never told.
        billingClient?.let {
            val consume = ConsumeParams.newBuilder().apply {
                setPurchaseToken(purchase.purchaseToken)
            }.build()
            it.consumeAsync(consume, listener)
        }
    }

    /**
     * True only when a client exists, reports ready and a setup has succeeded without a later
     * disconnect.
     */
    val isConnected: Boolean
        get() = billingClient != null && billingClient!!.isReady && connected

    fun endConnection() {
        Log.d("BillingManager", "Destroying the manager.")
        // A client that is not ready is kept, so a later startConnection can still use it.
        if (billingClient != null && billingClient!!.isReady) {
            billingClient?.end()
            billingClient = null
        }
    }

    fun handlePurchase(purchase: Purchase, isRestore: Boolean) {
        // Only completed purchases are consumed; pending ones are delivered again once paid.
        if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
            Log.i("BillingManager", "handlePurchase() - purchase not completed, state: " + purchase.purchaseState)
            return
        }
        // Delegate to acknowledge purchase.
        acknowledgePurchase(purchase, isRestore)
    }

    /**
     * Only the product details are placed in the flow parameters.
     */
    fun launchBillingFlow(skuDetails: ProductDetails, token: String) {
        val productDetailsParamsList = ArrayList<BillingFlowParams.ProductDetailsParams>()
        val flowParams = BillingFlowParams.ProductDetailsParams.newBuilder().apply {
            setProductDetails(skuDetails)
        }.build()

        productDetailsParamsList.add(flowParams)
        val purchaseParams = BillingFlowParams.newBuilder().apply {
            setProductDetailsParamsList(productDetailsParamsList)
        }.build()
        // The launch code is reported at once; the purchase itself arrives later through
        // onPurchasesUpdated.
        updatesListener.onFlowResult(billingClient?.launchBillingFlow(activity, purchaseParams)?.responseCode)
    }

    fun querySubscriptions(callback: (Int) -> Unit) {
        // The !! throws if endConnection has already cleared the client.
        assert(billingClient!!.isReady)
        // The callback may fire once per purchase, and never if the list is empty or an
        // acknowledgement fails.
        billingClient!!.queryPurchasesAsync("subs") { br, it ->
            processPurchases(
                this,
                callback,
                br,
                it
            )
        }
    }

    fun queryInAppPurchases(isRestore: Boolean, callback: (Int) -> Unit) {
        assert(billingClient!!.isReady)
        // Completed purchases are reported through onPurchaseConsumed, not through this callback.
        billingClient!!.queryPurchasesAsync("inapp") { br, it ->
            handleInAppPurchases(
                callback,
                this,
                isRestore,
                br,
                it
            )
        }
    }

    fun querySkuDetails(skuList: ArrayList<String>, listener: ProductDetailsResponseListener) {
        val productList: ArrayList<QueryProductDetailsParams.Product> = ArrayList()
        // Every id is requested as an in-app product type, so subscription ids are queried as
        // in-app products here.
        for (sku in skuList) {
            productList.add(
                QueryProductDetailsParams.Product.newBuilder().setProductId(sku)
                    .setProductType("inapp").build()
            )
        }
        val productDetailsParams =
            QueryProductDetailsParams.newBuilder().apply { setProductList(productList) }.build()
        // With no client the listener is never called.
        billingClient?.querySkuDetailsAsync(
            productDetailsParams
        ) { billingResult, list -> forwardSkuDetails(listener, billingResult, list) }
    }


    fun startConnection(callback: (Int) -> Unit) {
        billingClient?.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                Log.d("BillingManager", "Setup finished. Response code: $billingResult")
                // A non-zero setup code calls neither the listener nor the callback.
                if (billingResult.responseCode == 0) {
                    connected = true
                    updatesListener.onConnected()
                    callback(0)
                }
            }

            override fun onBillingServiceDisconnected() {
                Log.d("BillingManager", "Setup finished. onBillingServiceDisconnected")

                updatesListener.onDisconnected()
                connected = false
                // A callback that got 0 on setup can later get 1 here, so callers should expect
                // more than one call.
                callback(1)
            }
        })
    }

    companion object {
        private fun handlePurchaseConsumed(
            purchase: Purchase,
            manager: BillingManager,
            isRestore: Boolean,
            result: BillingResult,
            s: String
        ) {
            // For products ["a", "b"] the id is "a"; a null or empty list, or an exception, falls
            // back to an empty id.
            val productId = try {
                purchase.products?.takeIf { it.isNotEmpty() }?.get(0) ?: ""
            } catch (e: Exception) {
                e.printStackTrace()
                ""
            }
            manager.updatesListener.onPurchaseConsumed(
                result.responseCode,
                isRestore,
                productId
            )
        }

        private fun processPurchases(
            manager: BillingManager,
            callback: (Int) -> Unit,
            billingResult: BillingResult,
            purchasesList: List<Purchase>
        ) {
            Log.i("BillingManager", "processPurchases: " + purchasesList.size + " purchase(s)")
            for (purchase in purchasesList) {
                // Any purchase that is not completed sends 1 to the callback, so one query can
                // report both 0 and 1.
                if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                    if (!purchase.isAcknowledged) {
                        val acknowledgePurchaseParams =
                            AcknowledgeParams.newBuilder().apply {
                                setPurchaseToken(purchase.purchaseToken)
                            }.build()

                        // The callback hears 0 only after the acknowledgement succeeds.
                        manager.billingClient?.acknowledgePurchase(
                            acknowledgePurchaseParams
                        ) { br -> notifyIfOk(callback, br) }
                    } else {
                        // Already acknowledged subscriptions are stored on the application
                        // instance before 0 is reported.
                        VoiceApplication.getInstance().purchase = purchase
                        callback(0)
                    }
                } else {
                    callback(1)
                }
            }
        }

        private fun notifyIfOk(callback: (Int) -> Unit, result: BillingResult) {
            // Failures are dropped, so the caller gets no call at all.
            if (result.responseCode == 0) {
                callback(0)
            }
        }

        private fun handleInAppPurchases(
            callback: (Int) -> Unit,
            manager: BillingManager,
            isRestore: Boolean,
            billingResult: BillingResult,
            purchasesList: List<Purchase>
        ) {
            when {
                // An empty result is the only case that sends 1 to the callback; otherwise each
                // purchase goes to handlePurchase.
                purchasesList.isEmpty() -> {
                    callback(1)
                }
                else -> {
                    for (purchase in purchasesList) {
                        manager.handlePurchase(purchase, isRestore)
                    }
                }
            }
        }

        private fun forwardSkuDetails(
            listener: ProductDetailsResponseListener,
            billingResult: BillingResult,
            list: MutableList<ProductDetails>
        ) {
            // The result and list are passed on unchanged.
            listener.onProductDetailsResponse(billingResult, list)
        }
    }
}
