/*
 * Robolectric tests drive PlayerService through its start commands, notification-action intents,
 * media session callbacks, binder, updateState and stop path. Each test gets a freshly created
 * service, because JUnit builds a new class instance per test method. Helpers read the last
 * foreground notification and reach the private mediaSession field by reflection. record() swaps
 * in a commandCallback that appends each (method, args) pair to calls. The cover-art test serves
 * images from a local HttpServer that can hold chosen responses on latches, so it can decide when
 * a load finishes relative to newer updateState calls.
 */
package com.gartavex.omni_player

import android.app.ForegroundServiceStartNotAllowedException
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.session.MediaSession
import android.os.Looper
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import com.bumptech.glide.Glide
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlayerServiceTest {

    private val controller = Robolectric.buildService(PlayerService::class.java).create()
    private val service = controller.get()
    private val notifications = service.getSystemService(NotificationManager::class.java)
    /**
     * Stays empty until record() installs the capturing callback, so commands sent before that
     * call are not listed.
     */
    private val calls = mutableListOf<Pair<String, Map<String, Any>>>()

    private fun record() { service.commandCallback = { method, args -> calls += method to args } }

    private fun shown(): Notification = shadowOf(service).lastForegroundNotification

    /**
     * Reflection ties this helper to the field name and type; a rename or type change fails here
     * with an exception rather than an assertion.
     */
    private fun session() = PlayerService::class.java.getDeclaredField("mediaSession")
        .apply { isAccessible = true }.get(service) as MediaSessionCompat

    /**
     * Background loads post their results to the main looper, and Robolectric runs those only when
     * idled. This helper idles, checks, and sleeps 20 ms between checks, with check() throwing
     * IllegalStateException after about 10 seconds.
     */
    private fun idleUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    @Test
    fun startCommandEntersForegroundFromManifest() {
        // No intent is set, so this checks the plain start path: flags 0, startId 1.
        controller.startCommand(0, 1)

        assertEquals("top.soltavex.deepeng", service.packageName)
        val info = service.packageManager.getServiceInfo(ComponentName(service, PlayerService::class.java), 0)
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK, info.foregroundServiceType)
        assertEquals(
            NotificationManager.IMPORTANCE_LOW,
            notifications.getNotificationChannel(PlayerService.CHANNEL_ID).importance,
        )
        assertEquals(PlayerService.NOTIFICATION_ID, shadowOf(service).lastForegroundNotificationId)
        assertEquals("OmniPlayer", shown().extras.getString(Notification.EXTRA_TITLE))
        // Index 1 is the play/pause toggle, as updateStateFollowsPlayback shows.
        assertEquals(3, shown().actions.size)
        assertTrue(session().isActive)
    }

    @Test
    fun notificationActionsReachCallback() {
        // Sent before record(), so it reaches the service's own callback; the test only checks
        // that a notification still gets shown.
        controller.withIntent(Intent(PlayerService.ACTION_NEXT)).startCommand(0, 1)
        assertNotNull("dropped command still posts", shown())

        record()
        for (action in listOf(
            PlayerService.ACTION_PREVIOUS, PlayerService.ACTION_PLAY,
            PlayerService.ACTION_PAUSE, PlayerService.ACTION_NEXT,
        )) controller.withIntent(Intent(action)).startCommand(0, 2)
        // One callback per intent, in the order the intents were sent.
        assertEquals(listOf("previousTrack", "play", "pause", "nextTrack"), calls.map { it.first })

        calls.clear()
        val before = shown()
        // A null intent on redelivery still returns START_STICKY and shows a new Notification
        // object, but invokes no command.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, Service.START_FLAG_REDELIVERY, 3))
        assertNotSame(before, shown())
        assertTrue(calls.isEmpty())
    }

    @Test
    fun mediaSessionControlsReachCallback() {
        record()
        // Calling the framework session's internal stub directly stands in for a remote controller
        // reaching the session.
        val stub = MediaSession::class.java.getDeclaredField("mCbStub")
            .apply { isAccessible = true }.get(session().mediaSession)
        val int = Int::class.java
        for (name in listOf("onPlay", "onPause", "onNext", "onPrevious")) {
            stub.javaClass.getMethod(name, String::class.java, int, int)
                .apply { isAccessible = true }.invoke(stub, "caller", 1, 1)
        }
        stub.javaClass.getMethod("onSeekTo", String::class.java, int, int, Long::class.java)
            .apply { isAccessible = true }.invoke(stub, "caller", 1, 1, 42_000L)
        // The stub's calls are handed on to the main looper, so nothing reaches calls until it is
        // idled.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf("play", "pause", "nextTrack", "previousTrack", "seek"), calls.map { it.first })
        // The seek position passes through unchanged as a Long in milliseconds: 42_000L in,
        // 42_000L out.
        assertEquals(mapOf("position" to 42_000L), calls.last().second)
    }

    @Test
    fun bindGivesRunningService() {
        assertSame(service, (service.onBind(Intent()) as PlayerService.LocalBinder).getService())
    }

    @Test
    fun updateStateFollowsPlayback() {
        // A controller on the session token reads back the playback state that updateState
        // publishes.
        val playback = MediaControllerCompat(service, session().sessionToken)

        // Arguments are title, text, cover URL (empty here), playing, position 5_000, duration
        // 200_000 and speed 1.5.
        service.updateState("Song", "Band", "", true, 5_000L, 200_000L, 1.5f)
        assertEquals("Song", shown().extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Band", shown().extras.getString(Notification.EXTRA_TEXT))
        assertEquals("暂停", shown().actions[1].title)
        assertEquals(PlayerService.ACTION_PAUSE, shadowOf(shown().actions[1].actionIntent).savedIntent.action)
        assertTrue(shown().flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals(PlaybackStateCompat.STATE_PLAYING, playback.playbackState.state)
        assertEquals(5_000L, playback.playbackState.position)
        assertEquals(1.5f, playback.playbackState.playbackSpeed, 0f)

        service.updateState("Song", "Band", "", false, 6_000L, 200_000L, 1.5f)
        assertEquals("播放", shown().actions[1].title)
        assertEquals(PlayerService.ACTION_PLAY, shadowOf(shown().actions[1].actionIntent).savedIntent.action)
        // The ongoing flag is set only while playing, so the paused notification can be dismissed.
        assertFalse(shown().flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals(PlaybackStateCompat.STATE_PAUSED, playback.playbackState.state)
        // A paused state reports speed 0 even though 1.5 was passed in.
        assertEquals(0f, playback.playbackState.playbackSpeed, 0f)
    }

    @Test
    fun coverArtLoadsOnlyForNewUrlsAndNewestWins() {
        // Wide and tall images tell the covers apart; held paths answer once their latch opens.
        fun png(width: Int, height: Int) = ByteArrayOutputStream()
            .also { ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", it) }
            .toByteArray()
        // 2x1 versus 1x2 lets width > height tell which image is on screen.
        val (wide, tall) = png(2, 1) to png(1, 2)
        val images = mapOf("/a" to wide, "/b" to tall, "/old" to tall, "/new" to wide)
        // A held path's handler thread blocks until its latch is counted down.
        val held = mapOf("/b" to CountDownLatch(1), "/old" to CountDownLatch(1))
        val requests = Collections.synchronizedList(mutableListOf<String>())
        val answered = Collections.synchronizedList(mutableListOf<String>())
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // A cached pool keeps a held request from blocking the ones that follow it.
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            requests += path
            held[path]?.await()
            val body = images.getValue(path)
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
            answered += path
        }
        server.start()
        val base = "http://127.0.0.1:${server.address.port}"
        fun push(url: String) = service.updateState("Song", "Band", url, true, 0L, 1L, 1f)
        // Gives null with no large icon, true for the wide image and false for the tall one.
        fun coverIsWide() = shown().getLargeIcon()?.bitmap?.let { it.width > it.height }
        try {
            push("$base/a")
            idleUntil { coverIsWide() == true }

            // Without Glide's caches a second load of the same URL would reach the server.
            thread { Glide.get(service).clearDiskCache() }.join()
            Glide.tearDown()
            push("$base/a")

            // A new URL, even an empty one, drops the old cover and outdates the pending load.
            push("$base/b")
            // The previous cover is dropped as soon as a different URL arrives, before any load
            // finishes.
            assertNull(coverIsWide())
            push("")
            held.getValue("/b").countDown()
            idleUntil { "/b" in answered }
            // Gives the late /b result time to post before idling; it must not be applied because
            // the empty URL replaced it.
            Thread.sleep(300)
            shadowOf(Looper.getMainLooper()).idle()
            assertNull(coverIsWide())

            push("$base/old")
            // Waiting for the request makes /old genuinely pending when /new is pushed.
            idleUntil { "/old" in requests }
            push("$base/new")
            idleUntil { coverIsWide() == true }
            held.getValue("/old").countDown()
            idleUntil { "/old" in answered }
            Thread.sleep(300)
            shadowOf(Looper.getMainLooper()).idle()
            // The tall /old image arrives last but the cover stays wide, so only the newest URL's
            // result is applied.
            assertEquals(true, coverIsWide())
            // Exactly four requests: the repeated /a and the empty URL reached the server zero
            // times.
            assertEquals(listOf("/a", "/b", "/old", "/new"), requests)
        } finally {
            // Opening every latch lets held handler threads finish so server.stop is not left
            // waiting on them.
            held.values.forEach { it.countDown() }
            server.stop(0)
        }
    }

    @Test
    fun refusedForegroundStillPostsNotification() {
        // A refused foreground start is caught, and the notification is still posted through
        // NotificationManager.
        shadowOf(service).setThrowInStartForeground(ForegroundServiceStartNotAllowedException("background"))
        controller.startCommand(0, 1)
        assertNotNull(shadowOf(notifications).getNotification(PlayerService.NOTIFICATION_ID))

        shadowOf(service).setThrowInStartForeground(IllegalStateException("other"))
        // Any other exception from startForeground propagates to the caller.
        assertThrows(IllegalStateException::class.java) { controller.startCommand(0, 2) }
    }

    @Test
    fun stopForegroundServiceStopsAndReleases() {
        controller.startCommand(0, 1)
        service.stopForegroundService()

        assertNull(shadowOf(notifications).getNotification(PlayerService.NOTIFICATION_ID))
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertFalse(session().isActive)
        // destroy runs after the service has stopped itself, checking that onDestroy copes with an
        // already released session.
        controller.destroy()
    }
}
