// Stand-in for the store's billing library: never takes money; only tests may record a purchase.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Plain billing client. Setup finishes OK, SKU details come back for the SKUs asked,
 * no purchases exist and a billing flow ends unpaid with USER_CANCELED. All callbacks
 * are posted to the main looper, never run inside the calling method.
 */
public class BillingClient {

    public @interface BillingResponse {
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_ALREADY_OWNED = 7;
    }

    public @interface SkuType {
        String INAPP = "inapp";
    }

    private static final List<Purchase> PURCHASES = Collections.synchronizedList(new ArrayList<Purchase>());
    private static volatile int setupResponse = BillingResponse.OK;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(final BillingClientStateListener listener) {
        final int response = setupResponse;
        handler.post(() -> listener.onBillingSetupFinished(response));
    }

    /**
     * Does nothing, unlike the real client, which closes its connection to the store's service.
     */
    public void endConnection() {
    }

    /**
     * Shows no checkout, unlike the real client, which opens the store's purchase screen over the
     * activity.
     */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        SkuDetails details = params == null ? null : params.getSkuDetails();
        Purchase found = null;
        if (details != null) {
            synchronized (PURCHASES) {
                for (Purchase p : PURCHASES) {
                    if (p.getSku().equals(details.getSku())) {
                        found = p;
                        break;
                    }
                }
            }
        }
        final Purchase purchase = found;
        handler.post(() -> {
            if (listener == null) {
                return;
            }
            if (purchase != null) {
                List<Purchase> list = new ArrayList<>();
                list.add(purchase);
                listener.onPurchasesUpdated(BillingResponse.OK, list);
            } else {
                listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
            }
        });
        return BillingResponse.OK;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> copy;
        synchronized (PURCHASES) {
            copy = new ArrayList<>(PURCHASES);
        }
        return new Purchase.PurchasesResult(copy);
    }

    /**
     * Every SKU asked gets details holding only the SKU; the real client asks the store and leaves
     * out SKUs it doesn't know.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> details = new ArrayList<>();
        List<String> skus = params == null ? null : params.getSkusList();
        if (skus != null) {
            for (String sku : skus) {
                details.add(new SkuDetails(sku));
            }
        }
        handler.post(() -> listener.onSkuDetailsResponse(BillingResponse.OK, details));
    }

    /** Tests only: records a purchase of {@code sku}, as if a user had paid in the store. */
    public static void recordPurchase(String sku) {
        PURCHASES.add(new Purchase(sku));
    }

    /** Tests only: sets the answer startConnection gives (default OK). */
    public static void setSetupResponse(int responseCode) {
        setupResponse = responseCode;
    }

    /** Tests only: no purchases, setup OK. */
    public static void reset() {
        PURCHASES.clear();
        setupResponse = BillingResponse.OK;
    }
}
