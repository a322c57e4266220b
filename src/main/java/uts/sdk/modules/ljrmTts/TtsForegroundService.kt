/*
 * Runs as an Android Service that, on each start command, moves itself to the foreground with the
 * notification built by TtsNative under TtsNative.notificationIdPublic. On Android 10 and later it
 * declares the media-playback service type. It offers no binding and returns START_NOT_STICKY, so
 * the system does not recreate it after killing it.
 */
package uts.sdk.modules.ljrmTts

import android.app.Notification
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder

/**
 * TTS 前台服务，启动时显示前台通知。
 */
class TtsForegroundService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notif: Notification = TtsNative.buildForegroundNotification(this)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            // Android 10+: foregroundServiceType mediaPlayback
            startForeground(TtsNative.notificationIdPublic, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        } else {
            startForeground(TtsNative.notificationIdPublic, notif)
        }
        TtsNative.log("TtsForegroundService started, foreground notif built")
        return Service.START_NOT_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        TtsNative.log("TtsForegroundService destroyed")
    }
}
