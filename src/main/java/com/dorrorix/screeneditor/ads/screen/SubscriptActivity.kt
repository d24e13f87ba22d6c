/*
 * Shows a subscription offer screen and decides whether the user has to stay on it. On creation it
 * sets up an IabHelper and queries the inventory. A purchase matching the remotely configured
 * "key_free" or "key_paid" SKU is saved as the PAY preference and sends the user to MainScreen;
 * otherwise NO_PAYMENT is saved. Purchase buttons start a subscription and store which button was
 * pressed in checkClickPay. onResume pairs that marker with the current PAY value to log a success
 * or fail event, then either leaves for MainScreen or reveals the second offer layout. The check
 * flag is shared by the cancel, back and resume paths to show screenMain2 only once.
 */
package com.dorrorix.screeneditor.ads.screen

import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.AppCompatImageView
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.dorrorix.screeneditor.R
import com.dorrorix.screeneditor.ads.util.ConstantsAds
import com.dorrorix.screeneditor.ads.util.FbConfigs
import com.dorrorix.screeneditor.ads.util.IabHelper
import com.dorrorix.screeneditor.ads.util.IabResult
import com.dorrorix.screeneditor.ads.util.Inventory
import com.dorrorix.screeneditor.ads.util.MyPreferenceHelperAds
import com.dorrorix.screeneditor.screens.MainScreen

class SubscriptActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * Created in onCreate and used by the purchase buttons and onActivityResult, so the click
     * handlers rely on onCreate having assigned it before they dereference it with !!.
     */
    private var mHelper: IabHelper? = null
    /**
     * Stays false until screenMain2 has been made visible once; after that, the next cancel or
     * back press leaves for MainScreen instead.
     */
    var check=false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sub_main)
        mHelper = IabHelper(this@SubscriptActivity, ConstantsAds.base64EncodedPublicKey)
        try
        {
            // Setup reports back through the listener, so the view wiring after this block runs
            // whatever the billing outcome is.
            mHelper!!.startSetup(object : IabHelper.OnIabSetupFinishedListener {
                override fun onIabSetupFinished(result: IabResult) {
                    Log.e("Sdsdsd","1")
                    if (result.isSuccess) {
                        Log.e("Sdsdsd","2")
                        mHelper!!.queryInventoryAsync(object : IabHelper.QueryInventoryFinishedListener {
                            override fun onQueryInventoryFinished(result: IabResult, inventory: Inventory?) {

                               when {
                                    // The free SKU is tested first, so a user owning both the free
                                    // and paid SKUs is recorded as TRIAL_PAYMENT.
                                    inventory!!.hasPurchase(FbConfigs.getInstance().config.getString("key_free")) -> {
                                       MyPreferenceHelperAds.setString(this@SubscriptActivity,
                                               MyPreferenceHelperAds.PAY, ConstantsAds.TRIAL_PAYMENT)
                                       startActivity(Intent(this@SubscriptActivity, MainScreen::class.java))
                                        finish()
                                    }
                                    // finish() does not end this callback, so the ALREADY_PAYMENT
                                    // preference below is still written after the activity is
                                    // asked to close.
                                    inventory.hasPurchase(FbConfigs.getInstance().config.getString("key_paid")) -> {
                                        startActivity(Intent(this@SubscriptActivity, MainScreen::class.java))
                                        finish()
                                        MyPreferenceHelperAds.setString(this@SubscriptActivity,
                                                MyPreferenceHelperAds.PAY, ConstantsAds.ALREADY_PAYMENT)
                                       Log.e("Sdsdsd","4")
                                    }
                                    else -> {
                                       // With no matching purchase the screen stays open and PAY
                                       // is set to NO_PAYMENT, which later sends onResume down its
                                       // failure path.
                                       Log.e("Sdsdsd","5")
                                       MyPreferenceHelperAds.setString(this@SubscriptActivity,
                                               MyPreferenceHelperAds.PAY, ConstantsAds.NO_PAYMENT)
                                    }
                                }
                            }
                        })
                    } else {
                        // A failed setup is recorded exactly like having no purchase.
                        Log.e("Sdsdsd","6")
                        MyPreferenceHelperAds.setString(this@SubscriptActivity,
                                MyPreferenceHelperAds.PAY, ConstantsAds.NO_PAYMENT)
                    }
                }
            })
        }
        catch (e: IabHelper.IabAsyncInProgressException)
        {
            e.printStackTrace()
        }

        var  text_cancel:TextView =findViewById(R.id.text_cancel)

        // ORing in the underline flag keeps any paint flags the TextView already has.
        text_cancel.paintFlags=text_cancel.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        findViewById<AppCompatImageView>(R.id.imgCancel).setOnClickListener(this)
        findViewById<TextView>(R.id.txtPurchase).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.btnTry).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.lnButton6).setOnClickListener(this)
        findViewById<TextView>(R.id.text_cancel).setOnClickListener(this)

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (mHelper == null) { return }
        // handleActivityResult returns true when the result belongs to the billing purchase flow;
        // only other results are passed on to the superclass.
        if (mHelper!!.handleActivityResult(requestCode, resultCode, data)) {
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onClick(v: View?) {
        when {
            // First press shows the second offer screen, the next one leaves to the main screen
            v != null && v.id == R.id.imgCancel -> if (!check) {
                check=true
                val adLayout=findViewById<ConstraintLayout>(R.id.screenMain2)
                adLayout.visibility=View.VISIBLE
            }
                else {
                startActivity(Intent(this@SubscriptActivity, MainScreen::class.java))
                finish()
            }
            // Always buys the paid SKU and leaves the marker "sub1_1_buy" so that onResume can log
            // this purchase's outcome.
            v != null && v.id == R.id.txtPurchase -> {
                ConstantsAds.putEvent("sub1_1_buy", this)
                ConstantsAds.buySubscription(this,
                        mHelper!!,
                        FbConfigs.getInstance().config.getString("key_paid"))
                MyPreferenceHelperAds.setString(this,
                        MyPreferenceHelperAds.checkClickPay, "sub1_1_buy")
            }
            v != null && v.id == R.id.btnTry -> {
                ConstantsAds.putEvent("sub1_1_try", this)
                // use_trial is set to true in onResume after a successful trial, so a returning
                // user gets the paid SKU. For example, use_trial false means key_free, and true
                // means key_paid.
                if (MyPreferenceHelperAds.getBooleanValue(MyPreferenceHelperAds.use_trial, this)) {
                    ConstantsAds.buySubscription(this,
                            mHelper!!,
                            FbConfigs.getInstance().config.getString("key_paid"))
                } else {

                    ConstantsAds.buySubscription(this,
                            mHelper!!,
                            FbConfigs.getInstance().config.getString("key_free"))
                }
                MyPreferenceHelperAds.setString(this,
                        MyPreferenceHelperAds.checkClickPay, "sub1_1_try")
            }
            // Same SKU choice as btnTry; only the event name and the stored marker ("sub1_2_try")
            // differ.
            v != null && v.id == R.id.lnButton6 -> {
                ConstantsAds.putEvent("sub1_2_try", this)
                if (MyPreferenceHelperAds.getBooleanValue(MyPreferenceHelperAds.use_trial, this)) {
                    ConstantsAds.buySubscription(this,
                            mHelper!!,
                            FbConfigs.getInstance().config.getString("key_paid"))
                } else {

                    ConstantsAds.buySubscription(this,
                            mHelper!!,
                            FbConfigs.getInstance().config.getString("key_free"))
                }

                MyPreferenceHelperAds.setString(this,
                        MyPreferenceHelperAds.checkClickPay, "sub1_2_try")
            }
            // Hides the second layout without resetting check, so the next cancel or back press
            // leaves the screen.
            v != null&&v.id== R.id.text_cancel->{
                val adLayout=findViewById<ConstraintLayout>(R.id.screenMain2)
                adLayout.visibility=View.GONE
            }
        }
    }

    /**
     * Does not call super, so back never closes the activity directly. The first press reveals
     * screenMain2, and a later press hides it and opens MainScreen.
     */
    override fun onBackPressed() {

        if (!check) {
                check=true
                val adLayout=findViewById<ConstraintLayout>(R.id.screenMain2)
                adLayout.visibility=View.VISIBLE
            }
            else {
            val adLayout=findViewById<ConstraintLayout>(R.id.screenMain2)
                adLayout.visibility=View.GONE
               startActivity(Intent(this@SubscriptActivity, MainScreen::class.java))
                finish()
            }


        // Clears the click marker on every back press, so onResume will not attribute a result to
        // an earlier button.
        MyPreferenceHelperAds.setString(this,
                MyPreferenceHelperAds.checkClickPay, "fail")
    }

    override fun onResume() {
        super.onResume()

        // Read before the reset at the end of this method, so it reflects the last button pressed
        // since the previous reset.
        val checkClickPay=MyPreferenceHelperAds.getString(MyPreferenceHelperAds.checkClickPay,this)
        Log.e("sdsdsd","1211212")
        if(  MyPreferenceHelperAds.getString(MyPreferenceHelperAds.PAY, this)!=null) {

        Log.e("sdsdsd","1211212")
                // Any PAY value ending with NO_PAYMENT counts as failure. For example, marker
                // "sub1_1_buy" logs "sub1_1_buy_fail" and reveals screenMain2 if it has not been
                // shown yet, while the try markers only log an event. The marker "fail" matches no
                // branch, so nothing happens.
                if (MyPreferenceHelperAds.getString(MyPreferenceHelperAds.PAY, this).endsWith(ConstantsAds.NO_PAYMENT)) {
                    when (checkClickPay) {
                        "sub1_1_buy" -> {
                            ConstantsAds.putEvent("sub1_1_buy_fail", this)
                            if (!check) {
                                check=true
                                val adLayout=findViewById<ConstraintLayout>(R.id.screenMain2)
                                adLayout.visibility=View.VISIBLE
                            }
                        }
                        "sub1_1_try" -> ConstantsAds.putEvent("sub1_1_try_fail", this)
                        "sub1_2_try" -> ConstantsAds.putEvent("sub1_2_try_fail", this)
                    }
                } else {
Log.e("sdsdsd","1211212")
                    // Every other PAY value counts as success. Trial markers also set use_trial so
                    // later tries buy the paid SKU.
                    when (checkClickPay) {
                        "sub1_1_buy" -> ConstantsAds.putEvent("sub1_1_buy_success", this)
                        "sub1_1_try" -> {
                            ConstantsAds.putEvent("sub1_1_try_success", this)
                            MyPreferenceHelperAds.putBooleanValue(MyPreferenceHelperAds.use_trial, true, this)
                        }
                        "sub1_2_try" -> {
                            MyPreferenceHelperAds.putBooleanValue(MyPreferenceHelperAds.use_trial, true, this)
                            ConstantsAds.putEvent("sub1_2_try_success", this)
                        }
                    }
                    // Reached for any non-NO_PAYMENT state, including marker "fail", so a user
                    // already recorded as paying leaves on every resume.
                    startActivity(Intent(this@SubscriptActivity, MainScreen::class.java))
                    finish()
                }
        }

        // Resetting the marker stops a later resume without a new click from logging the same
        // event again.
        MyPreferenceHelperAds.setString(this,
                MyPreferenceHelperAds.checkClickPay, "fail")
    }

    override fun onDestroy() {

        super.onDestroy()
        // Writes "Sub" to the mainSub preference each time this activity is destroyed, whichever
        // path closed it.
        MyPreferenceHelperAds.setString(this,MyPreferenceHelperAds.mainSub,"Sub")
    }

}
