/*
 * Runs playback as a foreground service that mirrors state pushed in by an in-process client into
 * a MediaSession and a media-style notification, and turns user input back into commands. A client
 * binds through LocalBinder, sets commandCallback, then calls updateState. Each update rewrites
 * the cached fields, refreshes the session, reposts the notification and, when the cover URL
 * changed, starts an asynchronous cover load. Media-button input arrives through the session
 * callback and notification buttons arrive as service intents in onStartCommand, and both paths
 * emit the same command names. Cover loads fetch on the IO dispatcher and publish their result on
 * the main thread only if coverLoadVersion still matches.
 */
package com.gartavex.omni_player

import android.app.ForegroundServiceStartNotAllowedException
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import com.bumptech.glide.Glide
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Foreground media playback service.
 *
 * Keeps a MediaSession and a media-style notification in sync with the playback state
 * pushed through [updateState], and forwards media button / notification actions to
 * [commandCallback].
 */
class PlayerService : Service() {

    companion object {
        const val CHANNEL_ID = "omni_player_channel"
        const val NOTIFICATION_ID = 1001

        private const val REQ_CONTENT = 100

        /**
         * Intent actions carried by the notification buttons' service PendingIntents and matched
         * in onStartCommand.
         */
        const val ACTION_PREVIOUS = "com.gartavex.omni_player.PREVIOUS"
        const val ACTION_PLAY = "com.gartavex.omni_player.PLAY"
        const val ACTION_PAUSE = "com.gartavex.omni_player.PAUSE"
        const val ACTION_NEXT = "com.gartavex.omni_player.NEXT"
    }

    // ──── State ────────────────────────────────────────────────────────────
    private val serviceScope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /**
     * Large icon for the notification; null until a load for the current coverUrl succeeds.
     */
    private var coverBitmap: Bitmap? = null
    /**
     * Generation counter for cover loads. It is bumped when the URL changes and again when a load
     * starts, so a finished load whose captured value no longer matches is discarded.
     */
    private var coverLoadVersion = 0

    /**
     * Receives command names ("play", "pause", "nextTrack", "previousTrack", and "seek" with a
     * "position") from both the session and the notification buttons; while it is null, every
     * command is dropped.
     */
    var commandCallback: ((method: String, args: Map<String, Any>) -> Unit)? = null

    private lateinit var mediaSession: MediaSessionCompat

    // Playback state
    private var title = ""
    private var artist = ""
    private var coverUrl = ""
    private var isPlaying = false
    private var positionMs = 0L
    private var durationMs = 0L
    private var speed = 1f

    /**
     * Hands binding clients the service instance itself, so they can call updateState and set
     * commandCallback directly.
     */
    inner class LocalBinder : Binder() {
        fun getService(): PlayerService = this@PlayerService
    }

    private val binder = LocalBinder()

    // ──── Lifecycle ────────────────────────────────────────────────────────

