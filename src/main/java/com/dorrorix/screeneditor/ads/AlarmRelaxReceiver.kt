package com.dorrorix.screeneditor.ads

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.support.v4.app.NotificationCompat
import com.dorrorix.screeneditor.R
import com.dorrorix.screeneditor.ads.screen.SaleActivity
import com.dorrorix.screeneditor.ads.screen.SubscriptActivity

/**
 * Receives the reminder alarms that MainScreen sets: type notiSub posts a notification that opens
 * SubscriptActivity, type notiSale one that opens SaleActivity.
 */
class AlarmRelaxReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val sale = intent.getStringExtra("type") == "notiSale"
        val target = Intent(context, if (sale) SaleActivity::class.java else SubscriptActivity::class.java)
        target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val requestCode = if (sale) 1 else 0
        val contentIntent = PendingIntent.getActivity(context, requestCode, target, PendingIntent.FLAG_UPDATE_CURRENT)

        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channelId = "reminder"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationChannel(channelId, "Reminders", NotificationManager.IMPORTANCE_DEFAULT))
        }
        val notification = NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.mipmap.ic_popup)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(if (sale) "A sale is on: try the premium features" else "Try the premium features")
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build()
        manager.notify(100 + requestCode, notification)
    }
}
