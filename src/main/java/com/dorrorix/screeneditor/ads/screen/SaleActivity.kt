/*
 * Runs a subscription sales screen on top of an IabHelper billing helper and sends the user on to
 * MainScreen once the screen is settled. onCreate builds the helper and leaves at once when
 * initSubscription reports true. Otherwise the Try button starts a purchase and stores
 * "sub_sale_try" in checkClickPay. When the purchase flow returns, onActivityResult feeds the
 * helper, and onResume reads PAY and checkClickPay to log success or failure, then clears
 * checkClickPay to "fail". Cancel and Back first reveal the second offer view screenMain2, and a
 * second Cancel opens MainScreen.
 */
package com.dorrorix.screeneditor.ads.screen

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View

import com.dorrorix.screeneditor.R
import com.dorrorix.screeneditor.ads.util.ConstantsAds
import com.dorrorix.screeneditor.ads.util.FbConfigs
import com.dorrorix.screeneditor.ads.util.IabHelper
import com.dorrorix.screeneditor.ads.util.MyPreferenceHelperAds
import com.dorrorix.screeneditor.screens.MainScreen

import kotlinx.android.synthetic.main.activity_sub_sale.*

class SaleActivity : AppCompatActivity(), View.OnClickListener {
    // Created in onCreate before the buttons get their listeners, so the button handlers treat it
    // as non-null.
    private var mHelper: IabHelper? = null
    // True once screenMain2 has been shown. Cancel, Back and a failed purchase all set it, and
    // after that Cancel leaves for MainScreen.
    var check = false
    override fun onClick(v: View?) {
        if (v!=null&&v.id == R.id.imgCancel) {
            if (!check) {
                check = true
                screenMain2.setVisibility(View.VISIBLE)
            } else {
                startActivity(Intent(this, MainScreen::class.java))
                finish()
            }
        } else if (v!=null&&v.id == R.id.btnTry) {
            ConstantsAds.putEvent("sub_sale_try", this)
            // If use_trial is already true, the remote "key_paid" product is bought; otherwise
            // "key_free" is bought.
            if (MyPreferenceHelperAds.getBooleanValue(MyPreferenceHelperAds.use_trial, this)) ConstantsAds.buySubscription(
                this@SaleActivity,
                mHelper!!,
                FbConfigs.getInstance().config.getString("key_paid")
            ) else ConstantsAds.buySubscription(
                this@SaleActivity,
                mHelper!!,
                FbConfigs.getInstance().config.getString("key_free")
            )
            // Marks the pending purchase so the next onResume knows the user came back from this
            // button.
            MyPreferenceHelperAds.setString(
                this@SaleActivity,
                MyPreferenceHelperAds.checkClickPay,
                "sub_sale_try"
            )
        }
    }

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sub_sale)
        mHelper = IabHelper(this@SaleActivity, ConstantsAds.base64EncodedPublicKey)
        // When this returns true the sales screen is skipped: MainScreen starts and this activity
        // finishes, though the listeners below are still attached.
        if (ConstantsAds.initSubscription(this@SaleActivity, mHelper!!)) {
            startActivity(Intent(this@SaleActivity, MainScreen::class.java))
            finish()
        }
        imgCancel.setOnClickListener(this)
        btnTry.setOnClickListener(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (mHelper == null) return
        // The helper gets the first look, and only results it does not handle reach the default
        // handling.
        if (!mHelper!!.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    // Back reveals the second offer screen instead of leaving
    override fun onBackPressed() {
        if (!check) {
            check = true
            screenMain2.setVisibility(View.VISIBLE)
        }
        // Clears the pending marker so a later onResume does not count a purchase from this
        // button.
        MyPreferenceHelperAds.setString(
            this@SaleActivity,
            MyPreferenceHelperAds.checkClickPay,
            "fail"
        )
    }

    override fun onResume() {
        super.onResume()
        val checkPay = MyPreferenceHelperAds.getString(
            MyPreferenceHelperAds.checkClickPay,
            this@SaleActivity
        )
        // The else below belongs to the inner if, so a null PAY does nothing here. For example, a
        // PAY ending with NO_PAYMENT together with checkPay "sub_sale_try" logs the fail event and
        // shows screenMain2. Any other non-null PAY stores ALREADY_PAYMENT when checkPay is
        // "sub_sale_try", and then always opens MainScreen.
        if (MyPreferenceHelperAds.getString(
                MyPreferenceHelperAds.PAY,
                this@SaleActivity
            ) != null
        ) if (MyPreferenceHelperAds.getString(
                MyPreferenceHelperAds.PAY,
                this@SaleActivity
            ).endsWith(
                ConstantsAds.NO_PAYMENT
            )
        ) when (checkPay) {
            "sub_sale_try" -> {
                ConstantsAds.putEvent("sub_sale_try_fail", this)
                if (!check) {
                    check = true
                    screenMain2.setVisibility(View.VISIBLE)
                }
            }
        } else {
            when (checkPay) {
                "sub_sale_try" -> {
                    MyPreferenceHelperAds.setString(
                        this@SaleActivity,
                        MyPreferenceHelperAds.PAY,
                        ConstantsAds.ALREADY_PAYMENT
                    )
                    ConstantsAds.putEvent("sub_sale_try_success", this)
                }
            }
            startActivity(Intent(this@SaleActivity, MainScreen::class.java))
            finish()
        }
        // Runs on every resume, so each Try tap is judged only once; a later resume sees "fail"
        // and logs nothing.
        MyPreferenceHelperAds.setString(
            this@SaleActivity,
            MyPreferenceHelperAds.checkClickPay,
            "fail"
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        // Written whenever the activity is destroyed, whether the user bought, cancelled or was
        // sent on by onCreate.
        MyPreferenceHelperAds.setString(
            this@SaleActivity,
            MyPreferenceHelperAds.mainSub,
            "Sub"
        )
    }
}
