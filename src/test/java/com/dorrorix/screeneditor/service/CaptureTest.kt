/*
 * Robolectric tests that start ScreenCaptureService through MainScreen's toggle, feed it frames
 * and tap its overlay bubble. They then check the files written to Pictures/Screenshots, the
 * toast, the sound, the rating screens and the teardown. Each test gets a fresh MainScreen from
 * launch(), and startCapture() must run before showFrame() or tapBubble(), because the ImageReader
 * and the bubble they use exist only once the service has started. The service's static fields
 * (isRunning, takeScreenShot, mp) outlive one activity, so stop() destroys a service still
 * running. Native graphics mode lets the drawn frame and the decoded PNG carry real pixels.
 */
package com.dorrorix.screeneditor.service

import android.Manifest
import android.app.Activity
import android.app.AppOpsManager
import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.ImageReader
import android.media.projection.IMediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Binder
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import com.dorrorix.screeneditor.R
import com.dorrorix.screeneditor.ads.dialog.RateActivity
import com.dorrorix.screeneditor.ads.util.MyPreferenceHelperAds
import com.dorrorix.screeneditor.screens.MainScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.lang.reflect.Proxy
import java.time.Duration

/** Capture from the toggle to the saved file. The test plays the system's part: overlay access, capture consent and the screen's frames. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CaptureTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * This is where captures are expected to land; tests count and decode its files.
     */
    private val shots = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Screenshots")
    /**
     * The proxy in consent() fills this with the name of each projection method called, so a test
     * can see that destroying the service stopped the projection.
     */
    private val projectionCalls = mutableListOf<String>()
    private lateinit var main: MainScreen
    /**
     * Set by startCapture() or by a test that builds the service itself; stop() needs it whenever
     * a service is left running.
     */
    private var capture: ServiceController<ScreenCaptureService>? = null

    @Before
    fun launch() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Every media source reports 60 s long with no preparation delay, so media the service
        // prepares can start and report playing.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        main = Robolectric.buildActivity(MainScreen::class.java).setup().get()
    }

    @After
    fun stop() {
        // capture!! assumes that any test leaving the service running stored its controller.
        if (ScreenCaptureService.isRunning) capture!!.destroy()
    }

    /** The consent screen's answer: a projection token, as the system hands it. */
    private fun consent(): Intent {
        // A dynamic proxy implements IMediaProjection with no system service behind it. It records
        // each call's name and answers true for boolean, 0 for int, and null for every other
        // return type, void included.
        val projection = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IMediaProjection::class.java)) { _, method, _ ->
            projectionCalls.add(method.name)
            when (method.returnType) { java.lang.Boolean.TYPE -> true; Integer.TYPE -> 0; else -> null }
        }
        // attachInterface makes the Binder return the proxy from queryLocalInterface under the
        // interface's descriptor, so the AIDL asInterface call on the receiving side gets the
        // proxy itself rather than a remote wrapper.
        val token = Binder().apply { attachInterface(projection as IMediaProjection, IMediaProjection::class.java.name) }
        // MediaProjectionManager reads the projection binder from this extra of the consent
        // result.
        return Intent().putExtras(Bundle().apply { putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token) })
    }

    private fun startCapture(): ServiceController<ScreenCaptureService> {
        main.findViewById<View>(R.id.imgState).performClick()
        val request = shadowOf(main).nextStartedActivityForResult
        // With overlay access already granted by the caller, the toggle goes straight to the
        // consent request, code 100.
        assertEquals(100, request.requestCode)
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, consent())
        val started = shadowOf(app).nextStartedService
        assertEquals(ScreenCaptureService::class.java.name, started.component!!.className)
        // Robolectric only records startService, so the recorded intent is used to build, create
        // and start the service by hand (flags 0, start id 1). idle() then runs the work the
        // service posted.
        capture = Robolectric.buildService(ScreenCaptureService::class.java, started).create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idle()
        return capture!!
    }

    /** The screen shows one frame of the given colour. */
    private fun showFrame(color: Int) {
        // The reader is private to takeScreenShot and is read by reflection, so takeScreenShot
        // must already exist from startCapture().
        val reader = ReflectionHelpers.getField<ImageReader>(ScreenCaptureService.takeScreenShot, "imageReader")
        val canvas = reader.surface.lockHardwareCanvas()
        canvas.drawColor(color)
        // Posting the canvas puts one image on the reader, and idling runs whatever its arrival
        // posted to the main looper.
        reader.surface.unlockCanvasAndPost(canvas)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun tapBubble(service: ScreenCaptureService) {
        // These are the threads alive before the tap, so the ones the tap starts can be found and
        // joined below.
        val threads = Thread.getAllStackTraces().keys
        val t = SystemClock.uptimeMillis()
        // A down and an up at the same point never pass the touch slop, so BubbleLayout reports a
        // click rather than a drag.
        service.bubbleView!!.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        service.bubbleView!!.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5f, 5f, 0))
        // Runs main-looper work scheduled up to 200 ms ahead, not just what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        (Thread.getAllStackTraces().keys - threads).forEach { it.join(1000) } // the rating prompt is posted back from a worker thread
        // A last idle runs what the joined threads posted back.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun rateScreensOpened(): Int {
        var count = 0
        while (true) {
            // Draining the started-activity queue means each call counts only the RateActivity
            // starts since the previous call.
            val intent = shadowOf(app).nextStartedActivity ?: return count
            if (intent.component?.className == RateActivity::class.java.name) count++
        }
    }

    @Test
    fun toggleStartsCaptureAndABubbleTapSavesTheScreen() {
        // With overlay drawing allowed, the toggle skips the settings detour.
        ShadowSettings.setCanDrawOverlays(true)
        val controller = startCapture()
        val service = controller.get()
        assertEquals(R.mipmap.btn_on, shadowOf((main.findViewById<ImageView>(R.id.imgState)).drawable).createdFromResId)
        assertTrue(service.bubbleView!!.isAttachedToWindow)
        val tap = shadowOf(shadowOf(service).lastForegroundNotification.contentIntent).savedIntent
        assertEquals(MainScreen::class.java.name, tap.component!!.className)
        assertEquals("Screen Capture is running", shadowOf(service).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))

        showFrame(Color.GREEN)
        tapBubble(service)
        // single() requires exactly one file, and the default png type gives the .png name.
        val shot = shots.listFiles()!!.single()
        assertTrue(shot.name.endsWith(".png"))
        val picture = BitmapFactory.decodeFile(shot.path)
        val screen = app.resources.displayMetrics
        // A width equal to the screen's and a centre pixel in the drawn colour show that the saved
        // image is the posted frame.
        assertEquals(screen.widthPixels, picture.width)
        assertEquals(Color.GREEN, picture.getPixel(picture.width / 2, picture.height / 2))
        assertEquals(app.getString(R.string.take_shot_success), ShadowToast.getTextOfLatestToast())
        assertTrue(ScreenCaptureService.mp!!.isPlaying)
        // The first capture opens exactly one rating screen.
        assertEquals(1, rateScreensOpened())

        // The second toggle only requests stopService, and Robolectric does not destroy the
        // service on that. destroy() is called by hand before checking that the bubble is removed,
        // the projection is stopped and the icon is off.
        main.findViewById<View>(R.id.imgState).performClick()
        assertEquals(ScreenCaptureService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        controller.destroy()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(service.bubbleView!!.isAttachedToWindow)
        assertTrue(projectionCalls.contains("stop"))
        assertEquals(R.mipmap.btn_turn_off, shadowOf((main.findViewById<ImageView>(R.id.imgState)).drawable).createdFromResId)
    }

    @Test
    fun withoutOverlayAccessTheToggleOpensItsSettingsFirst() {
        // Without overlay access, the toggle opens the overlay settings screen with request code
        // 101 before any consent request.
        ShadowSettings.setCanDrawOverlays(false)
        main.findViewById<View>(R.id.imgState).performClick()
        val settings = shadowOf(main).nextStartedActivityForResult
        assertEquals(101, settings.requestCode)
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.intent.action)
        // Returning without a grant asks for nothing more.
        shadowOf(main).receiveResult(settings.intent, Activity.RESULT_CANCELED, null)
        assertEquals(null, shadowOf(main).nextStartedActivityForResult)

        main.findViewById<View>(R.id.imgState).performClick()
        // This time the test grants access through the window app-op, then answers CANCELED. The
        // consent request (code 100) is still expected, so the granted access decides, not the
        // result code.
        val again = shadowOf(main).nextStartedActivityForResult
        val appOps = app.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        shadowOf(main).receiveResult(again.intent, Activity.RESULT_CANCELED, null)
        assertEquals(100, shadowOf(main).nextStartedActivityForResult.requestCode)
    }

    @Test
    fun ratingIsAskedOnThe1st6thAnd11thCaptureAndNotOnceRated() {
        ShadowSettings.setCanDrawOverlays(true)
        val service = startCapture().get()
        showFrame(Color.BLUE)
        // Clears the consent request and any other earlier starts, so only the taps' rating
        // screens are counted.
        shadowOf(app).clearNextStartedActivities()
        // Each of the 11 taps saves a file, and the rating screen opens on taps 1, 6 and 11: five
        // captures apart, 1, 1+5=6, 6+5=11.
        val asked = (1..11).filter { tapBubble(service); rateScreensOpened() == 1 }
        assertEquals(listOf(1, 6, 11), asked)
        assertEquals(11, shots.listFiles()!!.size)

        // Once a successful rating is recorded, five more taps, up to tap 16 where the pattern
        // would ask again, open none.
        MyPreferenceHelperAds.putBooleanValue(MyPreferenceHelperAds.RateSuccess, true, app)
        repeat(5) { tapBubble(service) }
        assertEquals(0, rateScreensOpened())
    }

    @Test
    fun aServiceRecreatedWithoutAnIntentRunsAndStopsButCapturesNothing() {
        ScreenCaptureService.takeScreenShot = null // a new process: nothing was consented to
        // Built without an intent and only created, as when the system recreates a sticky service.
        capture = Robolectric.buildService(ScreenCaptureService::class.java).create()
        val service = capture!!.get()
        // A null intent with START_FLAG_RETRY is the restart case, and the service must still ask
        // to be kept sticky.
        assertEquals(Service.START_STICKY, (service as Service).onStartCommand(null, Service.START_FLAG_RETRY, 1))
        shadowOf(Looper.getMainLooper()).idle()
        tapBubble(service)
        // With nothing consented, a tap must write no file; listFiles() gives null if the folder
        // was never created.
        assertTrue(shots.listFiles().isNullOrEmpty())
        capture!!.destroy()
        assertFalse(ScreenCaptureService.isRunning)
    }
}
