// Stand-in for Play Billing's BillingClient. It answers unpaid: it connects, lists the products asked for, a purchase flow
// ends USER_CANCELED and purchase queries find nothing, unless a test has called recordPurchaseForTests.
package unnamed;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingClientWrapper {
    private static final int OK = 0, USER_CANCELED = 1, ITEM_NOT_OWNED = 8;
    private static final Map<Purchase, String> owned = new LinkedHashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean ready;

    private BillingClientWrapper(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    /** Tests only: records a paid purchase of productId of productType ("inapp" or "subs"), owned until consumed. */
    public static void recordPurchaseForTests(String productId, String productType) {
        owned.put(new Purchase(productId, productType.equals("subs")), productType);
    }

    private static List<Purchase> owned(String productType) {
        List<Purchase> list = new ArrayList<>();
        owned.forEach((purchase, type) -> {
            if (type.equals(productType)) list.add(purchase);
        });
        return list;
    }

    public static Builder newBuilder(Activity activity) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setPurchasesUpdatedListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClientWrapper build() {
            return new BillingClientWrapper(listener);
        }
    }

    public void startConnection(BillingClientStateListener listener) {
        main.post(() -> {
            ready = true;
            listener.onBillingSetupFinished(new BillingResult(OK));
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void end() {
        ready = false;
    }

    /**
     * Every requested id is listed with a price made up from it, where Play Billing leaves out ids
     * it does not know.
     */
    public void querySkuDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> list = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            list.add(new ProductDetails(product.productId, product.productType));
        }
        main.post(() -> listener.onProductDetailsResponse(new BillingResult(OK), list));
    }

    /**
     * No purchase screen opens and readiness is not checked: the recorded purchases of the first
     * product's type come back OK, or USER_CANCELED with null if there are none, where Play
     * Billing shows the flow to the user.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        List<Purchase> bought = owned(params.productDetailsParamsList.get(0).productDetails.productType);
        main.post(() -> purchasesUpdatedListener.onPurchasesUpdated(
                new BillingResult(bought.isEmpty() ? USER_CANCELED : OK), bought.isEmpty() ? null : bought));
        return new BillingResult(OK);
    }

    public void queryPurchasesAsync(String productType, PurchasesResponseListener listener) {
        List<Purchase> found = owned(productType);
        main.post(() -> listener.onQueryPurchasesResponse(new BillingResult(OK), found));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        boolean consumed = owned.keySet().removeIf(purchase -> purchase.getPurchaseToken().equals(params.purchaseToken));
        main.post(() -> listener.onConsumeResponse(new BillingResult(consumed ? OK : ITEM_NOT_OWNED), params.purchaseToken));
    }

    public void acknowledgePurchase(AcknowledgeParams params, AcknowledgePurchaseResponseListener listener) {
        for (Purchase purchase : owned.keySet()) {
            if (purchase.getPurchaseToken().equals(params.purchaseToken)) purchase.acknowledge();
        }
        main.post(() -> listener.onAcknowledgePurchaseResponse(new BillingResult(OK)));
    }
}
