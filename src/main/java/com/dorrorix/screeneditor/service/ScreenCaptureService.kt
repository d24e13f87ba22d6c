/*
 * Runs a foreground service that shows a floating bubble over other apps. Tapping the bubble takes
 * a screenshot through the shared TakeScreenShot, may play a sound, and counts captures in
 * preferences so that a rating screen can open. onCreate builds the BubblesManager, and its
 * initialization callback adds the inflated bubble, so the bubble appears only once the manager
 * reports ready. onStartCommand sets the shared isRunning flag and posts the foreground
 * notification. onDestroy releases the manager, stops the projection and clears the flag.
 */
package com.dorrorix.screeneditor.service

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.support.v4.app.NotificationCompat
import android.view.LayoutInflater
import android.widget.Toast

import com.dorrorix.screeneditor.R
import com.dorrorix.screeneditor.ads.dialog.RateActivity
import com.dorrorix.screeneditor.ads.util.MyPreferenceHelperAds
import com.dorrorix.screeneditor.helper.TakeScreenShot
import com.dorrorix.screeneditor.screens.MainScreen
import com.txusballesteros.bubbles.BubbleLayout
import com.txusballesteros.bubbles.BubblesManager
import com.txusballesteros.bubbles.OnInitializedCallback

import android.util.Log

class ScreenCaptureService : Service()
{


    /**
     * Must be inflated before the manager's initialization callback runs, because addNewBubble
     * dereferences it with !!.
     */
    internal var bubbleView: BubbleLayout? = null
    var bubblesManager: BubblesManager? = null
    var mNotificationManager: NotificationManager? = null
    private var mBuilder: NotificationCompat.Builder? = null


    companion object
    {
        // Shared across the process, so takeScreenShot must be assigned before a bubble tap can
        // capture, and mp before a tap while isSound is true. A service that the system recreates
        // in a new process has neither, so its taps capture nothing.
        @SuppressLint("StaticFieldLeak")
        var takeScreenShot: TakeScreenShot? = null

        var mp: MediaPlayer? = null

        var isSound = true

        // Set to true in onStartCommand and back to false in onDestroy.
        var isRunning = false

        var typeImage = "png"

    }

