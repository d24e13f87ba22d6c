/*
 * Keeps three payment-state labels and helpers that log analytics events and turn in-app billing
 * results into one of those labels, saved with setString under MyPreferenceHelperAds.PAY.
 * initSubscription starts billing setup and queries the inventory only if setup succeeds, while
 * buySubscription launches a subscription purchase flow. Both compare product ids read from
 * FbConfigs under key_free and key_paid, always testing key_free first, so a match on it wins.
 */
package com.dorrorix.screeneditor.ads.util

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.util.Log
import com.google.firebase.analytics.FirebaseAnalytics
import com.dorrorix.screeneditor.ads.util.MyPreferenceHelperAds.setString

object ConstantsAds {

    /**
     * Saved when the key_paid product is found in the inventory or is the sku just bought.
     */
    val ALREADY_PAYMENT: String = "ALREADY_PAYMENT"
    /**
     * Saved when setup fails, neither product is owned, a purchase fails, or the bought sku
     * matches neither key.
     */
    val NO_PAYMENT: String = "NO_PAYMENT"
    /**
     * Saved when the key_free product is owned or bought; because that check comes first, it is
     * chosen even if key_paid is also owned.
     */
    val TRIAL_PAYMENT: String = "TRIAL_PAYMENT"

    val base64EncodedPublicKey: String = "YOUR_BASE64_ENCODED_PUBLIC_KEY"

    fun putEvent(eventName: String, context: Context) {
        val mFirebaseAnalytics = FirebaseAnalytics.getInstance(context)
        val bundle = Bundle()
        // The event name is used as the bundle parameter's key and also as its value.
        bundle.putString(eventName, eventName)
        mFirebaseAnalytics.logEvent(eventName, bundle)
    }


    // Returns the value of isBuy at the time of return; the callbacks may update it later.
    fun initSubscription(context: Activity, mBillingHelper: IabHelper): Boolean {
        // Kotlin lets the listeners below assign this captured local, so the callbacks can change
        // it after setup starts.
        var isBuy = false
        try {
            mBillingHelper.startSetup(object : IabHelper.OnIabSetupFinishedListener {
                override fun onIabSetupFinished(result: IabResult) {
                    Log.e("Sdsdsd", "1")
                    if (result.isSuccess) {
                        Log.e("Sdsdsd", "2")
                        // The inventory query is nested in the setup callback, so it runs only
                        // after a successful setup.
                        mBillingHelper.queryInventoryAsync(object : IabHelper.QueryInventoryFinishedListener {
                            override fun onQueryInventoryFinished(result: IabResult?, inventory: Inventory) {
                                if (inventory.hasPurchase(FbConfigs.getInstance().config.getString("key_free"))) {
                                    setString(context, MyPreferenceHelperAds.PAY, ConstantsAds.TRIAL_PAYMENT)
                                    isBuy = true
                                    Log.e("Sdsdsd", "3")
                                } else if (inventory.hasPurchase(FbConfigs.getInstance().config.getString("key_paid"))) {
                                    isBuy = true
                                    setString(context, MyPreferenceHelperAds.PAY, ConstantsAds.ALREADY_PAYMENT)
                                    Log.e("Sdsdsd", "4")

                                } else {
                                    Log.e("Sdsdsd", "5")
                                    isBuy = false
                                    setString(context, MyPreferenceHelperAds.PAY, ConstantsAds.NO_PAYMENT)

                                }
                            }
                        })
                    } else {
                        Log.e("Sdsdsd", "6")
                        setString(context, MyPreferenceHelperAds.PAY, ConstantsAds.NO_PAYMENT)

                        isBuy = false
                    }
                }
            })
        } catch (e: IabHelper.IabAsyncInProgressException) {
            // The exception is only printed, so no preference is written from this call and isBuy
            // stays false.
            e.printStackTrace()
        }


        return isBuy
    }


    // Returns the value of buy at the time of return; the purchase callback may update it later.
    @Throws(IabHelper.IabAsyncInProgressException::class)
    fun buySubscription(context: Activity, mBillingHelper: IabHelper, key: String): Boolean {

        var buy = false
        try {
            mBillingHelper.launchSubscriptionPurchaseFlow(context, key, 1111, object : IabHelper.OnIabPurchaseFinishedListener {
                override fun onIabPurchaseFinished(result: IabResult, purchase: Purchase?) {
                    // Any result that is not a failure goes on to the sku comparison.
                    if (!result.isFailure) {
                        if (purchase!!.sku == FbConfigs.getInstance().config.getString("key_free")) {
                            setString(context, MyPreferenceHelperAds.PAY, ConstantsAds.TRIAL_PAYMENT)
                            buy = true
                        } else if (purchase.sku == FbConfigs.getInstance().config.getString("key_paid")) {
                            setString(context, MyPreferenceHelperAds.PAY, ConstantsAds.ALREADY_PAYMENT)
                            buy = true

                        } else {
                            setString(context, MyPreferenceHelperAds.PAY, ConstantsAds.NO_PAYMENT)
                            buy = false
                        }
                    } else {
                        setString(context, MyPreferenceHelperAds.PAY, ConstantsAds.NO_PAYMENT)
                        buy = false
                    }
                    // Marks the helper's async operation as finished on every purchase outcome.
                    mBillingHelper.flagEndAsync()
                }
            })
        } catch (e: IllegalStateException) {
            // If launching the flow throws IllegalStateException, the async flag is ended here as
            // well and buy stays false.
            mBillingHelper.flagEndAsync()
        }

        return buy
    }

}
