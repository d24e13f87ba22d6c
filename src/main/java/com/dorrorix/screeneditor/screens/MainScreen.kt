/*
 * Main screen of a screen-capture app. On creation it asks for storage permission before wiring
 * the UI, shows or hides a rate row from a saved flag, builds a billing helper, and either
 * schedules or cancels two reminder alarms depending on a stored payment value. Tapping the on/off
 * image checks the overlay permission (API 23+) and then asks for media-projection consent; the
 * consent result creates the capture object, a sound player and starts ScreenCaptureService
 * through that service's static fields. The isStart field tracks whether capture is on and drives
 * the button image. A remote-config country list and a stored launch counter decide whether a
 * rating dialog appears on the first three launches.
 */
package com.dorrorix.screeneditor.screens

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlarmManager
import android.app.AppOpsManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.support.annotation.RequiresApi
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.telephony.TelephonyManager
import android.view.View
import android.widget.Toast
import com.dorrorix.screeneditor.R
import com.dorrorix.screeneditor.ads.AlarmRelaxReceiver
import com.dorrorix.screeneditor.ads.dialog.DialogRate
import com.dorrorix.screeneditor.ads.interfaces.IClickDialog
import com.dorrorix.screeneditor.ads.util.ConstantsAds
import com.dorrorix.screeneditor.ads.util.FbConfigs
import com.dorrorix.screeneditor.ads.util.IabHelper
import com.dorrorix.screeneditor.ads.util.MyPreferenceHelperAds
import com.dorrorix.screeneditor.helper.TakeScreenShot
import com.dorrorix.screeneditor.service.ScreenCaptureService
import kotlinx.android.synthetic.main.activity_main.*
import java.util.Calendar

