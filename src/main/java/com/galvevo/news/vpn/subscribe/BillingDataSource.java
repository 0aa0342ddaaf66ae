/*
 * Wraps Google Play Billing as a process-wide singleton for subscriptions. The constructor gives
 * each SKU a LiveData set to false and starts the connection. Once setup reports OK, it loads the
 * product details that launchBillingFlow needs and the purchases Play already has. New purchases
 * come in through onPurchasesUpdated, and existing ones through queryPurchases. Both go through
 * handlePurchases, which marks SKUs on the main thread and passes each one to the single purchase
 * observer. Nothing here ever sets a flag back to false.
 */
package com.galvevo.news.vpn.subscribe;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.OnLifecycleEvent;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.galvevo.news.vpn.utils.ThreadUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Subscriptions through Google Play Billing. Each known subscription SKU has a LiveData that turns
 * true once a purchase of it is seen, from a new purchase or from the purchases Play restores.
 * As a lifecycle observer it asks Play for the purchases again on every ON_RESUME.
 */
public class BillingDataSource implements PurchasesUpdatedListener, BillingClientStateListener, LifecycleObserver {
    private static BillingDataSource sInstance;
    private final BillingClient billingClient;
    private final String[] knownSubscriptionSkus;
    private final Map<String, MutableLiveData<Boolean>> skuPurchased = new HashMap<>();
    private final Map<String, ProductDetails> skuProductDetails = new HashMap<>();
    private PremiumRepository.PremiumRepositoryObserver purchaseObserver;

    /**
     * Only subscriptions are sold: knownInappSkus and autoConsumeSkus are accepted for the call's
     * shape and not used.
     */
    public static BillingDataSource getInstance(Application application, String[] knownInappSkus,
                                                String[] knownSubscriptionSkus, String[] autoConsumeSkus) {
        // Only the first call's arrays take effect; every later call returns the same instance,
        // whatever SKUs it passes.
        if (sInstance == null) {
            sInstance = new BillingDataSource(application, knownSubscriptionSkus);
        }
        return sInstance;
    }

    private BillingDataSource(Application application, String[] knownSubscriptionSkus) {
        this.knownSubscriptionSkus = knownSubscriptionSkus;
        for (String sku : knownSubscriptionSkus) {
            // Every known SKU has a non-null LiveData from the start, so callers can observe it
            // before Play answers.
            skuPurchased.put(sku, new MutableLiveData<>(false));
        }
        billingClient = BillingClient.newBuilder(application)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        // Setup is asynchronous, and its result arrives in onBillingSetupFinished.
        billingClient.startConnection(this);
    }

    @Override
    public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
        // On any other result nothing is queried, so skuProductDetails stays empty and
        // launchBillingFlow returns without doing anything.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            queryProductDetails();
            queryPurchases();
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
    }

    private void queryProductDetails() {
        // Each known SKU goes in as a SUBS product. The details map is keyed by product id, which
        // is the same string launchBillingFlow looks up.
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (String sku : knownSubscriptionSkus) {
            products.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(sku)
                    .setProductType(BillingClient.ProductType.SUBS)
                    .build());
        }
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(products).build();
        billingClient.queryProductDetailsAsync(params, (billingResult, productDetailsList) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                for (ProductDetails productDetails : productDetailsList) {
                    // Entries with the same product id are overwritten. A SKU that Play does not
                    // return stays absent, so buying it does nothing.
                    skuProductDetails.put(productDetails.getProductId(), productDetails);
                }
            }
        });
    }

    private void queryPurchases() {
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build();
        // handlePurchases only ever sets flags to true, so a subscription missing from this answer
        // keeps whatever flag it already had.
        billingClient.queryPurchasesAsync(params, (billingResult, purchases) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                handlePurchases(purchases);
            }
        });
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        // Other response codes, such as a cancelled purchase, and a null list are ignored.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            handlePurchases(purchases);
        }
    }

    /**
     * Pending purchases are skipped. Completed ones mark their SKUs purchased and are acknowledged
     * if they are not yet, as Play refunds unacknowledged purchases.
     */
    private void handlePurchases(List<Purchase> purchases) {
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                continue;
            }
            // A purchase can cover several products, and each one is marked. setSkuPurchased drops
            // any product that is not a known SKU.
            for (String sku : purchase.getProducts()) {
                setSkuPurchased(sku);
            }
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
                // The acknowledge result is ignored. If it fails, the purchase still reads as
                // unacknowledged on the next queryPurchases, for example on resume, and is
                // acknowledged again then.
                billingClient.acknowledgePurchase(params, billingResult -> {
                });
            }
        }
    }

    /**
     * Runs on the main thread (posting itself there when called from another thread), so the
     * LiveData is set and the observer told in order.
     */
    private void setSkuPurchased(String sku) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // The posted call runs on the main looper, so the re-entered call passes the check and
            // does the work.
            ThreadUtils.postOnUiThread(() -> setSkuPurchased(sku));
            return;
        }
        MutableLiveData<Boolean> purchased = skuPurchased.get(sku);
        if (purchased == null) {
            return;
        }
        // This runs each time a purchase is seen, including repeats from every resume query.
        // Observers can therefore get the same SKU many times and should treat it as idempotent.
        purchased.setValue(true);
        if (purchaseObserver != null) {
            purchaseObserver.onSkuPurchased(sku);
        }
    }

    /**
     * Opens Play's purchase screen for the SKU's first offer. Does nothing until Play has sent the
     * SKU's details, as happens when no Play Store is installed.
     */
    public void launchBillingFlow(Activity activity, String sku) {
        ProductDetails productDetails = skuProductDetails.get(sku);
        if (productDetails == null || productDetails.getSubscriptionOfferDetails() == null
                || productDetails.getSubscriptionOfferDetails().isEmpty()) {
            return;
        }
        // Always takes the first offer, in the order Play returns them.
        String offerToken = productDetails.getSubscriptionOfferDetails().get(0).getOfferToken();
        BillingFlowParams.ProductDetailsParams productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails)
                .setOfferToken(offerToken)
                .build();
        BillingFlowParams params = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(productDetailsParams))
                .build();
        // The outcome arrives later in onPurchasesUpdated, not as a return value.
        billingClient.launchBillingFlow(activity, params);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void resume() {
        // Purchases are not queried while the client is not ready.
        if (billingClient.isReady()) {
            queryPurchases();
        }
    }

    /**
     * Null for a SKU that is not a known subscription.
     */
    public LiveData<Boolean> isPurchased(String sku) {
        return skuPurchased.get(sku);
    }

    public String[] getKnownSubscriptionSkus() {
        return knownSubscriptionSkus;
    }

    /**
     * Holds only one observer; a later call replaces the earlier one.
     */
    public void setPurchaseObserver(PremiumRepository.PremiumRepositoryObserver purchaseObserver) {
        this.purchaseObserver = purchaseObserver;
    }
}
