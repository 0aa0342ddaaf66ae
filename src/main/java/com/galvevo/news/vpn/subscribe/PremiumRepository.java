/*
 * Gives the app one singleton for subscriptions on top of BillingDataSource. init stores the data
 * source and registers one forwarding observer on it. That observer passes each purchased SKU to
 * every observer in this repository's list. The remaining calls delegate to the data source.
 * Observers can be added before init, and they only start hearing about purchases once init has
 * run.
 */
package com.galvevo.news.vpn.subscribe;

import android.app.Activity;

import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LiveData;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's view of the subscriptions: purchase state per SKU and buying, on top of
 * BillingDataSource. Every call but add/removeObserver needs init first.
 */
public class PremiumRepository {
    private static PremiumRepository sInstance;
    private BillingDataSource billingDataSource;
    private final List<PremiumRepositoryObserver> observers = new ArrayList<>();

    public interface PremiumRepositoryObserver {
        void onSkuPurchased(String sku);
    }

    public static PremiumRepository getInstance() {
        if (sInstance == null) {
            sInstance = new PremiumRepository();
        }
        return sInstance;
    }

    public void init(BillingDataSource billingDataSource) {
        this.billingDataSource = billingDataSource;
        // This replaces any purchase observer already set on the data source. It loops over a
        // copy, so an observer can remove itself during its callback. Calls arrive on the main
        // thread, since setSkuPurchased runs there.
        billingDataSource.setPurchaseObserver(sku -> {
            for (PremiumRepositoryObserver observer : new ArrayList<>(observers)) {
                observer.onSkuPurchased(sku);
            }
        });
    }

    /**
     * Returns the data source itself, so adding it to a Lifecycle triggers its ON_RESUME purchase
     * query. It is null before init.
     */
    public LifecycleObserver getBillingLifecycleObserver() {
        return billingDataSource;
    }

    public void addObserver(PremiumRepositoryObserver observer) {
        // Duplicates are kept: an observer added twice is called twice, and one remove drops only
        // one occurrence.
        observers.add(observer);
    }

    public void removeObserver(PremiumRepositoryObserver observer) {
        observers.remove(observer);
    }

    /**
     * Throws NullPointerException before init.
     */
    public LiveData<Boolean> isPurchased(String sku) {
        return billingDataSource.isPurchased(sku);
    }

    public void buySku(Activity activity, String sku) {
        // Does nothing until Play has sent that SKU's details.
        billingDataSource.launchBillingFlow(activity, sku);
    }

    public String[] getSkus() {
        return billingDataSource.getKnownSubscriptionSkus();
    }
}
