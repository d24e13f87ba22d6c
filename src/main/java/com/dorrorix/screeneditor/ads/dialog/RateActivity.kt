/*
 * Offers the same five-star rating prompt as a full activity, using the dialog_rate layout with
 * finish in place of dismiss. A tap resets all stars through hideStar and highlights the chosen
 * one. Stars 1 to 3 only close the screen. Stars 4 and 5 log "click_rate", open the store listing
 * for this package and set RateSuccess before closing. Maybe and Back close the screen without
 * saving anything.
 */
package com.dorrorix.screeneditor.ads.dialog

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View

import com.dorrorix.screeneditor.R
import com.dorrorix.screeneditor.ads.util.ConstantsAds
import com.dorrorix.screeneditor.ads.util.MyPreferenceHelperAds

import kotlinx.android.synthetic.main.dialog_rate.*

class RateActivity : AppCompatActivity(), View.OnClickListener {

    override fun onClick(v: View?) {
        if (v!=null&&v.id == R.id.imgStar1) {
            hideStar()
            imgStar1.setImageResource(R.drawable.ic_rate_1)
            finish()
        } else if (v!=null&&v.id == R.id.imgStar2) {
            hideStar()
            imgStar2.setImageResource(R.drawable.ic_rate_2)
            finish()
        } else if (v!=null&&v.id == R.id.imgStar3) {
            hideStar()
            imgStar3.setImageResource(R.drawable.ic_rate_3)
            finish()
        } else if (v!=null&&v.id == R.id.imgStar4) {
            hideStar()
            imgStar4.setImageResource(R.drawable.ic_rate_4)
            // Logged before the store launch, so the event is sent even if opening the listing
            // fails.
            ConstantsAds.putEvent("click_rate", this)
            val uri = Uri.parse("market://details?id=" + getPackageName())
            val intent = Intent(Intent.ACTION_VIEW, uri)
            // These flags keep the store page out of the history and put it in its own task, apart
            // from this app's task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_DOCUMENT or Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
            try {
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                // Reached only when no app handles the market scheme; the http address opens the
                // listing in a browser instead.
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())
                    )
                )
            }
            // Saved as true only on the 4 and 5 star paths; lower stars and Maybe leave it
            // untouched.
            MyPreferenceHelperAds.putBooleanValue(MyPreferenceHelperAds.RateSuccess, true, this)
            finish()
        } else if (v!=null&&v.id == R.id.imgStar5) {
            hideStar()
            imgStar5.setImageResource(R.drawable.ic_rate_5)
            ConstantsAds.putEvent("click_rate", this)
            val uri = Uri.parse("market://details?id=" + getPackageName())
            val intent = Intent(Intent.ACTION_VIEW, uri)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_DOCUMENT or Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
            try {
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())
                    )
                )
            }
            MyPreferenceHelperAds.putBooleanValue(MyPreferenceHelperAds.RateSuccess, true, this)
            finish()
        } else if (v!=null&&v.id == R.id.txtMaybe) {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_rate)
        // On API levels below O the activity is forced to portrait. On O and later the requested
        // orientation is left as it is.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        }
        // Every star and the Maybe text share onClick, which tells them apart by view id.
        imgStar5.setOnClickListener(this)
        imgStar4.setOnClickListener(this)
        imgStar3.setOnClickListener(this)
        imgStar2.setOnClickListener(this)
        imgStar1.setOnClickListener(this)
        txtMaybe.setOnClickListener(this)

    }

    // Resets all five stars to their unselected images, so at most one highlighted image remains
    // after a tap.
    fun hideStar() {
        imgStar1.setImageResource(R.drawable.ic_rate_1_f)
        imgStar2.setImageResource(R.drawable.ic_rate_2_f)
        imgStar3.setImageResource(R.drawable.ic_rate_3_f)
        imgStar4.setImageResource(R.drawable.ic_rate_4_f)
        imgStar5.setImageResource(R.drawable.ic_rate_5_f)
    }

    // Leaves without logging an event or touching RateSuccess.
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }
}
