/*
 * Keeps the app running as a foreground service with an ongoing notification, driven by the action
 * of each start intent. The start action builds a notification that opens MainActivity and
 * promotes the service. The stop action removes that notification and ends the service. Any other
 * action does nothing beyond the superclass return value.
 */
package co.telnebex.crm.services

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.IBinder

import androidx.core.app.NotificationCompat

import co.telnebex.crm.R
import co.telnebex.crm.constants.KeyConstants
import co.telnebex.crm.modules.main.MainActivity

class RunInBackgroundService: Service() {
    private val NOTIF_ID = 1

    // A restart of the sticky service after its process was killed brings a null intent.
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // An unknown action, or the null intent of a restart, matches no branch, so a restarted
        // service does not re-enter the foreground by itself.
        when (intent?.action) {
            KeyConstants.START_FOREGROUND_SERVICE -> startForeground()
            KeyConstants.STOP_FOREGROUND_SERVICE -> {
                // Passing true removes the notification before the service stops itself.
                stopForeground(true);
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onBind(intent: Intent): IBinder? {
        // Used only in case of bound services.
        return null
    }

    private fun startForeground() {
        val pendingIntent: PendingIntent =
                Intent(this, MainActivity::class.java).let { notificationIntent ->
                    PendingIntent.getActivity(this, 0, notificationIntent, 0)
                }
        // The channel id comes from a string resource, so on Android 8 and later a channel with
        // that id must already exist for the notification to show.
        val notification: Notification = NotificationCompat.Builder(this,
                getString(R.string.channel_id)
        )
                .setOngoing(true)
                .setSmallIcon(R.drawable.ic_99_logo)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.status_available))
                .setContentIntent(pendingIntent)
                .build()

        // The fixed NOTIF_ID means repeated start actions update one notification rather than
        // adding new ones.
        startForeground(NOTIF_ID, notification)
    }
}