    override fun onCreate() {
        super.onCreate()
        // The channel must exist before the first notification is posted on API 26+.
        createNotificationChannel()

        mediaSession = MediaSessionCompat(this, "OmniPlayerSession").also {
            it.setCallback(object : MediaSessionCompat.Callback() {
                override fun onPlay() { commandCallback?.invoke("play", emptyMap()) }
                override fun onPause() { commandCallback?.invoke("pause", emptyMap()) }
                override fun onSkipToNext() { commandCallback?.invoke("nextTrack", emptyMap()) }
                override fun onSkipToPrevious() { commandCallback?.invoke("previousTrack", emptyMap()) }
                override fun onSeekTo(pos: Long) { commandCallback?.invoke("seek", mapOf("position" to pos)) }
            })
            // Media buttons and system controls reach the callback above only while the session is
            // active.
            it.isActive = true
        }
    }

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A START_STICKY restart or a plain start has a null or unknown action and matches no
        // branch, so it only refreshes the notification.
        when (intent?.action) {
            ACTION_PREVIOUS -> commandCallback?.invoke("previousTrack", emptyMap())
            ACTION_PLAY -> commandCallback?.invoke("play", emptyMap())
            ACTION_PAUSE -> commandCallback?.invoke("pause", emptyMap())
            ACTION_NEXT -> commandCallback?.invoke("nextTrack", emptyMap())
        }
        // Runs on every start, whatever the intent carried, so the service enters the foreground
        // state with current content.
        startForegroundCompat(buildNotification())
        return START_STICKY
    }

    // ──── Public API ───────────────────────────────────────────────────────

    fun updateState(
        title: String,
        artist: String,
        coverUrl: String,
        isPlaying: Boolean,
        positionMs: Long,
        durationMs: Long,
        speed: Float,
    ) {
        // This is compared before the field is overwritten. Repeating the same URL skips
        // reloading, and an empty URL never starts a load. A changed URL, even an empty one,
        // drops the old cover and outdates any load still pending for it.
        val coverChanged = this.coverUrl != coverUrl
        // Example: the first URL "a" takes the counter from 0 to 1 here and loadCover captures 2;
        // switching to "b" gives 3 and then 4, so the load for "a" finishing later sees 4 ≠ 2 and
        // is dropped.
        if (coverChanged) {
            coverBitmap = null
            coverLoadVersion++
        }
        this.title = title
        this.artist = artist
        this.coverUrl = coverUrl
        this.isPlaying = isPlaying
        this.positionMs = positionMs
        this.durationMs = durationMs
        this.speed = speed
        updateMediaSession()
        // Reposts with the cleared cover, so a changed URL shows no large icon until its own load
        // completes.
        startForegroundCompat(buildNotification())
        if (coverChanged && coverUrl.isNotEmpty()) {
            loadCover(coverUrl)
        }
    }

    /**
     * Deactivates the session before removing the notification and stopping.
     */
    fun stopForegroundService() {
        mediaSession.isActive = false
        // true removes the notification as the service leaves the foreground state.
        stopForeground(true)
        stopSelf()
    }

    // ──── MediaSession ─────────────────────────────────────────────────────

    private fun updateMediaSession() {
        // Only two states are reported; no stopped or buffering state is used.
        val state = if (isPlaying) PlaybackStateCompat.STATE_PLAYING
                     else PlaybackStateCompat.STATE_PAUSED
        // Speed is reported as 0 while paused, so controllers extrapolating position from the last
        // update hold it at positionMs.
        mediaSession.setPlaybackState(
            PlaybackStateCompat.Builder()
                .setActions(
                    PlaybackStateCompat.ACTION_PLAY
                        or PlaybackStateCompat.ACTION_PAUSE
                        or PlaybackStateCompat.ACTION_PLAY_PAUSE
                        or PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                        or PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                        or PlaybackStateCompat.ACTION_SEEK_TO
                )
                .setState(state, positionMs, if (isPlaying) speed else 0f)
                .build()
        )
        // The title falls back to the same fixed name the notification uses, and a negative
        // duration is clamped to 0.
        mediaSession.setMetadata(
            MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title.ifEmpty { "OmniPlayer" })
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, durationMs.coerceAtLeast(0L))
                .build()
        )
    }

    // ──── Notification ─────────────────────────────────────────────────────

    private fun buildNotification(): Notification {
        // Null when the package has no launcher activity; the notification then has no tap action.
        val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
        val contentIntent = launchIntent?.let {
            // CLEAR_TOP with SINGLE_TOP brings an existing activity instance forward instead of
            // stacking a new one.
            it.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            )
            PendingIntent.getActivity(
                this, REQ_CONTENT, it,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        }

        // Action order matters: setShowActionsInCompactView(0, 1, 2) indexes previous, play/pause
        // and next in the order they are added. The middle button switches between ACTION_PAUSE
        // and ACTION_PLAY with isPlaying. setOngoing(isPlaying) makes the notification dismissible
        // only while paused.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(title.ifEmpty { "OmniPlayer" })
            .setContentText(artist)
            .setLargeIcon(coverBitmap)
            .setContentIntent(contentIntent)
            .addAction(
                android.R.drawable.ic_media_previous,
                "上一首",
                buildNotificationServicePi(ACTION_PREVIOUS, 0),
            )
            .addAction(
                if (isPlaying) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play,
                if (isPlaying) "暂停" else "播放",
                buildNotificationServicePi(
                    if (isPlaying) ACTION_PAUSE else ACTION_PLAY,
                    1,
                ),
            )
            .addAction(
                android.R.drawable.ic_media_next,
                "下一首",
                buildNotificationServicePi(ACTION_NEXT, 2),
            )
            .setStyle(
                androidx.media.app.NotificationCompat.MediaStyle()
                    .setShowActionsInCompactView(0, 1, 2)
                    .setMediaSession(mediaSession.sessionToken),
            )
            .setOngoing(isPlaying)
            .setSilent(true)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .build()
    }

    /**
     * Builds an explicit intent back to this service, so a tap lands in onStartCommand with the
     * given action and each button keeps its own request code.
     */
    private fun buildNotificationServicePi(action: String, requestCode: Int): PendingIntent {
        val intent = Intent(this, PlayerService::class.java).apply {
            this.action = action
        }
        return PendingIntent.getService(
            this, requestCode, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    // ──── Cover loading ────────────────────────────────────────────────────

    private fun loadCover(url: String) {
        // Takes a fresh value after any bump in updateState; the coroutine compares against it
        // when the fetch finishes.
        val version = ++coverLoadVersion
        // Any failure in the fetch is swallowed, leaving the cover null and the notification
        // unchanged.
        serviceScope.launch(Dispatchers.IO) {
            try {
                // A blocking fetch scaled to 256×256, which is why it runs on the IO dispatcher.
                val bitmap = Glide.with(this@PlayerService.applicationContext)
                    .asBitmap()
                    .load(url)
                    .submit(256, 256)
                    .get()
                // Switches back to the main thread, so coverLoadVersion and coverBitmap are read
                // and written only there, as in updateState.
                withContext(Dispatchers.Main) {
                    // Ignore results of loads superseded by a newer cover URL
                    if (coverLoadVersion == version) {
                        coverBitmap = bitmap
                        startForegroundCompat(buildNotification())
                    }
                }
            } catch (_: Exception) {
                // Non-critical
            }
        }
    }

    // ──── Helpers ──────────────────────────────────────────────────────────

    private fun startForegroundCompat(notification: Notification) {
        // Called on every change; repeating startForeground with the same ID replaces the posted
        // notification.
        try {
            ServiceCompat.startForeground(
                this,
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK,
            )
        } catch (error: Exception) {
            // On API 31+ a background start can be refused. The notification is then posted as a
            // plain one under the same ID, so current state stays visible.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                error is ForegroundServiceStartNotAllowedException
            ) {
                val notificationManager =
                    getSystemService(NotificationManager::class.java)
                notificationManager.notify(NOTIFICATION_ID, notification)
            } else {
                // Any other failure propagates to the caller.
                throw error
            }
        }
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from API 26 onward.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        // IMPORTANCE_LOW together with setSilent keeps frequent state updates from making sound.
        val channel = NotificationChannel(
            CHANNEL_ID, "Media Playback", NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = "OmniPlayer background playback"
            setShowBadge(false)
        }
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    override fun onDestroy() {
        // Cancelling first stops pending cover loads from reposting the notification after the
        // session is released.
        serviceScope.cancel()
        // Guarded so that a failing release still reaches super.onDestroy.
        try {
            mediaSession.release()
        } catch (_: Exception) {}
        super.onDestroy()
    }
}