    override fun onCreate()
    {
        super.onCreate()
        initializeBubblesManager()
        // Inflated with no parent and not attached, because the view is handed to
        // bubblesManager.addBubble, not to a layout.
        bubbleView = LayoutInflater.from(this).inflate(R.layout.bubble_layout, null, false) as BubbleLayout

    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int
    {

        isRunning = true
        // startForeground runs on every start command with the same id, so a repeated start reuses
        // one notification rather than stacking new ones.
        startForeground(999, createNotification(createPendingIntent()))

        // START_STICKY lets the system recreate the service after killing it. That call arrives
        // with a null intent, which this method never reads.
        return Service.START_STICKY
    }

    override fun onDestroy()
    {
        bubblesManager!!.recycle()
        // Safe call, since the shared helper may never have been assigned.
        takeScreenShot?.stopProjection()

        isRunning = false
    }


    private fun addNewBubble()
    {


        // Removing the bubble is not handled, so isRunning and the foreground notification stay as
        // they are.
        bubbleView!!.setOnBubbleRemoveListener(object : BubbleLayout.OnBubbleRemoveListener
        {
            override fun onBubbleRemoved(bubble: BubbleLayout)
            {

            }
        })

        bubbleView!!.setOnBubbleClickListener(object : BubbleLayout.OnBubbleClickListener
        {
            override fun onBubbleClick(bubble: BubbleLayout)
            {


                if (takeScreenShot == null)
                    return
                takeScreenShot!!.takePicture()
                // The toast follows takePicture at once and does not wait for any capture result.
                Toast.makeText(applicationContext, R.string.take_shot_success, Toast.LENGTH_SHORT).show()


                if (isSound)
                    mp!!.start()


                // captureCount is the count before this capture; it is stored as captureCount + 1.
                // Prompts fire at 0, 5, 10, which are the 1st, 6th and 11th captures.
                val captureCount = MyPreferenceHelperAds.getInt(MyPreferenceHelperAds.screen_first, this@ScreenCaptureService)
                MyPreferenceHelperAds.setInt(MyPreferenceHelperAds.screen_first, captureCount + 1, this@ScreenCaptureService)

                // Ask for a rating on the first capture and on every fifth one after it
                if (captureCount == 0 || captureCount % 5 == 0)
                {
                    // Handler() binds to the looper of the thread handling the click. After 200 ms
                    // a worker thread only posts back to that handler, so the preference check and
                    // startActivity run on the handler's thread. For example, a stored count of 5
                    // becomes 6 and schedules the check, and RateActivity opens only while
                    // RateSuccess is false.
                    Handler().postDelayed(object : Runnable
                    {
                        override fun run() {
                            val handler = Handler()
                            Thread(object : Runnable
                            {

                                override fun run() {
                                    handler.post(object : Runnable
                                    {
                                        override fun run() {
                                            if (!MyPreferenceHelperAds.getBooleanValue(MyPreferenceHelperAds.RateSuccess, applicationContext)) {
                                                Log.e("sdsdsd", "sdsd")
                                                // FLAG_ACTIVITY_NEW_TASK is needed because a Service
                                                // context has no task to launch the activity into.
                                                startActivity(Intent(this@ScreenCaptureService, RateActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                                            }
                                        }
                                    })
                                }
                            }).start()
                        }
                    }, 200)
                }
            }
        })
        bubbleView!!.setShouldStickToWall(true)
        // The bubble starts at x 1600, y 1200, and setShouldStickToWall above makes it settle
        // against a screen edge.
        bubblesManager!!.addBubble(bubbleView, 1600, 1200)
    }

    private fun initializeBubblesManager()
    {
        // The callback is the only place addNewBubble is called, so no bubble is added until the
        // manager finishes initialize().
        bubblesManager = BubblesManager.Builder(this)
                .setTrashLayout(R.layout.bubble_trash_layout)
                .setInitializationCallback(object : OnInitializedCallback
                {
                    override fun onInitialized()
                    {
                        addNewBubble()
                    }
                })
                .build()
        bubblesManager!!.initialize()
    }


    private fun createPendingIntent(): PendingIntent
    {
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls, and
        // tapping the notification opens MainScreen.
        return PendingIntent.getActivity(this, 0, Intent(this, MainScreen::class.java), PendingIntent.FLAG_UPDATE_CURRENT)

    }


    private fun createNotification(intent: PendingIntent): Notification
    {
        // Built on every call, though only the API 26 and higher branch uses it.
        mBuilder = NotificationCompat.Builder(this)
                .setPriority(Notification.PRIORITY_HIGH)
                .setSound(null)
                .setContentTitle("Screen Capture is running")
                .setContentText("Touch to open")
                .setSmallIcon(R.mipmap.ic_popup)
                .setContentIntent(intent)
        mNotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager


        // From API 26 a notification must name a channel, and this one is created with low
        // importance and no sound, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {

            val importance = NotificationManager.IMPORTANCE_LOW
            val NOTIFICATION_CHANNEL_ID = "100"
            val NOTIFICATION_CHANNEL_NAME = "NOTIFICATION_CHANNEL_NAME"
            val notificationChannel = NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, importance)


            notificationChannel.setSound(null, null)
            notificationChannel.enableLights(false)
            notificationChannel.enableVibration(false)


            mNotificationManager!!.createNotificationChannel(notificationChannel)


            mBuilder?.setChannelId(NOTIFICATION_CHANNEL_ID)

            val notification = mBuilder!!.build()
            // Sound and vibrate are cleared on the built notification as well as on the channel.
            notification.sound = null
            notification.vibrate = null
            return notification


        } else
        {
            // Below API 26 the platform builder is used with no priority set, so the PRIORITY_HIGH
            // on mBuilder does not apply there.
            val builder = Notification.Builder(this)
                    .setContentTitle("Screen Capture is running")
                    .setContentText("Touch to open")
                    .setSmallIcon(R.mipmap.ic_popup)
                    .setContentIntent(intent)


            return builder.build()
        }
    }


    /**
     * Returning null means clients can start this service but cannot bind to it.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }


}
