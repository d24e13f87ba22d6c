package com.dorrorix.screeneditor.ads

import android.app.Activity
import android.view.View
import com.dorrorix.screeneditor.R
import com.dorrorix.screeneditor.ads.screen.SaleActivity
import com.dorrorix.screeneditor.ads.screen.SubscriptActivity
import com.dorrorix.screeneditor.ads.util.ConstantsAds
import com.dorrorix.screeneditor.ads.util.FbConfigs
import com.dorrorix.screeneditor.ads.util.IabHelper
import com.dorrorix.screeneditor.ads.util.MyPreferenceHelperAds
import com.dorrorix.screeneditor.screens.MainScreen
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** SubscriptActivity, SaleActivity, and ConstantsAds' billing state and events. */
@RunWith(RobolectricTestRunner::class)
class OffersTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val free get() = FbConfigs.getInstance().config.getString("key_free")
    private val paid get() = FbConfigs.getInstance().config.getString("key_paid")
    private val tryButtons = listOf(R.id.btnTry to "sub1_1_try", R.id.lnButton6 to "sub1_2_try")

    @After fun emptyStore() = IabHelper.storeOwned.clear()

    private fun sub() = Robolectric.buildActivity(SubscriptActivity::class.java).setup()
    private fun sale() = Robolectric.buildActivity(SaleActivity::class.java).setup()
    private fun pay() = MyPreferenceHelperAds.getString(MyPreferenceHelperAds.PAY, app)
    private fun useTrial(on: Boolean) = MyPreferenceHelperAds.putBooleanValue(MyPreferenceHelperAds.use_trial, on, app)
    private fun events() = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg.substringBefore(' ') }
    private fun click(a: Activity, id: Int) = assertTrue(a.findViewById<View>(id).performClick())
    private fun press(c: ActivityController<out Activity>, id: Int) { click(c.get(), id); c.pause().resume() } // outcome judged in onResume
    private fun secondOffer(a: Activity) = a.findViewById<View>(R.id.screenMain2).visibility == View.VISIBLE
    private fun assertStays(a: Activity) { assertFalse(a.isFinishing); assertNull(shadowOf(a).nextStartedActivity) }
    private fun assertWentToMain(a: Activity) { // the screen may start MainScreen from onCreate and again from onResume
        assertTrue(a.isFinishing)
        val started = generateSequence { shadowOf(a).nextStartedActivity }.map { it.component?.className }.toSet()
        assertEquals(setOf(MainScreen::class.java.name), started)
    }

    @Test
    fun offersShowOnlyWhileNothingIsOwned() {
        for (offer in listOf(SubscriptActivity::class.java, SaleActivity::class.java)) {
            IabHelper.storeOwned.clear()
            assertStays(Robolectric.buildActivity(offer).setup().get())
            assertEquals(ConstantsAds.NO_PAYMENT, pay())
            for ((sku, state) in listOf(free to ConstantsAds.TRIAL_PAYMENT, paid to ConstantsAds.ALREADY_PAYMENT)) {
                IabHelper.storeOwned.apply { clear(); add(sku) }
                assertWentToMain(Robolectric.buildActivity(offer).setup().get())
                assertEquals(state, pay())
            }
        }
    }

    @Test
    fun subscriptPurchaseBuysPaidAndOpensMain() {
        val c = sub()
        IabHelper.storeOwned += paid
        press(c, R.id.txtPurchase)
        assertEquals(listOf("sub1_1_buy", "sub1_1_buy_success"), events())
        assertEquals(ConstantsAds.ALREADY_PAYMENT, pay())
        assertWentToMain(c.get())
    }

    @Test
    fun subscriptFailedPurchaseShowsSecondOffer() {
        val c = sub()
        press(c, R.id.txtPurchase)
        assertEquals(listOf("sub1_1_buy", "sub1_1_buy_fail"), events())
        assertTrue(secondOffer(c.get())); assertStays(c.get())
    }

    @Test
    fun subscriptTryButtonsBuyTrialThenRecordUseTrial() {
        for ((button, event) in tryButtons) {
            useTrial(false); ShadowLog.clear(); IabHelper.storeOwned.clear()
            val c = sub()
            IabHelper.storeOwned += free
            press(c, button)
            assertEquals(listOf(event, event + "_success"), events())
            assertTrue(MyPreferenceHelperAds.getBooleanValue(MyPreferenceHelperAds.use_trial, app))
            assertEquals(ConstantsAds.TRIAL_PAYMENT, pay())
            assertWentToMain(c.get())
        }
    }

    @Test
    fun tryButtonsBuyPaidOnceTrialIsUsedAndReportFailure() {
        useTrial(true)
        for ((offer, button, event) in listOf(Triple(SubscriptActivity::class.java, R.id.btnTry, "sub1_1_try"),
                Triple(SubscriptActivity::class.java, R.id.lnButton6, "sub1_2_try"), Triple(SaleActivity::class.java, R.id.btnTry, "sub_sale_try"))) {
            ShadowLog.clear(); IabHelper.storeOwned.clear()
            val c = Robolectric.buildActivity(offer).setup()
            IabHelper.storeOwned += free // only a trial purchase would succeed
            press(c, button)
            assertEquals(listOf(event, event + "_fail"), events())
            assertEquals(offer == SaleActivity::class.java, secondOffer(c.get())) // only the sale shows its second offer
            assertStays(c.get())
        }
    }

    @Test
    fun subscriptCancelAndBackShowSecondOfferThenLeave() {
        val a = sub().get()
        click(a, R.id.imgCancel); assertTrue(secondOffer(a))
        click(a, R.id.text_cancel); assertFalse(secondOffer(a)); assertStays(a)
        click(a, R.id.imgCancel); assertWentToMain(a)
        val b = sub().get()
        b.onBackPressed(); assertTrue(secondOffer(b)); assertStays(b)
        b.onBackPressed(); assertWentToMain(b)
    }

    @Test
    fun saleTryBuysTrialAndOpensMain() {
        val c = sale()
        IabHelper.storeOwned += free
        press(c, R.id.btnTry)
        assertEquals(listOf("sub_sale_try", "sub_sale_try_success"), events())
        assertWentToMain(c.get())
    }

    @Test
    fun saleCancelAndBackShowSecondOfferAndOnlyCancelLeaves() {
        val a = sale().get()
        click(a, R.id.imgCancel); assertTrue(secondOffer(a)); assertStays(a)
        click(a, R.id.imgCancel); assertWentToMain(a)
        val b = sale().get()
        b.onBackPressed(); assertTrue(secondOffer(b))
        b.onBackPressed(); assertStays(b)
    }

    /** Branches no offer screen reaches: owning both, an unknown SKU, and the helper freed after each purchase. */
    @Test
    fun billingAnswersDecideStoredPayment() {
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        val helper = IabHelper(activity, ConstantsAds.base64EncodedPublicKey)
        IabHelper.storeOwned += listOf(free, paid, "sub_other")
        assertTrue(ConstantsAds.initSubscription(activity, helper))
        assertEquals(ConstantsAds.TRIAL_PAYMENT, pay())
        ConstantsAds.buySubscription(activity, helper, "sub_other")
        assertEquals(ConstantsAds.NO_PAYMENT, pay())
        assertTrue(ConstantsAds.initSubscription(activity, helper)) // the purchase freed the helper
        IabHelper.storeOwned.clear()
        ConstantsAds.buySubscription(activity, helper, paid)
        assertEquals(ConstantsAds.NO_PAYMENT, pay())
    }
}
