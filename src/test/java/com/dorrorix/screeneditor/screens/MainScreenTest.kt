/*
 * Robolectric tests of MainScreen: each builds the activity through create, start and resume, then
 * reads its views, dialogs, toasts, started activities, alarms and notifications. launch() grants
 * storage access first so the screen skips its permission request; the one test that wants that
 * request builds the activity itself. IabHelper.storeOwned, ScreenCaptureService.typeImage and
 * ScreenCaptureService.isSound are static, so a test's changes would reach later tests; restore()
 * puts back the values the others expect. Preferences and the SIM country set in a test apply to
 * every activity launched later in that same test.
 */
package com.dorrorix.screeneditor.screens

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Looper
import android.support.v7.app.AlertDialog
import android.telephony.TelephonyManager
import android.view.View
import android.widget.Switch
import android.widget.TextView
import com.dorrorix.screeneditor.R
import com.dorrorix.screeneditor.ads.dialog.DialogRate
import com.dorrorix.screeneditor.ads.screen.SaleActivity
import com.dorrorix.screeneditor.ads.screen.SubscriptActivity
import com.dorrorix.screeneditor.ads.util.ConstantsAds
import com.dorrorix.screeneditor.ads.util.FbConfigs
import com.dorrorix.screeneditor.ads.util.IabHelper
import com.dorrorix.screeneditor.ads.util.MyPreferenceHelperAds
import com.dorrorix.screeneditor.service.ScreenCaptureService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun launch(): MainScreen {
        // Granted before the build because MainScreen requests this permission at creation when it
        // is missing, and a denial finishes the screen.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        return Robolectric.buildActivity(MainScreen::class.java).setup().get()
    }

    @After
    fun restore() {
        // Empty means the billing helper owns nothing, so a launch counts as unpaid and the
        // reminders get scheduled.
        IabHelper.storeOwned.clear()
        // png and sound-on are what other tests assume: CaptureTest expects a .png file, and the
        // switch test expects the switch checked at launch.
        ScreenCaptureService.typeImage = "png"
        ScreenCaptureService.isSound = true
    }

    @Test
    fun launchShowsTheControlsAndHidesTheRateRowOnceRated() {
        val main = launch()
        // On a fresh install all five are visible, the rate row included, since no rating has been
        // recorded yet.
        for (id in intArrayOf(R.id.imgState, R.id.swtSound, R.id.txtFormat, R.id.rlGallery, R.id.rlRate)) {
            assertEquals(View.VISIBLE, main.findViewById<View>(id).visibility)
        }
        main.findViewById<View>(R.id.rlGallery).performClick()
        // nextStartedActivity takes the start off Robolectric's queue, so the gallery must be the
        // first activity started by the click.
        assertEquals(GalleryActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        main.findViewById<View>(R.id.rlRate).performClick()
        assertTrue(ShadowDialog.getLatestDialog() is DialogRate)

        // A recorded successful rating must hide the rate row on a new launch, so a fresh activity
        // is built to check it.
        MyPreferenceHelperAds.putBooleanValue(MyPreferenceHelperAds.RateSuccess, true, app)
        val rated = Robolectric.buildActivity(MainScreen::class.java).setup().get()
        assertEquals(View.GONE, rated.findViewById<View>(R.id.rlRate).visibility)
    }

    @Test
    fun aDeniedStoragePermissionClosesTheScreen() {
        // Built without launch(), so the permission is missing and MainScreen requests it with
        // request code 123.
        val main = Robolectric.buildActivity(MainScreen::class.java).setup().get()
        val request = shadowOf(main).lastRequestedPermission
        assertEquals(123, request.requestCode)
        main.onRequestPermissionsResult(123, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(main.isFinishing)
        assertEquals("You need agree a permission to continue!", ShadowToast.getTextOfLatestToast())
        val cancelled = Robolectric.buildActivity(MainScreen::class.java).setup().get()
        // An empty result array carries no grant, so it must finish the screen just as a denial
        // does.
        cancelled.onRequestPermissionsResult(123, request.requestedPermissions, intArrayOf()) // the request was interrupted
        assertTrue(cancelled.isFinishing)
    }

    @Test
    fun theRateDialogShowsInTheFirstThreeLaunchesInListedCountriesOnly() {
        // The test relies on the configured country list being vn,in.
        assertEquals("vn,in", FbConfigs.getInstance().config.getString("countryRate"))
        val telephony = shadowOf(app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)
        // fr is not listed, so the first launch shows no dialog, but it still counts as launch 1.
        telephony.setSimCountryIso("fr")
        launch()
        assertNull(ShadowDialog.getLatestDialog())
        // Upper-case VN is expected to match the lower-case vn entry.
        telephony.setSimCountryIso("VN")
        // These are launches 2 to 4. reset() drops earlier dialogs so getLatestDialog reflects
        // only this launch. Launches 2 and 3 fall within the first three and show the dialog,
        // launch 4 does not, giving [2, 3].
        val shown = (2..4).filter {
            ShadowDialog.reset()
            launch()
            ShadowDialog.getLatestDialog()?.isShowing == true
        }
        assertEquals(listOf(2, 3), shown)
    }

    @Test
    fun theFormatChooserSetsTheCaptureFormat() {
        val main = launch()
        main.findViewById<View>(R.id.rlChooseFormat).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Position 1 is expected to be JPG: the label shows .JPG while the service gets the
        // lower-case extension, and choosing an item closes the dialog.
        dialog.listView.performItemClick(null, 1, 1)
        assertEquals(".JPG", main.findViewById<TextView>(R.id.txtFormat).text)
        assertEquals("jpg", ScreenCaptureService.typeImage)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun theSoundSwitchSetsWhetherACapturePlaysTheSound() {
        val sound = launch().findViewById<Switch>(R.id.swtSound)
        // Checked at launch because isSound is true, which restore() also guarantees; one click
        // flips it and must clear the static flag.
        assertTrue(sound.isChecked)
        sound.performClick()
        assertFalse(ScreenCaptureService.isSound)
    }

    @Test
    fun remindersAreSetWhileUnpaidAndOpenTheOffers() {
        launch()
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms
        // Two alarms are set while unpaid, since restore() leaves storeOwned empty.
        assertEquals(2, alarms.size)
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // Each triple is the expected hour, the repeat interval in days and the screen opened: a
        // daily reminder at 9 opening SubscriptActivity and a three-day one at 10 opening
        // SaleActivity.
        for ((hour, interval, screen) in listOf(Triple(9, 1L, SubscriptActivity::class.java), Triple(10, 3L, SaleActivity::class.java))) {
            // single() needs exactly one alarm per interval, which works because the two intervals
            // differ.
            val alarm = alarms.single { it.interval == AlarmManager.INTERVAL_DAY * interval }
            val at = Calendar.getInstance().apply { timeInMillis = alarm.triggerAtTime }
            assertEquals(hour, at.get(Calendar.HOUR_OF_DAY))
            // The first trigger must not lie in the past; the 1000 ms allows for time spent since
            // scheduling.
            assertTrue(alarm.triggerAtTime >= System.currentTimeMillis() - 1000)
            // Firing the PendingIntent queues a broadcast, and idling the main looper runs the
            // receiver, so its notification is the last one posted.
            alarm.operation!!.send()
            shadowOf(Looper.getMainLooper()).idle()
            val opens = shadowOf(notifications.allNotifications.last().contentIntent).savedIntent
            assertEquals(screen.name, opens.component!!.className)
        }
    }

    @Test
    fun remindersAreCancelledOncePaid() {
        // The first launch schedules both alarms so the paid launch has something to cancel.
        launch()
        // With the key_paid SKU owned, the second launch must store ALREADY_PAYMENT and cancel
        // every scheduled alarm.
        IabHelper.storeOwned.add(FbConfigs.getInstance().config.getString("key_paid"))
        launch()
        assertEquals(ConstantsAds.ALREADY_PAYMENT, MyPreferenceHelperAds.getString(MyPreferenceHelperAds.PAY, app))
        assertEquals(0, shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms.size)
    }
}
