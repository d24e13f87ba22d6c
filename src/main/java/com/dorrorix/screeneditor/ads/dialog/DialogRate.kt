/*
 * Shows a five-star rating prompt as a non-cancelable dialog and reacts to a single tap. A tap on
 * a star first resets all five images through hideStar and then highlights the chosen one. Stars 1
 * to 3 only close the dialog. Stars 4 and 5 log a "click_rate" event, open this package's store
 * listing and save RateSuccess before closing. The Maybe text just closes the dialog. The views
 * come from the dialog_rate layout, so onCreate must set the content before any star is touched.
 */
package com.dorrorix.screeneditor.ads.dialog

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.Window

import com.dorrorix.screeneditor.R
import com.dorrorix.screeneditor.ads.interfaces.IClickDialog
import com.dorrorix.screeneditor.ads.util.ConstantsAds
import com.dorrorix.screeneditor.ads.util.MyPreferenceHelperAds

import kotlinx.android.synthetic.main.dialog_rate.*

class DialogRate(internal var context: Context) : Dialog(context, R.style.DialogCustomTheme), View.OnClickListener {
    // Set through setClick and null until then.
    private var iClickDialog: IClickDialog? = null

    override fun onClick(v: View?) {
        if (v != null && v.getId() == R.id.imgStar1) {
            hideStar()
            imgStar1.setImageResource(R.drawable.ic_rate_1)
            dismiss()
        } else if (v != null && v.getId() == R.id.imgStar2) {
            hideStar()
            imgStar2.setImageResource(R.drawable.ic_rate_2)
            dismiss()
        } else if (v != null && v.getId() == R.id.imgStar3) {
            hideStar()
            imgStar3.setImageResource(R.drawable.ic_rate_3)
            dismiss()
        } else if (v != null && v.getId() == R.id.imgStar4) {
            hideStar()
            imgStar4.setImageResource(R.drawable.ic_rate_4)
            ConstantsAds.putEvent("click_rate", context)
            // The market scheme opens the installed store app straight on this package's page.
            val uri = Uri.parse("market://details?id=" + context.getPackageName())
            val intent = Intent(Intent.ACTION_VIEW, uri)
            // NO_HISTORY keeps the store page out of the back stack once the user leaves it.
            // NEW_DOCUMENT with MULTIPLE_TASK opens the page in its own task instead of on top of
            // this app.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_DOCUMENT or Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
            try {
                context.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                // If no app handles the market scheme, startActivity throws
                // ActivityNotFoundException, and the same listing is opened as a web page instead.
                context.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())
                    )
                )
            }
            // Written after the store launch, so an exception from the fallback launch leaves
            // RateSuccess unset.
            MyPreferenceHelperAds.putBooleanValue(MyPreferenceHelperAds.RateSuccess, true, context)
            dismiss()
        } else if (v != null && v.getId() == R.id.imgStar5) {
            hideStar()
            imgStar5.setImageResource(R.drawable.ic_rate_5)
            ConstantsAds.putEvent("click_rate", context)
            val uri = Uri.parse("market://details?id=" + context.getPackageName())
            val intent = Intent(Intent.ACTION_VIEW, uri)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_DOCUMENT or Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
            try {
                context.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                context.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())
                    )
                )
            }
            MyPreferenceHelperAds.putBooleanValue(MyPreferenceHelperAds.RateSuccess, true, context)
            dismiss()
        } else if (v != null && v.getId() == R.id.txtMaybe) {
            dismiss()
        }
    }

    // Puts every star back to its unselected image, so after a tap only the tapped star shows its
    // highlighted image.
    fun hideStar() {
        imgStar1.setImageResource(R.drawable.ic_rate_1_f)
        imgStar2.setImageResource(R.drawable.ic_rate_2_f)
        imgStar3.setImageResource(R.drawable.ic_rate_3_f)
        imgStar4.setImageResource(R.drawable.ic_rate_4_f)
        imgStar5.setImageResource(R.drawable.ic_rate_5_f)
    }

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before setContentView, because the platform rejects window feature requests
        // once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Outside taps and the default Back handling cannot close the dialog. Only the taps
        // handled in onClick and the onBackPressed override do.
        setCancelable(false)
        setContentView(layoutInflater.inflate(R.layout.dialog_rate, null))
        // The synthetic view references resolve only after setContentView, so the listeners are
        // attached here.
        imgStar5.setOnClickListener(this)
        imgStar4.setOnClickListener(this)
        imgStar3.setOnClickListener(this)
        imgStar2.setOnClickListener(this)
        imgStar1.setOnClickListener(this)
        txtMaybe.setOnClickListener(this)

    }

    fun setClick(iClickDialog: IClickDialog) {
        this.iClickDialog = iClickDialog
    }

    // With setCancelable(false) the inherited handler does not cancel, so the explicit dismiss is
    // what lets Back close the dialog.
    override fun onBackPressed() {
        super.onBackPressed()
        dismiss()
    }
}
