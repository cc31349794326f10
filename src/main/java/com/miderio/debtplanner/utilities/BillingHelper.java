/*
 * Wraps the Play Billing client for the upgrade that turns ads off, and keeps DebtPlanner's ad
 * flags in step with what the user owns. The constructor connects at once. After an OK setup it
 * fetches product details, keeping the monthly subscription's details and price, and queries owned
 * one-time purchases, moving on to subscriptions only when none are found. initiatePurchase
 * launches the flow with the stored details, and results come back through onPurchasesUpdated.
 * Purchased items are acknowledged, after which the cache is cleared and both ad flags are turned
 * off. Every call is asynchronous, so fields stay null until their callbacks run.
 */
package com.miderio.debtplanner.utilities;

import android.app.Activity;
import android.content.DialogInterface;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.miderio.debtplanner.DebtPlanner;
import com.miderio.debtplanner.interfaces.OnInAppPurchaseMade;
import com.kochava.base.Tracker;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class BillingHelper implements PurchasesUpdatedListener {

    private final static String TAG = BillingHelper.class.getName();

    /**
     * Built and connected once in start(), and every query, flow and acknowledgment goes through
     * it.
     */
    private BillingClient mBillingClient;

    /**
     * Holds the details of the "dp_monthly_sub" subscription, set only by the subscription details
     * callback. It stays null until then, which makes initiatePurchase show its network toast.
     */
    private SkuDetails mDebtPlannerUpgrade;

    /**
     * The subscription price with "/month" appended, so "$2.99" becomes "$2.99/month". It is null
     * until the details arrive.
     */
    private String mPremiumUpgradePrice;

    /**
     * Checked by onPurchasesUpdated before handling a result, and reset to false by both verify
     * methods.
     */
    private boolean purchaseInProgress = false;

    private Activity mActivity;
    private OnInAppPurchaseMade mCallback;

    /**
     * The activity serves as the client context, the toast and dialog host and the preference
     * context inside later callbacks, and the connection starts immediately.
     */
    public BillingHelper(Activity activity, OnInAppPurchaseMade callback) {
        mActivity = activity;
        mCallback = callback;
        start();
    }

    /**
     * Returns null until the subscription details query has succeeded.
     */
    public String getPremiumUpgradePrice() {
        return mPremiumUpgradePrice;
    }

    private void start() {
        // Passing this object as listener routes every flow launched on this client to
        // onPurchasesUpdated.
        mBillingClient = BillingClient.newBuilder(mActivity).enablePendingPurchases().setListener(this).build();

        // Setup finishes asynchronously, so the details and price stay null for a while after
        // construction.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Queries run only on an OK setup, and any other code leaves products and
                // purchases unqueried with no retry.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.i(TAG, "The In-App Billing Service is CONNECTED");

                    getProducts();

                    getPurchases();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only logged, and nothing in this class reconnects the client.
                Log.e(TAG, "The In-App Billing Service is DISCONNECTED!");
            }
        });
    }

    /**
     * Sends two independent detail queries, one-time and subscription, whose callbacks may finish
     * in either order. Only the subscription callback stores anything.
     */
    private void getProducts() {
        final List<String> skuList = new ArrayList<>();
        skuList.add("debt_planner_upgrade_v1");
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        mBillingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult,
                                                     List<SkuDetails> skuDetailsList) {

                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                            Log.d(TAG, "Number of products matched: " + skuDetailsList.size());
                            for (SkuDetails skuDetails : skuDetailsList) {
                                String sku = skuDetails.getSku();
                                String price = skuDetails.getPrice();

                                Log.d(TAG, "PRODUCT MATCH Sku: " + sku);
                                Log.d(TAG, "PRODUCT MATCH Price: " + price);

                                if ("debt_planner_upgrade_v1".equals(sku)) {
                                }
                            }
                        }
                    }
                });

        final List<String> subSkuList = new ArrayList<>();
        subSkuList.add("dp_monthly_sub");
        SkuDetailsParams.Builder paramsSub = SkuDetailsParams.newBuilder();
        paramsSub.setSkusList(subSkuList).setType(BillingClient.SkuType.SUBS);
        // On a non-OK code or a null list this callback stores nothing, so the details and price
        // keep their previous values, null at first.
        mBillingClient.querySkuDetailsAsync(paramsSub.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult,
                                                     List<SkuDetails> skuDetailsList) {
                        // Process the result.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                            Log.d(TAG, "Number of products matched: " + skuDetailsList.size());
                            for (SkuDetails skuDetails : skuDetailsList) {
                                String sku = skuDetails.getSku();
                                String price = skuDetails.getPrice();

                                Log.d(TAG, "PRODUCT MATCH Sku_SUB: " + sku);
                                Log.d(TAG, "PRODUCT MATCH Price_SUB: " + price + "/month");
                                Log.d(TAG, "PRODUCT MATCH Price_SUB: " + price + "/month");

                                // Only this exact product id is kept, and any other entry is just
                                // logged.
                                if ("dp_monthly_sub".equals(sku)) {
                                    mPremiumUpgradePrice = price + "/month";
                                    mDebtPlannerUpgrade = skuDetails;
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Checks owned one-time purchases. When some are found, each is re-verified if a purchase
     * cache exists, or turns ads off if already purchased. When none are found, the one-time ad
     * flag is turned on and subscriptions are checked next.
     */
    private void getPurchases() {
        mBillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP,
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult,
                                                         List<Purchase> queryPurchases) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && queryPurchases != null) {
                            if (queryPurchases.size() > 0) {
                                // process purchases
                                for (Purchase purchase : queryPurchases) {
                                    // Each owned purchase is logged and reported to the tracker on
                                    // every run of this query, not only when first bought.
                                    Log.d(TAG, "PURCHASE orderId: " + purchase.getOrderId());
                                    Log.d(TAG, "PURCHASE Sku: " + purchase.getSkus());
                                    Log.d(TAG, "PURCHASE JSON: " + purchase.getOriginalJson());
                                    Log.d(TAG, "PURCHASE Token: " + purchase.getPurchaseToken());
                                    Log.d(TAG, "getSignature: " + purchase.getSignature());

                                    // track purchases for Kochava analytics
                                    Tracker.sendEvent(new Tracker.Event(Tracker.EVENT_TYPE_PURCHASE)
                                            .setName(String.valueOf(purchase.getSkus()))
                                            .setOrderId(purchase.getOrderId())
                                            .setGooglePlayReceipt(purchase.getOriginalJson(), purchase.getSignature()));

                                    // if not yet consumed / acknowledged by a user
                                    if (!DebtPlanner.getInAppPurchaseCache(mActivity).equals("")) {
                                        // A non-empty cache reruns acknowledgment: a PURCHASED
                                        // purchase is acknowledged and the cache cleared, while a
                                        // pending one returns early and keeps the cache.
                                        Log.d(TAG, "Purchase Cache Found. Reattempting verification...");
                                        verifyPurchase(purchase.getOriginalJson(), purchase);
                                    } else {
                                        Log.d(TAG, "No Purchase Cache Found.");
                                        // With no cache, a pending purchase changes nothing, and
                                        // the ad flags keep their earlier values.
                                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                            DebtPlanner.setShowAdPreference(mActivity, false);
                                            DebtPlanner.setShowAdPreferenceSubs(mActivity, false);
                                        }
                                    }

                                }
                            } else {
                                Log.d(TAG, "User has not made purchases YET");
                                // Only the one-time flag is reset here, and the subscription flag
                                // is left to getLatestSubPurchase.
                                DebtPlanner.setShowAdPreference(mActivity, true);

                                // Subscriptions are queried only from this branch, so owning any
                                // one-time purchase skips the subscription check.
                                getLatestSubPurchase();
                            }

                        } else {
                            // A failed query leaves both ad flags unchanged.
                            Log.d(TAG, "Failed to query purchases: " + billingResult.getDebugMessage());
                        }
                    }
                });
    }

    /**
     * Follows the same steps as getPurchases for subscriptions, but sends no tracker event. On an
     * empty list it turns on only the subscription ad flag.
     */
    public void getLatestSubPurchase() {
        // query 'go premium via subscription'
        mBillingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS,
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult,
                                                         List<Purchase> queryPurchases) {

                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && queryPurchases != null) {
                            if (queryPurchases.size() > 0) {
                                // process purchases
                                for (Purchase purchase : queryPurchases) {
                                    Log.d(TAG, "PURCHASE orderId: " + purchase.getOrderId());
                                    Log.d(TAG, "PURCHASE Sku: " + purchase.getSkus());
                                    Log.d(TAG, "PURCHASE JSON: " + purchase.getOriginalJson());
                                    Log.d(TAG, "PURCHASE Token: " + purchase.getPurchaseToken());

                                    // if not yet consumed / acknowledged by a user
                                    if (!DebtPlanner.getInAppPurchaseCache(mActivity).equals("")) {
                                        Log.d(TAG, "Purchase Cache Found. Reattempting verification...");
                                        verifyPurchaseSub(purchase.getOriginalJson(), purchase);
                                    } else {
                                        Log.d(TAG, "No Purchase Cache Found.");
                                        // An active subscription turns off both ad flags, just as
                                        // a one-time purchase does.
                                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                            DebtPlanner.setShowAdPreference(mActivity, false);
                                            DebtPlanner.setShowAdPreferenceSubs(mActivity, false);
                                        }
                                    }

                                }
                            } else {
                                Log.d(TAG, "User has not made purchases");
                                DebtPlanner.setShowAdPreferenceSubs(mActivity, true);
                            }
                        } else {
                            Log.d(TAG, "Failed to query subscriptions: " + billingResult.getDebugMessage());
                        }
                    }
                });
    }

    /**
     * Launches the purchase screen for the stored subscription details. The outcome arrives later
     * in onPurchasesUpdated, not here.
     */
    public void initiatePurchase() {
        Log.i(TAG, "Initiating Purchase Flow.");
        if (mDebtPlannerUpgrade != null) {
            BillingFlowParams billingFlowParams = BillingFlowParams
                    .newBuilder()
                    .setSkuDetails(mDebtPlannerUpgrade)
                    .build();

            BillingResult responseCode = mBillingClient.launchBillingFlow(mActivity, billingFlowParams);

            // A non-OK launch code only shows a toast, and nothing is retried.
            if (responseCode.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                Toast.makeText(mActivity, "There was a problem setting up the purchase.  Try again.", Toast.LENGTH_SHORT).show();
            }
        } else {
            // Reached when the subscription details query has not yet succeeded, for example after
            // a failed or unfinished details request.
            Toast.makeText(mActivity, "Please check network and try again later!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Consumes a purchase token and, once the consume reports OK, turns the one-time ad flag back
     * on. The refund dialog appears right after the request is sent, before its outcome is known.
     */
    private void consumePurchase(String token) {

        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Handle the success of the consume operation.
                    Log.i(TAG, "Consuming Purchase Success: " + purchaseToken);
                    // set app state back to showing ads
                    DebtPlanner.setShowAdPreference(mActivity, true);
                }
            }
        };

        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(token)
                        .build();

        Log.i(TAG, "Consuming Purchase: " + token);
        mBillingClient.consumeAsync(consumeParams, listener);

        // The dialog's only button just dismisses it.
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(mActivity);
        builder.setTitle("Important!");
        builder.setMessage("Purchase Refunded!\n\nThere was an unknown problem verifying your purchase and the charge on your card has been refunded.  You may try purchasing again.");

        // Add the buttons
        builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        // Create and show the dialog
        builder.show();
    }

    /*
     * When a purchase is complete
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

        // Handles results only when the code is OK, the list is non-null, no purchase is marked in
        // progress and ads are still on. For a user whose ads are already off, an OK result passes
        // through all three branches silently.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && !purchaseInProgress && purchases != null && DebtPlanner.getShowAdPreference(mActivity)) {
            Log.i(TAG, "In-App Purchase Successful");

            // Every purchase in the update, subscription or one-time, goes through verifyPurchase,
            // which skips any purchase not yet PURCHASED.
            for (Purchase purchase : purchases) {
                Log.d(TAG, "NEW PURCHASE orderId: " + purchase.getOrderId());
                Log.d(TAG, "NEW PURCHASE Sku: " + purchase.getSkus());
                Log.d(TAG, "NEW PURCHASE JSON: " + purchase.getOriginalJson());
                Log.d(TAG, "NEW PURCHASE Token: " + purchase.getPurchaseToken());

                // acknowledge the purchase
                verifyPurchase(purchase.getOriginalJson(), purchase);

            }

        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            Log.i(TAG, "User Canceled In-App Purchase");
        } else if (DebtPlanner.getShowAdPreference(mActivity) && !purchaseInProgress) {
            // The error toast appears only while ads are still on and no purchase is marked in
            // progress.
            Toast.makeText(mActivity, "There was an Error with the In-App Purchase", Toast.LENGTH_LONG).show();
            Log.e(TAG, "There was an Error with the In-App Purchase: " + BillingClient.BillingResponseCode.OK);
        }

    }

    /*
     * Acknowledges a purchase, then clears the purchase cache and removes ads
     */
    private void verifyPurchase(String receipt, Purchase purchase) {
        // Pending or unspecified states return early and leave the cache and ad flags untouched. A
        // later getPurchases pass retries the purchase only if a cache is present.
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            Log.d(TAG, "Purchase not completed yet: " + purchase.getOrderId());
            purchaseInProgress = false;
            return;
        }

        // Its steps run for any response code, since billingResult is not read: the cache is
        // cleared and both ad flags are turned off.
        AcknowledgePurchaseResponseListener listener = new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                Log.i(TAG, "NEW PURCHASE In-App Purchase Acknowledged!");
                cachePurchase("");
                DebtPlanner.setShowAdPreference(mActivity, false);
                DebtPlanner.setShowAdPreferenceSubs(mActivity, false);

            }
        };

        /*
          Acknowledge the purchase
        */
        AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
        // Asynchronous, so the listener runs later, after the line below has already reset
        // purchaseInProgress.
        mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, listener);

        purchaseInProgress = false;
    }

    /*
     * Acknowledges a subscription purchase, then clears the purchase cache and removes ads
     */
    private void verifyPurchaseSub(String receipt, Purchase purchase) {
        // Same checks and steps as verifyPurchase, used for subscriptions that
        // getLatestSubPurchase finds while a cache is present.
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            Log.d(TAG, "Purchase not completed yet: " + purchase.getOrderId());
            purchaseInProgress = false;
            return;
        }

        AcknowledgePurchaseResponseListener listener = new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                Log.i(TAG, "NEW PURCHASE In-App Purchase Acknowledged!");
                cachePurchase("");
                DebtPlanner.setShowAdPreference(mActivity, false);
                DebtPlanner.setShowAdPreferenceSubs(mActivity, false);

            }
        };

        /*
          Acknowledge the purchase
        */
        AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
        // As in verifyPurchase, the reset below happens before the acknowledge listener runs.
        mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, listener);

        purchaseInProgress = false;
    }

    /*
     * For encoding a json response string to be sent to a server for verification
     */
    private String encodeJson(String s) {
        // Base64 of the UTF-8 bytes. DEFAULT wraps long output and ends with a newline, so "{}"
        // gives "e30=" followed by "\n".
        return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
    }

    /*
     * Cache the purchase incase of problem downstream
     */
    private void cachePurchase(String p) {
        // Stores the value in app preferences. An empty string clears it, and getPurchases and
        // getLatestSubPurchase read that as no pending verification.
        DebtPlanner.setInAppPurchaseCache(mActivity, p);
    }
}
