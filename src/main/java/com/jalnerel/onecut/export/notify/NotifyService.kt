/*
 * Keeps the app in the foreground during an export, showing progress in a custom notification and
 * turning it into a completion notice at 100 percent. onCreate subscribes onReceive to
 * "action_export_progress" events. The first onStartCommand builds the shared RemoteViews and
 * builder, creates the channel on Android O and above, and posts under id R.id.gs. Each later
 * event rewrites the text, bar and tap target on that same view and reposts it under the same id.
 * Events that arrive before the builder is stored are dropped.
 */
package com.jalnerel.onecut.export.notify

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.support.v4.app.NotificationCompat
import android.support.v4.app.ServiceCompat
import android.widget.RemoteViews

import com.syretor.android.framework.message.AppEventBroadcaster
import com.syretor.android.framework.util2.LogWriter
import com.jalnerel.onecut.export.ResultActivity
import com.jalnerel.onecut.export.SaveActivity
import com.jalnerel.onecut.export.model.ExportEntity
import com.picas.onecut.R

class NotifyService : Service() {
    /**
     * The one view edited by every update. The builder was given this object in onStartCommand, so
     * rebuilding from the builder picks up the edits.
     */
    private var notificationView: RemoteViews? = null
    private val channelId = "com.picas.onecut#1"
    /**
     * Only R.id.gs is ever stored here. Its presence marks that the foreground notification exists
     * and lets updateProgress act.
     */
    private var builders = HashMap<Int, NotificationCompat.Builder>()
    override fun onCreate() {
        super.onCreate()
        LogWriter.writeMessage("zx-NotifyService")
        // Stays registered until onDestroy. Events reach updateProgress through onReceive.
        AppEventBroadcaster.addListener("action_export_progress", this::onReceive)
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    @Suppress("DEPRECATION")
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        LogWriter.writeMessage("zx-NotifyService")
        // Repeated start commands skip this block, so the view, builder and channel are created
        // once per service instance.
        if (!builders.containsKey(R.id.gs)) {
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationView = RemoteViews(packageName, R.layout.by)
            notificationView?.let {
                it.setTextViewText(R.id.gv, getString(R.string.export_notify_title))
                it.setTextViewText(R.id.gu, "0%")
                it.setProgressBar(R.id.gt, 100, 0, false)
            }
            val builder = NotificationCompat.Builder(this, channelId)
            builder
                    .setContent(notificationView)
                    .setSmallIcon(R.mipmap.ax)
                    .setOnlyAlertOnce(true)
                    .setAutoCancel(false)
                    .setOngoing(true)
            // Channels exist only from API 26. This one is created with lights, vibration and
            // sound turned off, so progress reposts stay silent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val notificationChannel = NotificationChannel(channelId, "Channel1", NotificationManager.IMPORTANCE_DEFAULT)
                notificationChannel.enableLights(false)
                notificationChannel.enableVibration(false)
                notificationChannel.setSound(null, null)
                nm.createNotificationChannel(notificationChannel)
            }
            // The builder is stored only after the service is in the foreground, which is what
            // enables updateProgress.
            startForeground(R.id.gs, builder.build())
            builders[R.id.gs] = builder
        }
        return super.onStartCommand(intent, flags, startId)
    }

    // Listener for export progress events; the same reference is used to register and unregister
    private fun onReceive(context: Context?, intent: Intent?) {
        updateProgress(intent)
    }

    /**
     * Ignores null intents and any other action.
     */
    fun updateProgress(intent: Intent?) {
        if (intent != null && intent.action == "action_export_progress") {
            // A missing progress reads as 0. The cmdEntity extra is cast with as, so it must hold
            // an ExportEntity.
            val progress = intent.extras.getInt("progress", 0)
            val entity = intent.extras.getSerializable("cmdEntity") as ExportEntity
            // Built but not passed to the logger
            StringBuilder("updateProgress()->progress=").append(progress).append(",entity:").append(entity.title)
            LogWriter.writeMessage("zx-NotifyService")
            builders[R.id.gs]?.let refer@{
                // This returns from the let block only, leaving the shown notification unchanged.
                if (this.notificationView == null) {
                    return@refer
                }
                // Any value below 100 counts as running: 42 shows "42%" and a bar at 42 of 100. A
                // value of 100 or more takes the completion branch and always shows exactly 100%.
                if (progress < 100) {
                    // Tapping while running opens SaveActivity with the entity. Request code 0
                    // with FLAG_UPDATE_CURRENT makes each update replace the extras of the same
                    // PendingIntent.
                    @Suppress("DEPRECATION")
                    val pendingIntent = PendingIntent.getActivity(this, 0, Intent(this, SaveActivity::class.java).apply {
                        this.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        this.putExtra("cmdEntity", entity)
                    }, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                    this.notificationView.apply {
                        this?.setTextViewText(R.id.gv, getString(R.string.export_notify_title))
                        this?.setTextViewText(R.id.gu, progress.toString() + "%")
                        this?.setProgressBar(R.id.gt, 100, progress, false)
                        this?.setOnClickPendingIntent(R.id.gw, pendingIntent)
                    }
                } else {
                    // The finished notice opens ResultActivity with the entity and "from" set to
                    // 1.
                    @Suppress("DEPRECATION")
                    val pendingIntent = PendingIntent.getActivity(this, 0, Intent(this, ResultActivity::class.java).apply {
                        this.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        this.putExtra("cmdEntity", entity)
                        this.putExtra("from", 1)
                    }, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                    this.notificationView.apply {
                        this?.setTextViewText(R.id.gv, getString(R.string.export_notify_complete))
                        this?.setTextViewText(R.id.gu, "100%")
                        this?.setProgressBar(R.id.gt, 100, 100, false)
                        this?.setOnClickPendingIntent(R.id.gw, pendingIntent)
                    }
                    // These flags are set on the stored builder itself, so they persist in any
                    // later build from it.
                    @Suppress("DEPRECATION")
                    it.setAutoCancel(true)
                    it.setOngoing(false)
                }
                // Reposting under the same id replaces the visible notification in both the
                // running and the finished states.
                startForeground(R.id.gs, it.build())
                // A finished export leaves the notification to the user, to swipe or tap away, and
                // the service stops.
                if (progress >= 100) {
                    // DETACH leaves the final notification on screen after the service leaves the
                    // foreground, instead of removing it.
                    ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_DETACH)
                    stopSelf()
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        LogWriter.writeMessage("zx-NotifyService")
        AppEventBroadcaster.removeListener("action_export_progress", this::onReceive)
    }
}
