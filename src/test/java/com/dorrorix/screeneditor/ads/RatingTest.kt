package com.dorrorix.screeneditor.ads

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.support.v7.app.AppCompatActivity
import android.view.View
import com.dorrorix.screeneditor.R
import com.dorrorix.screeneditor.ads.dialog.DialogRate
import com.dorrorix.screeneditor.ads.dialog.RateActivity
import com.dorrorix.screeneditor.ads.util.MyPreferenceHelperAds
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
import org.robolectric.shadows.ShadowLog

/** The rating, as DialogRate over an activity and as RateActivity. */
@RunWith(RobolectricTestRunner::class)
class RatingTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val store = "market://details?id=com.dorrorix.screeneditor"
    private val web = "http://play.google.com/store/apps/details?id=com.dorrorix.screeneditor"
    private val lowAndMaybe = listOf(R.id.imgStar1, R.id.imgStar2, R.id.imgStar3, R.id.txtMaybe)

    private fun events() = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg.substringBefore(' ') }
    private fun rated() = MyPreferenceHelperAds.getBooleanValue(MyPreferenceHelperAds.RateSuccess, app)

    private fun showDialog(): Pair<Activity, DialogRate> {
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        return host to DialogRate(host).also { it.show() }
    }

    private fun rateActivity() = Robolectric.buildActivity(RateActivity::class.java).setup().get()

    private fun click(root: View, id: Int) = assertTrue(root.findViewById<View>(id).performClick())

    /** Only a browser answers: the market link cannot be opened. */
    private fun noStoreApp() {
        shadowOf(app).checkActivities(true)
        val browser = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.example.browser"; name = "Browser" }
        }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser)
    }

    private fun assertRatedAndOpened(host: Activity, uri: String) {
        val opened = shadowOf(host).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(uri, opened.dataString)
        assertEquals(listOf("click_rate"), events())
        assertTrue(rated())
    }

    @Test
    fun dialogFiveStarsOpensStoreStoresRatingAndCloses() {
        val (host, dialog) = showDialog()
        click(dialog.window!!.decorView, R.id.imgStar5)
        assertRatedAndOpened(host, store)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun dialogFourStarsOpensWebPageWhenNoStoreAppAnswers() {
        noStoreApp()
        val (host, dialog) = showDialog()
        click(dialog.window!!.decorView, R.id.imgStar4)
        assertRatedAndOpened(host, web)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun dialogLowStarsAndMaybeOnlyClose() {
        for (id in lowAndMaybe) {
            val (host, dialog) = showDialog()
            click(dialog.window!!.decorView, id)
            assertFalse(dialog.isShowing)
            assertNull(shadowOf(host).nextStartedActivity)
        }
        assertFalse(rated())
        assertEquals(emptyList<String>(), events())
    }

    @Test
    fun rateActivityFourStarsOpensStoreStoresRatingAndFinishes() {
        val activity = rateActivity()
        click(activity.window.decorView, R.id.imgStar4)
        assertRatedAndOpened(activity, store)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun rateActivityFiveStarsOpensWebPageWhenNoStoreAppAnswers() {
        noStoreApp()
        val activity = rateActivity()
        click(activity.window.decorView, R.id.imgStar5)
        assertRatedAndOpened(activity, web)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun rateActivityLowStarsAndMaybeOnlyFinish() {
        for (id in lowAndMaybe) {
            val activity = rateActivity()
            click(activity.window.decorView, id)
            assertTrue(activity.isFinishing)
            assertNull(shadowOf(activity).nextStartedActivity)
        }
        assertFalse(rated())
        assertEquals(emptyList<String>(), events())
    }
}