class MainScreen : AppCompatActivity(), IClickDialog {
    /**
     * Request code for the media-projection consent screen; 101 is the overlay settings screen and
     * 123 the storage permission request.
     */
    private val REQUEST_CODE = 100
    private var takeScreenShot: TakeScreenShot? = null
    private var mHelper: IabHelper? = null
    internal var countryRate: String = ""
    internal var countryCheck = arrayOf<String>()
    /**
     * Set in startProjection, flipped by the app-ops listener while the overlay settings screen is
     * open, and read when code 101 returns.
     */
    var canDraw: Boolean = false
    /**
     * Non-null only between opening the overlay settings screen and its result, where it is
     * unregistered and cleared.
     */
    private var onOpChangedListener: AppOpsManager.OnOpChangedListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // From API 23 storage permission is granted at runtime, so setupView waits for
        // onRequestPermissionsResult; below that it is granted at install and the view is wired at
        // once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 123)
            } else {
                setupView()
            }
        } else {
            setupView()
        }

        // The same check runs in onResume, so the row disappears after returning from a successful
        // rating.
        if (MyPreferenceHelperAds.getBooleanValue(MyPreferenceHelperAds.RateSuccess, applicationContext)) {
            rlRate.visibility = View.GONE
        } else {
            rlRate.visibility = View.VISIBLE
        }
        // The billing helper is built with the public key constant and handed to initSubscription;
        // the !! relies on the assignment just above.
        mHelper = IabHelper(this, ConstantsAds.base64EncodedPublicKey)
        ConstantsAds.initSubscription(this, mHelper!!)
        // A missing value or "NO_PAYMENT" schedules reminders; any other stored value cancels
        // them.
        val ispay = MyPreferenceHelperAds.getString(MyPreferenceHelperAds.PAY, this)
        if (ispay != null) {
            if (ispay.equals("NO_PAYMENT", ignoreCase = true)) {
                setNotify()
            } else {
                // Request codes 0 and 1 with the same receiver component match the PendingIntents
                // made in setNotify, and PendingIntent matching ignores extras, so these cancels
                // remove those two alarms.
                val sender = PendingIntent.getBroadcast(this, 0, Intent(this, AlarmRelaxReceiver::class.java), 0)
                val ams = getSystemService(Context.ALARM_SERVICE) as AlarmManager
                ams.cancel(sender)

                val sender1 = PendingIntent.getBroadcast(this, 1, Intent(this, AlarmRelaxReceiver::class.java), 0)
                ams.cancel(sender1)

            }
        } else {
            setNotify()
        }


        countryRate = FbConfigs.getInstance().config.getString("countryRate")
        // dropLastWhile removes trailing empty entries, so "xx,yy," becomes ["xx","yy"].
        countryCheck = countryRate.split(",".toRegex()).dropLastWhile({ it.isEmpty() }).toTypedArray()
        launchCount = MyPreferenceHelperAds.getIntValue("count", this@MainScreen)
        // The counter is increased and saved before the check, so the first launch reads 1 and the
        // dialog can appear on launches 1, 2 and 3.
        launchCount++
        MyPreferenceHelperAds.putIntValue("count", launchCount, this@MainScreen)

        if (MyPreferenceHelperAds.getIntValue("count", this@MainScreen) <= 3) {
            for (item in countryCheck) {
                // getDeviceCountryCode returns lowercase, so only lowercase config entries can
                // match; a code listed twice would show the dialog twice.
                if (getDeviceCountryCode(this@MainScreen) == item) {
                    val dialogRating = DialogRate(this@MainScreen)
                    dialogRating.show()
                }
            }

        }

    }

    internal var launchCount: Int = 0
    /**
     * Tries the SIM country, then the network country, then the first locale's country, accepting
     * only two-character values, and falls back to "us".
     */
    private fun getDeviceCountryCode(context: Context): String {
        var countryCode: String?
        // Try to get country code from TelephonyManager service
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        countryCode = tm.simCountryIso
        if (countryCode != null && countryCode.length == 2)
            return countryCode.toLowerCase()

        // On CDMA phones the network ISO is not read, so countryCode keeps the SIM value that
        // already failed and the locale is tried next.
        if (tm.phoneType != TelephonyManager.PHONE_TYPE_CDMA) {
            countryCode = tm.networkCountryIso
        }
        if (countryCode != null && countryCode.length == 2)
            return countryCode.toLowerCase()

        // Get country code from Android configuration
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            countryCode = context.resources.configuration.locales.get(0).country
        } else {
            countryCode = context.resources.configuration.locale.country
        }
        if (countryCode != null && countryCode.length == 2)
            return countryCode.toLowerCase()

        // General fallback to "us"
        countryCode = "us"
        return countryCode
    }

    private fun setupView() {
        // Reading the service flag lets the button show "on" when capture was left running from an
        // earlier visit.
        isStart = ScreenCaptureService.isRunning
        changeButtonStart()
        imgState.setOnClickListener {
            startProjection()
        }

        // The capture object exists only on API 21+, and startProjection dereferences it only
        // inside branches guarded by the same check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            takeScreenShot = TakeScreenShot(this)
        }

        swtSound.isChecked = ScreenCaptureService.isSound
        // The switch writes a static flag that ScreenCaptureService reads.
        swtSound.setOnCheckedChangeListener { compoundButton, isChecked ->
            ScreenCaptureService.isSound = isChecked
        }


        img_choice_format_image.setOnClickListener {
            setImageFormat()
        }
        rlChooseFormat.setOnClickListener {
            setImageFormat()
        }
        rlGallery.setOnClickListener {
            val intent = Intent(this, GalleryActivity::class.java)
            startActivity(intent)
        }

        rlRate.setOnClickListener {

            val dialogRate = DialogRate(this)
            // The activity is passed as the IClickDialog callback; its onclick and onclickString
            // bodies do nothing.
            dialogRate.setClick(this)
            dialogRate.show()
        }
    }

    /**
     * No item is preselected (-1); a choice updates the label and the static image type read by
     * the service, then closes the dialog.
     */
    private fun setImageFormat() {
        var levelDialog: AlertDialog? = null
        val arrayFormat = arrayOf<CharSequence>("PNG", "JPG")
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Choose the photo format?")
        builder.setSingleChoiceItems(arrayFormat, -1) { dialog, item ->
            when (item) {
                0 -> { txtFormat.text = ".PNG"; ScreenCaptureService.typeImage = "png" }

                1 -> { txtFormat.text = ".JPG"; ScreenCaptureService.typeImage = "jpg" }

            }
            // levelDialog is assigned before show, so it is non-null by the time a choice can be
            // clicked.
            levelDialog!!.dismiss()
        }
        levelDialog = builder.create()
        levelDialog!!.show()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Code 123 matches the storage request in onCreate. The view is set up only after the
        // grant, and a denial or a cancelled request (no results) closes the activity.
        if (requestCode == 123) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setupView()
                takeScreenShot = TakeScreenShot(this)
            } else {
                Toast.makeText(this, "You need agree a permission to continue!", Toast.LENGTH_SHORT).show()
                finish()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        if (MyPreferenceHelperAds.getBooleanValue(MyPreferenceHelperAds.RateSuccess, applicationContext)) {
            rlRate.visibility = View.GONE
        } else {
            rlRate.visibility = View.VISIBLE
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                Toast.makeText(this@MainScreen, R.string.msg_begin_take, Toast.LENGTH_SHORT).show()
                isStart = true
                changeButtonStart()
                // A fresh capture object is stored on the service and started with the consent
                // result and data; the activity's own instance is used only to build the consent
                // intent.
                ScreenCaptureService.takeScreenShot = TakeScreenShot(this)
                ScreenCaptureService.takeScreenShot!!.startProjection(this, resultCode, data)
                ScreenCaptureService.mp = MediaPlayer.create(this@MainScreen, R.raw.sound)
                val captureIntent = Intent(this@MainScreen, ScreenCaptureService::class.java)
                startService(captureIntent)
            } else {
                Toast.makeText(this@MainScreen, R.string.msg_end_take, Toast.LENGTH_SHORT).show()
            }
        }

        // Returning from the overlay settings screen: the listener is removed first so later
        // app-ops changes no longer touch canDraw.
        if (requestCode == 101) {
            if (onOpChangedListener != null) {
                val appOps = getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
                appOps.stopWatchingMode(onOpChangedListener)
                onOpChangedListener = null
            }
            // If overlay permission was not granted, nothing happens and the user must tap again.
            if (canDraw) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (isStart) {
                        isStart = false
                        val captureIntent = Intent(this@MainScreen, ScreenCaptureService::class.java)
                        stopService(captureIntent)
                        changeButtonStart()
                        Toast.makeText(this@MainScreen, R.string.msg_end_take, Toast.LENGTH_SHORT).show()
                    } else {
                        startActivityForResult(takeScreenShot!!.getProjectIntent(), REQUEST_CODE)
                    }
                } else {
                    Toast.makeText(this, "My app is not supported in your device SDK Version under 21!", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    @SuppressLint("NewApi")
    private fun startProjection() {
        val appOps = getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Settings.canDrawOverlays exists only from API 23, which this branch guarantees.
            canDraw = Settings.canDrawOverlays(this)
            if (!canDraw) {
                // Toggle the overlay flag when this app's overlay permission changes
                onOpChangedListener = object : AppOpsManager.OnOpChangedListener {
                    override fun onOpChanged(op: String?, changedPackage: String?) {
                        if (packageName == changedPackage && AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW == op) {
                            // The flag is flipped rather than re-read; starting from false, one
                            // grant makes it true, while a grant followed by a revoke gives two
                            // callbacks and leaves it false.
                            canDraw = !canDraw
                        }
                    }
                }

                // A null package watches the op for every app, so the callback filters on this
                // package name.
                appOps.startWatchingMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, null, onOpChangedListener)
                startActivityForResult(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")),
                        101)

            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (isStart) {
                        isStart = false
                        val captureIntent = Intent(this@MainScreen, ScreenCaptureService::class.java)
                        stopService(captureIntent)
                        changeButtonStart()
                        Toast.makeText(this@MainScreen, R.string.msg_end_take, Toast.LENGTH_SHORT).show()
                    } else {
                        startActivityForResult(takeScreenShot!!.getProjectIntent(), REQUEST_CODE)
                    }
                } else {
                    Toast.makeText(this, "My app is not supported in your device SDK Version under 21!", Toast.LENGTH_LONG).show()
                }
            }
        } else {
            // Below API 23 the overlay permission comes with installation, so no settings
            // round-trip is needed.
            canDraw = true
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (isStart) {
                    isStart = false
                    val captureIntent = Intent(this@MainScreen, ScreenCaptureService::class.java)
                    stopService(captureIntent)
                    changeButtonStart()
                    Toast.makeText(this@MainScreen, R.string.msg_end_take, Toast.LENGTH_SHORT).show()
                } else {
                    startActivityForResult(takeScreenShot!!.getProjectIntent(), REQUEST_CODE)
                }
            } else {
                Toast.makeText(this, "My app is not supported in your device SDK Version under 21!", Toast.LENGTH_LONG).show()
            }
        }


    }

    /**
     * The image shows the on or off state from isStart and must be called after every change to
     * it.
     */
    private fun changeButtonStart() {
        if (isStart) {
            imgState.setImageResource(R.mipmap.btn_on)
        } else {
            imgState.setImageResource(R.mipmap.btn_turn_off)
        }
    }

    /**
     * True while capture is on; set when consent is given and cleared when the service is stopped.
     */
    private var isStart = false


    override fun onclick(check: Boolean) {

    }

    override fun onclickString(check: String?) {

    }


    /**
     * Schedules up to two repeating RTC alarms to AlarmRelaxReceiver, each skipped once its
     * preference flag is set; RTC alarms do not wake the device and fire when it is next awake.
     */
    private fun setNotify() {

        val intent = Intent(this@MainScreen, AlarmRelaxReceiver::class.java)
        if (!MyPreferenceHelperAds.getBooleanValue(MyPreferenceHelperAds.notifiSub, this)) {
            val calendar = Calendar.getInstance()
            val currentCal = Calendar.getInstance()
            intent.putExtra("count", 2)
            intent.putExtra("type", "notiSub")
            // A copy is passed so this PendingIntent keeps count 2 and "notiSub" before the shared
            // intent is overwritten in the second block.
            val sender = PendingIntent.getBroadcast(this@MainScreen, 0, Intent(intent), 0)
            val ams = getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val timest = AlarmManager.INTERVAL_DAY
            // Hour, minute and second are set but not milliseconds, so the trigger keeps the
            // current millisecond fraction.
            calendar.set(Calendar.HOUR_OF_DAY, 9)
            calendar.set(Calendar.MINUTE, 0)
            calendar.set(Calendar.SECOND, 0)

            val calmil = calendar.timeInMillis
            // At 14:30 the 9:00 time has passed, so the first trigger moves to 9:00 tomorrow and
            // then repeats every 24 hours.
            if (calmil >= currentCal.timeInMillis) {
                ams.setRepeating(AlarmManager.RTC, calmil, timest, sender)
            } else {
                calendar.add(Calendar.DAY_OF_MONTH, 1)
                val calmilchange = calendar.timeInMillis
                ams.setRepeating(AlarmManager.RTC, calmilchange, timest, sender)
            }
        }

        if (!MyPreferenceHelperAds.getBooleanValue(MyPreferenceHelperAds.notifi_old, this)) {
            val calendar = Calendar.getInstance()
            val currentCal = Calendar.getInstance()
            intent.putExtra("count", 3)
            intent.putExtra("type", "notiSale")
            val sender = PendingIntent.getBroadcast(this@MainScreen, 1, intent, 0)
            val ams = getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // The second alarm repeats every three days at 10:00 with request code 1, so it stays
            // separate from the first alarm.
            val timest = AlarmManager.INTERVAL_DAY * 3
            calendar.set(Calendar.HOUR_OF_DAY, 10)
            calendar.set(Calendar.MINUTE, 0)
            calendar.set(Calendar.SECOND, 0)

            val calmil = calendar.timeInMillis
            if (calmil >= currentCal.timeInMillis) {
                ams.setRepeating(AlarmManager.RTC, calmil, timest, sender)
            } else {
                calendar.add(Calendar.DAY_OF_MONTH, 1)
                val calmilchange = calendar.timeInMillis
                ams.setRepeating(AlarmManager.RTC, calmilchange, timest, sender)
            }
        }
    }
}
